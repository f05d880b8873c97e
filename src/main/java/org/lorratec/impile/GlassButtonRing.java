/*
 * Turns touches into renderer work for an embedded PileRenderer, and hands every action over as a
 * Runnable through queueEvent rather than calling the renderer directly. onTouchEvent moves
 * between three states. In the first, touches are swallowed until the finger lifts. In the second,
 * they are tracked against a round button ring anchored near the bottom-right corner. In the
 * third, they become free pan, pinch and rotate gestures that are also passed to a TouchDispatcher
 * built with this view as its listener. The ring state starts only when PileRenderer.getMenuState
 * is nonzero, and the highlighted sector is mirrored to the renderer through setSelected. The
 * public methods such as openFolder or loadPhoto only wrap their arguments in tasks for the same
 * queue.
 */
package org.lorratec.impile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.ArrayList;

public final class GlassButtonRing extends GlSurfaceView implements PanelListener {
    PileRenderer controller;

    /**
     * Last single-finger position, so each move can be sent as a delta from the previous one;
     * during two-finger gestures it holds the first finger's baseline point.
     */
    private final PointF downPoint = new PointF();
    /**
     * Second finger's baseline point for the current pinch.
     */
    private final PointF secondPoint = new PointF();
    /**
     * Scratch points, refilled on every two-finger move so nothing is allocated per event.
     */
    private final PointF firstFingerPoint = new PointF();
    private final PointF secondFingerPoint = new PointF();
    /**
     * Midpoint of the two fingers when the baseline was taken; pan is measured from it.
     */
    private final PointF midPoint = new PointF();

    /**
     * Height in pixels of the strips along the top and bottom edges where a new touch is ignored.
     */
    private int touchBlockZone;

    /**
     * Sector last sent to the renderer, 0 to 5, or -1 for none; setSelected compares against it to
     * skip repeats.
     */
    private int selectedIndex = -1;

    private TouchDispatcher gestureHandler;

    private int viewHeight;

    /**
     * Baseline finger distance, and with startAngle the baseline angle; each move reports scale
     * and rotation against these, not against the previous move.
     */
    private float startSpan;
    /**
     * Outer radius of the ring; a distance at or beyond it counts as outside.
     */
    private int circleRadius;
    private int primaryPointerId;
    private float startAngle;

    private Resources resources;

    /**
     * Ring center in view pixels, set in onSizeChanged.
     */
    private int centerX;
    /**
     * Radius of the center dot; a distance below it hits the dot, and from it up to circleRadius
     * it hits a sector.
     */
    private int dotRadius;
    private int secondaryPointerId;
    private int centerY;
    /**
     * True while a ring gesture runs; its events skip the free-gesture path and the
     * TouchDispatcher.
     */
    private boolean ringTouching = false;
    /**
     * Ring gesture began on the dot while the menu state was 1.
     */
    private boolean centerMode = false;
    /**
     * Ring gesture began on the dot while the menu state was 2.
     */
    private boolean ringMode = false;
    /**
     * Every event up to and including the next UP or CANCEL is consumed and not dispatched.
     */
    private boolean ignoreUntilUp = false;
    /**
     * Set by onLongPress; blocks move, pointer-down and pointer-up handling until the next DOWN,
     * UP or CANCEL.
     */
    private boolean suppressed = false;
    private boolean multiTouch = false;
    /**
     * A pinch update has been queued, so an endTransformTask is owed when the pinch ends.
     */
    private boolean pinching = false;
    /**
     * A press task was queued at DOWN and its matching release has not been queued yet.
     */
    private boolean pressed = false;
    /**
     * Task instances built once and queued again on each use, instead of being allocated per
     * event.
     */
    private Runnable endTransformTask = new SelectorClearTask(this);
    private Runnable longPressTask = new SelectorResetTask(this);
    private Runnable singleTapTask = new SelectorPauseTask(this);
    private Runnable hideTask = new MenuHideTask(this);
    private Runnable resetSourcesTask = new SourcesResetTask(this);
    private Runnable showRingTask = new RingShowTask(this);
    Runnable hideAlbumBarTask = new ControllerStopTask(this);
    Runnable hideDotTask = new ResetRunnable(this);
    private Runnable cancelFadeTask = new UpdateRunnable(this);

    public GlassButtonRing(Context context) {
        super(context);
        resources = context.getResources();

        gestureHandler = new TouchDispatcher(context, this, null, false);
        // In the layout editor the GL setup and dimension lookups are skipped, so the radii and
        // the block zone stay 0.
        if (!isInEditMode()) {
            setPreserveEGLContextOnPause(true);
            setEGLContextClientVersion(2);
            setEGLConfigChooser(new Rgb565ConfigChooser(this, 8, 8, 8, 8, true));
            controller = new PileRenderer(this);
            setRenderer(controller);
            // The renderer draws only when a render is requested, not continuously.
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            circleRadius = resources.getDimensionPixelSize(R.dimen.glass_button_cir_radius);
            dotRadius = resources.getDimensionPixelSize(R.dimen.glass_button_dot_radius);
            touchBlockZone = resources.getDimensionPixelSize(R.dimen.touch_block_zone);
        }
    }

    /**
     * Angle in degrees of the line from first to second, measured from straight down on screen.
     * Below gives 0, to the right gives -90, to the left gives +90 and straight above gives -180.
     * Coincident points give 0.
     */
    private static float angleBetween(PointF first, PointF second) {
        float dx = second.x - first.x;
        float dy = second.y - first.y;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (dist == 0) {
            return 0.0f;
        }
        return dx < 0
            ? (float) (Math.acos(dy / dist) * (180 / Math.PI))
            : (float) (Math.acos(dy / dist) * (180 / -Math.PI));
    }

    // Maps a point on the ring to one of six 60-degree sectors.
    private static int sectorFor(float dx, float dy, float dist) {
        if (dist == 0) {
            return -1;
        }
        // The angle runs clockwise from straight up on screen, where y grows downward. Right of
        // center gives 90 (sector 1), below gives 180 (sector 3), left gives 270 (sector 4), and
        // straight up gives 0, never 360.
        float angle = dx >= 0
            ? (float) (Math.acos(-dy / dist) * (180 / Math.PI))
            : (float) (Math.acos(-dy / dist) * (180 / -Math.PI)) + 360.0f;
        return (int) (angle / 60.0f);
    }

    /**
     * Queues a SelectIndexTask only when the index changes, so many moves within one sector send a
     * single update.
     */
    private void setSelected(int index) {
        if (selectedIndex != index) {
            selectedIndex = index;
            queueEvent(new SelectIndexTask(this, index));
        }
    }

    @Override
    public final void onLongPress() {
        // A long press during multitouch is ignored. Otherwise the rest of the gesture is
        // suppressed.
        if (!multiTouch) {
            suppressed = true;
            queueEvent(longPressTask);
        }
    }

    public final void openBin(int posX) {
        queueEvent(new ScrollToIndexTask(this, posX));
    }

    public final void updateList(ArrayList list) {
        queueEvent(new PhotoListRunnable(this, list));
    }

    public final void loadPhoto(Desktop src, PhotoDescriptor entry) {
        queueEvent(new LoadPhotoTask(this, src, entry));
    }

    /**
     * The argument order differs from OpenFolderTask's constructor, which takes the flag before
     * the index.
     */
    public final void openFolder(SortablePhoto bucket, int index, boolean model) {
        queueEvent(new OpenFolderTask(this, bucket, model, index));
    }

    @Override
    public final boolean onFling(float velocityX, float velocityY) {
        // The velocities are packed into a pooled task; the method always returns true.
        queueEvent(PooledFloatPairDTask.obtain(velocityX, velocityY));
        return true;
    }

    @Override
    public final boolean onSingleTap() {
        queueEvent(singleTapTask);
        return true;
    }

    public final void hideMenu() {
        queueEvent(hideTask);
    }

    public final void resetSources() {
        queueEvent(resetSourcesTask);
    }

    public final void showRing() {
        queueEvent(showRingTask);
    }

    public final void cancelPhotoFade() {
        queueEvent(cancelFadeTask);
    }

    @Override
    protected final void onSizeChanged(int nw, int nh, int ow, int oh) {
        super.onSizeChanged(nw, nh, ow, oh);
        if (!isInEditMode()) {
            viewHeight = nh;
            // The ring center sits half a button plus the margin in from the right and bottom
            // edges. For example, width 1080, button size 120 and margin 24 give centerX = 1080 -
            // (60 + 24) = 996.
            int size = resources.getDimensionPixelSize(R.dimen.glass_button_size) / 2;
            int margin = resources.getDimensionPixelSize(R.dimen.glass_button_margin);
            centerX = nw - (size + margin);
            centerY = nh - (size + margin);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // Stays true for events that the ring or ignore states take. A DOWN caught by the block
        // zone or the ring also returns true early, without reaching the dispatcher.
        boolean handled = true;
        int action = ev.getActionMasked();
        if (ignoreUntilUp) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                ignoreUntilUp = false;
            }
        } else if (ringTouching) {
            float dx;
            float dy;
            float dist;
            switch (action) {
            // On lift during a ring gesture, the lift point's distance from the center chooses
            // between the dot, a sector and nothing; beyond circleRadius nothing is queued.
            case MotionEvent.ACTION_UP: {
                ringTouching = false;
                ringMode = false;
                dx = ev.getX(0) - centerX;
                dy = ev.getY(0) - centerY;
                dist = (float) Math.sqrt(dx * dx + dy * dy);
                // On the dot the highlight is cleared; only a gesture that did not begin in menu
                // state 1 queues a ReloadRunnable.
                if (dist < dotRadius) {
                    setSelected(-1);
                    if (!centerMode) {
                        queueEvent(new ReloadRunnable(this));
                    }
                } else if (dist < circleRadius) {
                    int idx = sectorFor(dx, dy, dist);
                    // In center mode the field is cleared directly, so no SelectIndexTask is
                    // queued; the sector goes to IndexRefreshAndReloadRunnable instead.
                    if (centerMode) {
                        selectedIndex = -1;
                        queueEvent(new IndexRefreshAndReloadRunnable(this, idx));
                    } else {
                        setSelected(-1);
                        if (idx != -1) {
                            queueEvent(new IndexOnlyRunnable(this, idx));
                        }
                    }
                }
            }
                break;
            // Cancel ends the ring gesture without queueing any task.
            case MotionEvent.ACTION_CANCEL:
                ringTouching = false;
                ringMode = false;
                break;
            // Tracks the primary pointer and keeps the highlighted sector in step with it.
            case MotionEvent.ACTION_MOVE: {
                int pIdx = ev.findPointerIndex(primaryPointerId);
                dx = ev.getX(pIdx) - centerX;
                dy = ev.getY(pIdx) - centerY;
                dist = (float) Math.sqrt(dx * dx + dy * dy);
                if (dist < dotRadius) {
                    setSelected(-1);
                } else if (dist < circleRadius) {
                    setSelected(sectorFor(dx, dy, dist));
                } else {
                    // Leaving the ring ends a dot-started gesture: the rest of the touch is
                    // ignored and the sector held just before leaving is handed on.
                    if (centerMode) {
                        int prev = selectedIndex;
                        selectedIndex = -1;
                        ringTouching = false;
                        ignoreUntilUp = true;
                        queueEvent(new IndexRefreshRunnable(this, prev));
                    } else if (ringMode) {
                        int prev = selectedIndex;
                        setSelected(-1);
                        ringTouching = false;
                        ignoreUntilUp = true;
                        if (prev != -1) {
                            queueEvent(new IndexRunnable(this, prev));
                        }
                    } else {
                        // A gesture that began on a sector only loses its highlight and keeps
                        // tracking, so sliding back onto the ring selects again.
                        setSelected(-1);
                    }
                }
            }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting the primary finger while others stay down abandons the ring gesture;
                // only center mode queues a RefreshRunnable.
                if (ev.getPointerId(ev.getActionIndex()) == primaryPointerId) {
                    setSelected(-1);
                    ringTouching = false;
                    ignoreUntilUp = true;
                    if (centerMode) {
                        queueEvent(new RefreshRunnable(this));
                    }
                }
                break;
            }
        } else {
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch clears the long-press and multitouch flags left from the last
                // gesture.
                multiTouch = false;
                suppressed = false;
                primaryPointerId = ev.getPointerId(0);
                downPoint.x = ev.getX(0);
                downPoint.y = ev.getY(0);
                {
                    int ty = (int) downPoint.y;
                    // For example, with a zone of 48 and height 1920, a touch at y 30 or at y 1900
                    // (1920 - 1900 = 20) is ignored until the finger lifts.
                    if (ty < touchBlockZone || viewHeight - ty < touchBlockZone) {
                        ignoreUntilUp = true;
                        return handled;
                    }
                }
                int mode = PileRenderer.getMenuState();
                // In menu state 1 only the dot starts a ring gesture; in state 2 anything within
                // circleRadius does. Every other touch falls through to the free path.
                if (mode != 0) {
                    float dx = downPoint.x - centerX;
                    float dy = downPoint.y - centerY;
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    if (mode == 1) {
                        if (dist < dotRadius) {
                            ringTouching = true;
                            centerMode = true;
                            queueEvent(new ViewUpdateRunnable(this));
                            return handled;
                        }
                    } else if (mode == 2 && dist < circleRadius) {
                        // A touch exactly at dotRadius sets neither ringMode nor a sector.
                        ringMode = dist < dotRadius;
                        ringTouching = true;
                        centerMode = false;
                        if (dist > dotRadius) {
                            setSelected(sectorFor(dx, dy, dist));
                        }
                        return handled;
                    }
                }
                // A touch that misses the ring starts a free gesture: a press task is queued, and
                // pressed records that a release is owed.
                queueEvent(PooledFloatPairTask.obtain(downPoint.x, downPoint.y));
                pressed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!suppressed) {
                    if (ev.getPointerCount() < 2) {
                        float x = ev.getX(0);
                        float y = ev.getY(0);
                        // Sends the movement since the last event and then moves the reference
                        // point; for example, (100,200) to (110,195) sends (10,-5).
                        float dx = x - downPoint.x;
                        float dy = y - downPoint.y;
                        downPoint.x = x;
                        downPoint.y = y;
                        queueEvent(FloatPairTask2.obtain(dx, dy));
                    } else {
                        int i1 = ev.findPointerIndex(primaryPointerId);
                        int i2 = ev.findPointerIndex(secondaryPointerId);
                        // Both tracked pointers must still be present, otherwise this move is
                        // skipped.
                        if (i1 != -1 && i2 != -1) {
                            firstFingerPoint.x = ev.getX(i1);
                            firstFingerPoint.y = ev.getY(i1);
                            secondFingerPoint.x = ev.getX(i2);
                            secondFingerPoint.y = ev.getY(i2);
                            float dVecX = secondFingerPoint.x - firstFingerPoint.x;
                            float dVecY = secondFingerPoint.y - firstFingerPoint.y;
                            float midX = firstFingerPoint.x + dVecX * 0.5f;
                            float midY = firstFingerPoint.y + dVecY * 0.5f;
                            float span = (float) Math.sqrt(dVecX * dVecX + dVecY * dVecY);
                            float angle = angleBetween(firstFingerPoint, secondFingerPoint);
                            // A zero start span is replaced by the smallest positive float, so a
                            // zero current span gives a scale of 0 rather than NaN.
                            if (startSpan == 0) {
                                startSpan = Float.MIN_VALUE;
                            }
                            // Rotation, scale and pan are all relative to the baseline; for
                            // example, a start span of 200 and a current span of 300 give a scale
                            // of 1.5.
                            queueEvent(SixFloatTask.obtain(startAngle - angle, span / startSpan, midX, midY,
                                    midX - midPoint.x, midY - midPoint.y));
                            pinching = true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!suppressed) {
                    multiTouch = true;
                    // Only the arrival of the second finger sets the pair and the baseline; a
                    // third finger leaves both unchanged, and multiTouch blocks later long
                    // presses.
                    if (ev.getPointerCount() == 2) {
                        downPoint.x = ev.getX(0);
                        downPoint.y = ev.getY(0);
                        secondPoint.x = ev.getX(1);
                        secondPoint.y = ev.getY(1);
                        primaryPointerId = ev.getPointerId(0);
                        secondaryPointerId = ev.getPointerId(1);
                        float dVecX = secondPoint.x - downPoint.x;
                        float dVecY = secondPoint.y - downPoint.y;
                        midPoint.x = downPoint.x + dVecX * 0.5f;
                        midPoint.y = downPoint.y + dVecY * 0.5f;
                        startSpan = (float) Math.sqrt(dVecX * dVecX + dVecY * dVecY);
                        startAngle = angleBetween(downPoint, secondPoint);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // UP queues the release at the lift point and clears pressed, then falls through
                // into CANCEL. So UP sends one release, and CANCEL sends it at the last known
                // point.
                queueEvent(AltFloatPairTask.obtain(ev.getX(0), ev.getY(0)));
                pressed = false;
            case MotionEvent.ACTION_CANCEL:
                if (pinching) {
                    queueEvent(endTransformTask);
                    pinching = false;
                }
                if (pressed) {
                    queueEvent(AltFloatPairTask.obtain(downPoint.x, downPoint.y));
                    pressed = false;
                }
                multiTouch = false;
                suppressed = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (!suppressed) {
                    int actionIndex = ev.getActionIndex();
                    int pointerId = ev.getPointerId(actionIndex);
                    // Only a lifted pointer of the tracked pair matters, and any pinch in progress
                    // ends here.
                    if (pointerId == primaryPointerId || pointerId == secondaryPointerId) {
                        if (pinching) {
                            queueEvent(endTransformTask);
                            pinching = false;
                        }
                        // n still counts the lifting pointer. With more than two, the first two
                        // others become the new pair and baseline; for example, lifting index 1 of
                        // 0, 1 and 2 pairs 0 and 2.
                        int n = ev.getPointerCount();
                        if (n > 2) {
                            boolean unset = true;
                            for (int i = 0; i < n; i++) {
                                if (i != actionIndex) {
                                    if (unset) {
                                        downPoint.x = ev.getX(i);
                                        downPoint.y = ev.getY(i);
                                        primaryPointerId = ev.getPointerId(i);
                                        unset = false;
                                    } else {
                                        secondPoint.x = ev.getX(i);
                                        secondPoint.y = ev.getY(i);
                                        secondaryPointerId = ev.getPointerId(i);
                                        break;
                                    }
                                }
                            }
                            float dVecX = secondPoint.x - downPoint.x;
                            float dVecY = secondPoint.y - downPoint.y;
                            midPoint.x = downPoint.x + dVecX * 0.5f;
                            midPoint.y = downPoint.y + dVecY * 0.5f;
                            startSpan = (float) Math.sqrt(dVecX * dVecX + dVecY * dVecY);
                            startAngle = angleBetween(downPoint, secondPoint);
                        } else if (actionIndex == 0) {
                            primaryPointerId = ev.getPointerId(1);
                            downPoint.x = ev.getX(1);
                            downPoint.y = ev.getY(1);
                        } else {
                            primaryPointerId = ev.getPointerId(0);
                            downPoint.x = ev.getX(0);
                            downPoint.y = ev.getY(0);
                        }
                    }
                }
                break;
            default:
                break;
            }
            // Events that reach this point, including those handled above, also go to the
            // TouchDispatcher, whose result is returned.
            handled = gestureHandler.dispatchTouch(ev);
        }
        return handled;
    }
}

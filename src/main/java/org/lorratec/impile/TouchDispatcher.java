/*
 * Turns one view's raw touch stream into single tap, long press and fling callbacks on its
 * PanelListener. dispatchTouch tracks position and velocity and schedules delayed handler messages
 * on finger down; PanelHandler delivers the long-press message through dispatchLongPress, which
 * flags the gesture so the release neither taps nor flings. Moving beyond the touch slop or adding
 * a second finger cancels the pending messages and makes the release a fling candidate.
 */
package org.lorratec.impile;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * A trimmed gesture detector: single tap (onSingleTap), long press (onLongPress) and fling
 * (onFling, velocities in px/s). PanelHandler's messages are 1 show press, 2 long press, 3 tap.
 */
final class TouchDispatcher {
    private static final int SHOW_PRESS = 1;
    private static final int LONG_PRESS = 2;
    private static final int TAP = 3;

    PanelListener panelListener;

    private final Handler handler;
    /**
     * Squared so the move check needs no square root.
     */
    private final int touchSlopSquare;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final int tapTimeout;
    private final int longPressTimeout;
    private boolean inTapRegion;
    private boolean inLongPress;
    private float downX, downY;
    private VelocityTracker velocityTracker;

    TouchDispatcher(Context context, PanelListener listener, Handler unusedHandler, boolean unused) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();
        touchSlopSquare = touchSlop * touchSlop;
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        tapTimeout = ViewConfiguration.getTapTimeout();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        handler = new PanelHandler(this);
        panelListener = listener;
    }

    /** Long press: PanelHandler's message 2. */
    static void dispatchLongPress(TouchDispatcher dispatcher) {
        // Drops a pending tap and marks the gesture, so the later ACTION_UP only clears state.
        dispatcher.handler.removeMessages(TAP);
        dispatcher.inLongPress = true;
        dispatcher.panelListener.onLongPress();
    }

    /** Always true, so the view receives the rest of every gesture. */
    boolean dispatchTouch(MotionEvent ev) {
        // Obtained lazily on the first event of a gesture and recycled on UP or CANCEL.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                inTapRegion = true;
                inLongPress = false;
                // Clears a long press left from an earlier gesture; both delays count from the
                // event's down time, not from now.
                handler.removeMessages(LONG_PRESS);
                handler.sendEmptyMessageAtTime(LONG_PRESS, ev.getDownTime() + longPressTimeout);
                handler.sendEmptyMessageAtTime(SHOW_PRESS, ev.getDownTime() + tapTimeout);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends tap and long press, so the final release is judged only as
                // a possible fling.
                cancelTaps();
                inTapRegion = false;
                inLongPress = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!inLongPress && inTapRegion) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    // With slop 8 the square is 64; a move of 6 px in x and 6 px in y gives 72,
                    // leaving the tap region.
                    if (dx * dx + dy * dy > touchSlopSquare) {
                        inTapRegion = false;
                        cancelTaps();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (inLongPress) {
                    handler.removeMessages(TAP);
                    inLongPress = false;
                } else if (inTapRegion) {
                    panelListener.onSingleTap();
                } else {
                    // Velocity of the lifted pointer, in pixels per second because of the 1000 ms
                    // unit, clamped to the maximum fling speed.
                    int pointerId = ev.getPointerId(ev.getActionIndex());
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float vx = velocityTracker.getXVelocity(pointerId);
                    float vy = velocityTracker.getYVelocity(pointerId);
                    // Either axis above the minimum is enough; a slower release after moving
                    // reports nothing.
                    if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity) {
                        panelListener.onFling(vx, vy);
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                handler.removeMessages(SHOW_PRESS);
                handler.removeMessages(LONG_PRESS);
                break;

            case MotionEvent.ACTION_CANCEL:
                cancelTaps();
                velocityTracker.recycle();
                velocityTracker = null;
                inTapRegion = false;
                inLongPress = false;
                break;
        }
        return true;
    }

    private void cancelTaps() {
        handler.removeMessages(SHOW_PRESS);
        handler.removeMessages(LONG_PRESS);
        handler.removeMessages(TAP);
    }
}

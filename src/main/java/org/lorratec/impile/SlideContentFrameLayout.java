/*
 * Lets the user drag the albums list, slide button and separator up and down together as one
 * panel, with a translation between maxOffset and 0. onInterceptTouchEvent records the down point
 * and takes over the gesture only once the finger moves past touch slop vertically while staying
 * within slop horizontally. onTouchEvent then moves all three views, clamping the offset, and on
 * release animates them to maxOffset or 0 depending on the vertical velocity. The dragging flag is
 * shared by both handlers and requestDisallowInterceptTouchEvent, and resetPositions acts only
 * when it is false.
 */
package org.lorratec.impile;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

class SlideContentFrameLayout extends FrameLayout {

    private final static DecelerateInterpolator INTERPOLATOR = new DecelerateInterpolator(1f);
    private LinearLayout slideButton;
    /**
     * touchDownX and touchDownY hold where the gesture began, startTranslation is the list's
     * translation at that moment, and panelOffset is the last clamped translation set during a
     * move.
     */
    private float touchDownX, touchDownY, panelOffset, touchSlop, maxOffset, startTranslation;
    private int activePointerId;
    private RecyclerView albumsList;
    private boolean dragging;
    private View albumsPanelSeparator;
    private VelocityTracker velocityTracker;

    public SlideContentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public SlideContentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideContentFrameLayout(Context context) {
        super(context);
    }

    /**
     * Returns the three views to 0, animated over 300 ms or at once. It does nothing during a drag
     * or when the list is already at 0, and only the list's translation is checked.
     */
    public final void resetPositions(boolean animate) {

        if(!dragging && albumsList.getTranslationY() != 0){
            if(animate){
                albumsList.animate().setDuration(300).setInterpolator(INTERPOLATOR)
                        .translationY(0);
                slideButton.animate().setDuration(300).setInterpolator(INTERPOLATOR)
                        .translationY(0);
                albumsPanelSeparator.animate().setDuration(300).setInterpolator(INTERPOLATOR)
                        .translationY(0);
            } else {
                albumsList.setTranslationY(0);
                slideButton.setTranslationY(0);
                albumsPanelSeparator.setTranslationY(0);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // All three views are looked up once after inflation, so the layout must contain these
        // three ids.
        albumsList = (RecyclerView) findViewById(R.id.albumsList);
        slideButton = (LinearLayout) findViewById(R.id.slideButtonFrame);
        albumsPanelSeparator = findViewById(R.id.albumsPanelSeparator);

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        // Negative, so the panel can only move up: a 120 px dimension gives maxOffset -120 and
        // allowed translations from -120 to 0.
        maxOffset = -getContext().getResources().getDimensionPixelSize(R.dimen.album_item_size_minus_sep);
        // One tracker serves every gesture and is cleared after each release or cancel.
        velocityTracker = VelocityTracker.obtain();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        switch(event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:

                // Only the first pointer is followed; its id is kept because pointer indices can
                // shift as other fingers come and go.
                activePointerId = event.getPointerId(0);
                touchDownX = event.getX(0);
                touchDownY = event.getY(0);
                // Starting from the current translation lets a new drag continue from where the
                // panel rests.
                startTranslation = albumsList.getTranslationY();
                // Set on every down, before it is known whether the move will be vertical.
                dragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:

                // Only the tracked pointer's lift ends the drag; another finger lifting leaves it
                // active.
                if(activePointerId == event.getPointerId(event.getActionIndex()))
                    dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:

                if(dragging){

                    int pointerIndex = event.findPointerIndex(activePointerId);

                    // The index is -1 when the tracked pointer is not in this event.
                    if(pointerIndex != -1){

                        // With a slop of 8 px, a move of 3 px across and 20 px down is
                        // intercepted; 10 px across with the same vertical move is not.
                        float offsetX = event.getX(pointerIndex) - touchDownX;
                        float offsetY = event.getY(pointerIndex) - touchDownY;

                        // intercept only clearly vertical drags
                        if(Math.abs(offsetY) > touchSlop && Math.abs(offsetX) < touchSlop)
                            return true;
                    }
                }
        }

        // Returning false leaves the event to the children, such as the albums list.
        return false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        // A child that keeps the gesture also keeps its release, which then never reaches this
        // layout, so the armed drag ends here.
        if(disallowIntercept)
            dragging = false;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch(event.getActionMasked()){
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:

                int actionIndex = event.getActionIndex();
                if(activePointerId == event.getPointerId(actionIndex)){
                    dragging = false;
                    // Units of 1000 give pixels per second; a negative Y velocity means the finger
                    // moved up.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = velocityTracker.getYVelocity(activePointerId);
                    // Any upward velocity ends at maxOffset, and a zero or downward one ends at 0,
                    // whatever the current offset.
                    float endOffset = velocity < 0 ? maxOffset : 0;
                    float distance = Math.abs(endOffset - panelOffset);
                    int lapsedTime;

                    // The duration is distance over speed. Going from -40 to a maxOffset of -120
                    // at -1600 px/s gives 80 / 1600 * 1000 = 50 ms; the result is capped at 300,
                    // and zero velocity uses 300.
                    if(velocity != 0)
                        lapsedTime = Math.min(300, (int) (distance / Math.abs(velocity) * 1000));
                    else
                        lapsedTime = 300;

                    // The floor keeps a very fast fling from finishing in under 50 ms.
                    if(lapsedTime < 50)
                        lapsedTime = 50;

                    albumsList.animate().setDuration(lapsedTime)
                            .setInterpolator(INTERPOLATOR).translationY(endOffset);
                    slideButton.animate().setDuration(lapsedTime)
                            .setInterpolator(INTERPOLATOR).translationY(endOffset);
                    albumsPanelSeparator.animate().setDuration(lapsedTime)
                            .setInterpolator(INTERPOLATOR).translationY(endOffset);
                    // Cleared so that the next drag measures its velocity from scratch.
                    velocityTracker.clear();
                }
                break;
            case MotionEvent.ACTION_MOVE:

                if(dragging){

                    int pointerIndex = event.findPointerIndex(activePointerId);

                    if(pointerIndex != -1){

                        // Only moves made during an active drag feed the tracker, so the release
                        // velocity reflects this drag alone.
                        velocityTracker.addMovement(event);

                        // Finger travel plus the starting translation: starting at -120, a 50 px
                        // downward move gives -70, and the clamp keeps the result between
                        // maxOffset and 0.
                        panelOffset = event.getY(pointerIndex) - touchDownY + startTranslation;

                        if(panelOffset > 0)
                            panelOffset = 0;
                        else if(panelOffset < maxOffset)
                            panelOffset = maxOffset;

                        albumsList.setTranslationY(panelOffset);
                        slideButton.setTranslationY(panelOffset);
                        albumsPanelSeparator.setTranslationY(panelOffset);
                    }
                }
                break;
            // A cancel returns all three views to 0 over 300 ms, whether or not a drag was active.
            case MotionEvent.ACTION_CANCEL:

                dragging = false;
                velocityTracker.clear();
                albumsList.animate().setDuration(300).setInterpolator(INTERPOLATOR)
                        .translationY(0);
                slideButton.animate().setDuration(300).setInterpolator(INTERPOLATOR)
                        .translationY(0);
                albumsPanelSeparator.animate().setDuration(300).setInterpolator(INTERPOLATOR)
                        .translationY(0);
        }

        // Returns true for every event, so this layout keeps the rest of the gesture once it has
        // taken it over.
        return true;
    }
}

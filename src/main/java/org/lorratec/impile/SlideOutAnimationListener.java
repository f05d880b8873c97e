/*
 * Handles hiding the albums frame. At the start albumsReady is cleared, the frame is shown if it
 * was gone, a pending onStart is cancelled and the ring's album bar hide task is queued. At the
 * end the frame is cleared and set to GONE, and onEnd is posted again 50 ms later.
 */
package org.lorratec.impile;

import android.view.View;
import android.view.animation.Animation;

final class SlideOutAnimationListener implements Animation.AnimationListener {

    private MainActivity activity;
    private Runnable onStart;
    private Runnable onEnd;

    SlideOutAnimationListener(MainActivity activity,
                                     Runnable onStart,
                                     Runnable onEnd) {
        this.activity = activity;
        this.onStart = onStart;
        this.onEnd = onEnd;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        activity.albumsFrame.clearAnimation();
        // GONE rather than INVISIBLE, so the hidden frame takes no layout space.
        activity.albumsFrame.setVisibility(View.GONE);
        ImPile.mainHandler.removeCallbacks(onEnd);
        ImPile.mainHandler.removeCallbacks(onStart);
        ImPile.mainHandler.postDelayed(onEnd, 50);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        // albumsReady turns false at the start rather than the end, so toggles made during the
        // animation already see it closed.
        activity.albumsReady = false;
        // A frame that is already GONE would hide the outgoing slide, so it is shown for the
        // animation's length.
        if (activity.albumsFrame.getVisibility() == View.GONE)
            activity.albumsFrame.setVisibility(View.VISIBLE);
        ImPile.mainHandler.removeCallbacks(onStart);
        if (activity.glassRing != null)
            activity.glassRing.queueEvent(activity.
                    glassRing.hideAlbumBarTask);
    }
}

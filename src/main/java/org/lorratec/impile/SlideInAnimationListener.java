/*
 * Handles the albums frame's slide-in: at the start the frame becomes visible and albumsReady is
 * set; at the end the animation is cleared, both callbacks are removed from the main handler and
 * onEnd is posted again after 50 ms.
 */
package org.lorratec.impile;

import android.view.View;
import android.view.animation.Animation;

final class SlideInAnimationListener implements Animation.AnimationListener {

    private MainActivity activity;
    private Runnable onStart;
    private Runnable onEnd;

    SlideInAnimationListener(MainActivity activity,
                                    Runnable onStart,
                                    Runnable onEnd) {
        this.activity = activity;
        this.onStart = onStart;
        this.onEnd = onEnd;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        activity.albumsFrame.clearAnimation();
        // Removing before posting leaves at most one onEnd pending.
        ImPile.mainHandler.removeCallbacks(onStart);
        ImPile.mainHandler.removeCallbacks(onEnd);
        ImPile.mainHandler.postDelayed(onEnd, 50);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        activity.albumsFrame.setVisibility(View.VISIBLE);
        // albumsReady becomes true as soon as opening starts.
        activity.albumsReady = true;
    }
}

/*
 * Flips the albums frame to the opposite state by starting the matching animation, and does so
 * only when the opposite animation is not still running.
 */
package org.lorratec.impile;

final class AnimationToggleRunnable implements Runnable {

    private MainActivity activity;

    AnimationToggleRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Open albums get hideAnim unless showAnim is mid-run; closed albums get showAnim unless
        // hideAnim is mid-run.
        if (activity.albumsReady) {
            if (!activity.showAnim.hasStarted() ||
                    activity.showAnim.hasEnded())
                activity.albumsFrame.startAnimation
                        (activity.hideAnim);
        } else if (!activity.hideAnim.hasStarted() ||
                activity.hideAnim.hasEnded())
            activity.albumsFrame.startAnimation
                    (activity.showAnim);
    }
}

package org.lorratec.impile;

final class AnimationToggleRunnable implements Runnable {

    private MainActivity activity;

    AnimationToggleRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Starts the opposite animation unless the current direction is still running. An
        // animation that never started counts as idle.
        if (activity.slideOpen) {
            if (!activity.openAnim.hasStarted() ||
                    activity.openAnim.hasEnded())
                activity.slideView.startAnimation
                        (activity.closeAnim);
        } else if (!activity.closeAnim.hasStarted() ||
                activity.closeAnim.hasEnded())
            activity.slideView.startAnimation
                    (activity.openAnim);
    }
}

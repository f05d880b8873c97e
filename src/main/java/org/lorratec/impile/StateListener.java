package org.lorratec.impile;

final class StateListener extends android.support.v7.widget.dq {
    private MainActivity activity;

    StateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a(int newState) {
        if (newState == 2) {
            activity.scrollTracker.reset();
            activity.scrollTracker.setIdle(false);
        } else if (newState == 1) {
            activity.pileLayout.flinger.stopFling();
        } else if (newState == 0) {
            activity.scrollTracker.setIdle(true);
            activity.onScrollIdle();
        }
    }
}

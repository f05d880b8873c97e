package org.lorratec.impile;

/**
 * Scrolls the glass ring to the stored index when run.
 */
final class SelectRunnable implements Runnable {
    private MainActivity activity;
    private int index;

    SelectRunnable(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        activity.glassRing.scrollToIndex(index);
    }
}

/*
 * Shows the ring when run; it does nothing if the activity has no ring at that moment.
 */
package org.lorratec.impile;

final class PendingRefreshRunnable implements Runnable {

    private MainActivity activity;

    PendingRefreshRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.glassRing != null)
            activity.glassRing.showRing();
    }
}

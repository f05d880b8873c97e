package org.lorratec.impile;

final class PendingSelectRunnable implements Runnable {

    private MainActivity activity;

    PendingSelectRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Queues the ring's dot hiding task on the ring's GL thread. Does nothing without a ring.
        if (activity.glassRing != null)
            activity.glassRing.queueEvent(activity.
                    glassRing.hideDotTask);
    }
}

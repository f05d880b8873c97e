package org.lorratec.impile;

final class PendingSelectRunnable implements Runnable {

    private MainActivity activity;

    PendingSelectRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Posts the ring's unlock task to the ring. Does nothing without a ring.
        if (activity.ring != null)
            activity.ring.post(activity.
                    ring.unlockTask);
    }
}

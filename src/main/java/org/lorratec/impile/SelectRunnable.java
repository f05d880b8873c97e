package org.lorratec.impile;

/**
 * Selects the stored index in photoPile when run.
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
        activity.photoPile.select(index);
    }
}

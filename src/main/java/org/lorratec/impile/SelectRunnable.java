package org.lorratec.impile;

/**
 * Opens the recycle bin on the current desk, its photos flying in from the stored x.
 */
final class SelectRunnable implements Runnable {
    private MainActivity activity;
    private int posX;

    SelectRunnable(MainActivity activity, int posX) {
        this.activity = activity;
        this.posX = posX;
    }

    @Override
    public final void run() {
        activity.glassRing.openBin(posX);
    }
}

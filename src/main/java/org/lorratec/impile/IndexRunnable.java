package org.lorratec.impile;

final class IndexRunnable implements Runnable {

    private int index;

    public final void run() {
        // Unlike the refresh variants, this calls onButtonAction for every index, including -1.
        PileRenderer.onButtonAction(index);
    }


    IndexRunnable(GlassButtonRing ring, int i) {

        index = i;
    }
}

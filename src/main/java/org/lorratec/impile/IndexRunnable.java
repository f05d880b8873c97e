package org.lorratec.impile;

final class IndexRunnable implements Runnable {

    private int index;

    public final void run() {
        // Unlike the refresh variants, this calls onMenuAction for every index, including -1.
        PileRenderer.onMenuAction(index);
    }


    IndexRunnable(GlassButtonRing ring, int i) {

        index = i;
    }
}

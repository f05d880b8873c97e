package org.lorratec.impile;

final class IndexRefreshAndReloadRunnable implements Runnable {

    private int index;

    public final void run() {
        // -1 means no menu action; the slide-in runs regardless.
        if (index != -1) {
            PileRenderer.onMenuAction(index);
        }
        PileRenderer.beginSlideIn();
    }

    IndexRefreshAndReloadRunnable(GlassButtonRing ring, int i) {

        index = i;
    }
}

package org.lorratec.impile;

final class PageIndexRunnable implements Runnable {
    private int pageIndex;

    PageIndexRunnable(GlassButtonRing ring, int i) {
        pageIndex = i;
    }

    public final void run() {

        // Ignored while the current page is in bin mode.
        if(!PileRenderer.currentDesk.isBinMode()) {
            PileRenderer.currentDesk.setActiveIndex(pageIndex);
        }
    }
}

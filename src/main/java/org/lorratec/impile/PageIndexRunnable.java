package org.lorratec.impile;

final class PageIndexRunnable implements Runnable {
    private int pageIndex;

    PageIndexRunnable(GlassButtonRing ring, int i) {
        pageIndex = i;
    }

    public final void run() {

        // Ignored while the current page is in all mode.
        if(!PileRenderer.currentDesk.isAllMode()) {
            PileRenderer.currentDesk.setActiveIndex(pageIndex);
        }
    }
}

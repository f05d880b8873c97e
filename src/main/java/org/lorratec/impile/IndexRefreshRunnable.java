/*
 * Calls PileRenderer.onButtonAction for any index other than -1, then collapses the glass button
 * in every case.
 */
package org.lorratec.impile;

final class IndexRefreshRunnable implements Runnable {
    private int index;

    IndexRefreshRunnable(GlassButtonRing ring, int i) {
        index = i;
    }

    public final void run() {

        if(index != -1)
            PileRenderer.onButtonAction(index);
        PileRenderer.collapseGlassButton();
    }
}

/*
 * Runs the stored button action unless the index is -1, then collapses the glass button through
 * PileRenderer in every case.
 */
package org.lorratec.impile;

final class IndexRefreshAndReloadRunnable implements Runnable {

    private int index;

    public final void run() {
        if (index != -1) {
            PileRenderer.onButtonAction(index);
        }
        PileRenderer.collapseGlassButton();
    }

    IndexRefreshAndReloadRunnable(GlassButtonRing ring, int i) {

        index = i;
    }
}

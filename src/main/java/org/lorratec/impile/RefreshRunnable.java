/*
 * When run, collapses the glass button through PileRenderer and does nothing else.
 */
package org.lorratec.impile;

final class RefreshRunnable implements Runnable {

    RefreshRunnable(GlassButtonRing ring) {
    }

    public final void run() {
        PileRenderer.collapseGlassButton();
    }

}

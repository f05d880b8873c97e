/*
 * When run, expands the glass button through PileRenderer and does nothing else.
 */
package org.lorratec.impile;

final class ViewUpdateRunnable implements Runnable {

    ViewUpdateRunnable(GlassButtonRing ring) {

    }

    public final void run() {

        PileRenderer.expandGlassButton();
    }
}

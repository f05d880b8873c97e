/*
 * When run, hides the glass dot through PileRenderer and does nothing else.
 */
package org.lorratec.impile;

final class ResetRunnable implements Runnable {

    ResetRunnable(GlassButtonRing ring) {

    }

    public final void run() {

        PileRenderer.hideGlassDot();
    }
}

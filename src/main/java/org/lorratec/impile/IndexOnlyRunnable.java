/*
 * When run, forwards the stored index, including -1, to PileRenderer.onButtonAction.
 */
package org.lorratec.impile;

final class IndexOnlyRunnable implements Runnable {
    private int index;

    IndexOnlyRunnable(GlassButtonRing ring, int i) {
        index = i;
    }

    public final void run() {
        PileRenderer.onButtonAction(index);
    }
}

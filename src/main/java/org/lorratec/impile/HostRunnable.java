package org.lorratec.impile;

final class HostRunnable implements Runnable {

    private GlassButtonRing ring;

    HostRunnable(GlassButtonRing ring) {

        this.ring = ring;
    }

    /**
     * Running only requests a render through PileRenderer's view.
     */
    public final void run() {

        PileRenderer.surfaceView.requestRender();
    }
}

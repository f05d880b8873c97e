/*
 * Posts the toast's hide to the GL thread, and does nothing when no surface view exists.
 */
package org.lorratec.impile;

/**
 * The GL toast's display time is over: its fade-out starts on the GL thread.
 */
final class ToastTimeout implements Runnable {
    ToastTimeout() {
    }

    @Override
    public void run() {
        GlassButtonRing v = PileRenderer.surfaceView;
        if (v != null) {
            v.queueEvent(PileRenderer::hideToast);
        }
    }
}

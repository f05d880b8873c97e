/*
 * Clears the desk-switch state on the GL thread first, then opens album selection or returns the
 * photos.
 */
package org.lorratec.impile;

/**
 * After a switch to a desk without album (a photo was flung toward it): the banner asks for the
 * desk's album; without an activity the waiting photos go back.
 */
final class PageBackAction implements Runnable {
    PageBackAction() {
    }

    @Override
    public void run() {
        GlassButtonRing view = PileRenderer.surfaceView;
        if (view != null) {
            // Queued rather than called, so the renderer state changes only on the GL thread.
            view.queueEvent(PileRenderer::clearDeskSwitched);
        }
        MainActivity a = ImPile.getMainActivity();
        if (a == null || a.isFinishing()) {
            if (view != null) {
                view.resetSources();
            }
            return;
        }
        a.enterForcedSelection();
    }
}

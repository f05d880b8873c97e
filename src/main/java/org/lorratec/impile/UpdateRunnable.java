/*
 * When run, cancels the photo fade through PileRenderer and does nothing else.
 */
package org.lorratec.impile;

final class UpdateRunnable implements Runnable {

    UpdateRunnable(GlassButtonRing ring) {

    }

    public final void run() {

        PileRenderer.cancelPhotoFade();
    }
}

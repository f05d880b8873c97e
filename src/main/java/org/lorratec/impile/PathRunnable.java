/*
 * When run, asks the current desk to restore the photo at the stored path.
 */
package org.lorratec.impile;

final class PathRunnable implements Runnable {

    private String path;

    PathRunnable(GlassButtonRing ring, String path) {

        this.path = path;
    }

    public final void run() {

        PileRenderer.currentDesk.restorePhoto(path);
    }
}

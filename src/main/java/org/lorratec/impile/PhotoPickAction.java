/*
 * Opens forced album selection on the main activity, doing nothing if it is absent or finishing.
 */
package org.lorratec.impile;

/**
 * Ring sector 2, run on the UI thread: the banner that asks for the desk's album.
 */
final class PhotoPickAction implements Runnable {
    PhotoPickAction() {
    }

    @Override
    public void run() {
        MainActivity a = ImPile.getMainActivity();
        if (a == null || a.isFinishing()) return;
        a.enterForcedSelection();
    }
}

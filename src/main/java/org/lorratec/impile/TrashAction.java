/*
 * Opens the main activity's background dialog, doing nothing when it is absent or finishing.
 */
package org.lorratec.impile;

/**
 * Ring sector 5, run on the UI thread: the desk background dialog.
 */
final class TrashAction implements Runnable {
    TrashAction() {
    }

    @Override
    public void run() {
        MainActivity a = ImPile.getMainActivity();
        if (a == null || a.isFinishing()) return;
        a.showBackgroundDialog();
    }
}

/*
 * Carries the touch position to the UI thread and opens the recycle bin menu there, skipped when
 * the main activity is absent or finishing.
 */
package org.lorratec.impile;

/**
 * Long press on the empty bin desk, run on the UI thread: the recycle bin popup at the touch.
 */
final class PhotoTapAction implements Runnable {
    private final int x;
    private final int y;

    PhotoTapAction(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        MainActivity a = ImPile.getMainActivity();
        if (a == null || a.isFinishing()) return;
        a.showRecycleBinMenu(x, y);
    }
}

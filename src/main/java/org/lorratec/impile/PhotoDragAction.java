/*
 * Carries the album and touch position into a UI-thread runnable that opens the album menu there.
 */
package org.lorratec.impile;

/**
 * Long press on the empty album desk, run on the UI thread: the album popup at the touch.
 */
final class PhotoDragAction implements Runnable {
    private final SortablePhoto album;
    private final int x;
    private final int y;

    PhotoDragAction(SortablePhoto album, int x, int y) {
        this.album = album;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        MainActivity a = ImPile.getMainActivity();
        // No popup is shown without a live, non-finishing activity.
        if (a == null || a.isFinishing()) return;
        a.showAlbumMenu(album, false, x, y);
    }
}

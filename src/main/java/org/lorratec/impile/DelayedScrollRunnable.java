/*
 * Deferred album open: it holds the selected album and its horizontal midpoint until the ring
 * opens that folder.
 */
package org.lorratec.impile;

final class DelayedScrollRunnable implements Runnable {

    private GalleryScrollListener owner;
    private SortablePhoto sp;
    private int midX;

    DelayedScrollRunnable(GalleryScrollListener owner, SortablePhoto sp, int midX) {
        this.owner = owner;
        this.sp = sp;
        this.midX = midX;
    }

    @Override
    public final void run() {
        owner.activity.glassRing.
                openFolder(this.sp, this.midX, false);
    }
}

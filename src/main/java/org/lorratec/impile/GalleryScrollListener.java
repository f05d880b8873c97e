/*
 * Routes album strip touch callbacks to the pile helper and the ring. A press highlights an item,
 * release clears it, a tap selects the album and opens its folder, and a long press shows the
 * album menu at the item's center. Positions come from the layout manager's decorated bounds,
 * written into the shared activity.tempRect.
 */
package org.lorratec.impile;

import android.view.View;

final class GalleryScrollListener implements TouchCallback {

    /**
     * Package-visible for DelayedScrollRunnable.
     */
    final MainActivity activity;

    GalleryScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTouchReleased() {
        activity.pile.helper.clearPressed();
    }

    @Override
    public final void onItemClick(int n) {
        View v = activity.albumsLayoutManager.findViewByPosition(n);
        // Taps are ignored while the item view is not laid out and while an earlier deferred
        // action still waits.
        if (v != null && activity.pendingAction == null) {
            activity.albumsLayoutManager.getDecoratedBoundsWithMargins(v, activity.tempRect);
            // For example, left 120 and width 200 give a midX of 220.
            int midX = activity.
                    tempRect.left + (
                            activity.tempRect.width() >> 1);
            SortablePhoto sp = activity.pile
                    .helper.setSelected(n);
            // With forcedSelection the open waits until exitForcedSelection runs it. Otherwise the
            // folder opens at once.
            if (!activity.forcedSelection)
                activity.glassRing.openFolder(
                        sp, midX, false);
            else {
                activity.pendingAction
                        = new DelayedScrollRunnable(
                        this, sp, midX);
                activity.exitForcedSelection();
            }
        }
    }

    @Override
    public final void onItemLongClick(int n) {
        View v = activity.albumsLayoutManager.findViewByPosition(n);
        if (v != null) {
            activity.albumsLayoutManager.getDecoratedBoundsWithMargins(v, activity.tempRect);
            int midX = activity.tempRect.left +
                    ((activity.tempRect.width()) / 2);
            int midY = activity.tempRect.top +
                    ((activity.tempRect.height()) / 2);
            activity.showAlbumMenu(
                    activity.pile.helper.getItem(n),
                    true, midX, midY);
        }
    }

    @Override
    public final void onItemPressed(int n) {
        activity.pile.helper.setPressed(n);
    }
}

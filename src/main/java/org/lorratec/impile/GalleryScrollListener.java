package org.lorratec.impile;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

/**
 * Touch callbacks of the album strip. n is an adapter position.
 */
final class GalleryScrollListener implements TouchCallback {

    final MainActivity activity;

    GalleryScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTouchEnd() {
        activity.albumPanel.adapter.clearPressed();
    }

    @Override
    public final void onItemTap(int n) {
        View v = activity.recycler.a(n);
        // Taps are ignored while an action is pending, so at most one delayed folder open is
        // queued.
        if (v != null && activity.pendingAction == null) {
            LinearLayoutManager.a(v, activity.itemBounds);
            // midX is the item's horizontal centre: left 100 and width 81 give 100 + 40 = 140.
            int midX = activity.
                    itemBounds.left + (
                            activity.itemBounds.width() >> 1);
            SortablePhoto sp = activity.albumPanel
                    .adapter.selectItem(n);
            // With animateScroll the open waits until startPendingAction runs it. Otherwise the
            // folder opens at once.
            if (!activity.animateScroll)
                activity.ring.openFolder(
                        sp, midX, false);
            else {
                activity.pendingAction
                        = new DelayedScrollRunnable(
                        this, sp, midX);
                activity.startPendingAction();
            }
        }
    }

    @Override
    public final void onItemLongPress(int n) {
        View v = activity.recycler.a(n);
        // A null view means nothing happens. Otherwise the action menu opens at the item's centre.
        if (v != null) {
            LinearLayoutManager.a(v, activity.itemBounds);
            int midX = activity.itemBounds.left +
                    ((activity.itemBounds.width()) / 2);
            int midY = activity.itemBounds.top +
                    ((activity.itemBounds.height()) / 2);
            activity.showActionMenu(
                    activity.albumPanel.adapter.getItem(n),
                    true, midX, midY);
        }
    }

    @Override
    public final void onItemPress(int n) {
        activity.albumPanel.adapter.setPressed(n);
    }
}

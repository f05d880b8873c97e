/*
 * Runnable that calls glassRing.openFolder on the stored photo and position with true, where
 * HideRunnable passes false.
 */
package org.lorratec.impile;

final class ShowRunnable implements Runnable {
    private MainActivity activity;
    private SortablePhoto item;
    private int position;

    ShowRunnable(MainActivity activity, SortablePhoto item, int position) {
        this.activity = activity;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void run() {
        activity.glassRing.openFolder(item, position, true);
    }
}

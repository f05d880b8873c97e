/*
 * Runnable that calls glassRing.openFolder on the stored photo and position with false, where
 * ShowRunnable passes true.
 */
package org.lorratec.impile;

final class HideRunnable implements Runnable {
    private MainActivity activity;
    private SortablePhoto item;
    private int position;

    HideRunnable(MainActivity activity, SortablePhoto item, int position) {
        this.activity = activity;
        this.item = item;
        this.position = position;
    }

    @Override
    public final void run() {
        activity.glassRing.openFolder(item, position, false);
    }
}

/*
 * Coalesces content changes: the first onChange posts the notifier on the main handler after
 * owner.delayMs and sets scheduled, and later changes are ignored until ObserverNotifyTask clears
 * the flag.
 */
package org.lorratec.impile;

import android.database.ContentObserver;

final class CursorChangeObserver extends ContentObserver {
    final CursorWatcher owner;
    final CursorListener listener;
    private final Runnable notifier;

    boolean scheduled;

    public CursorChangeObserver(CursorWatcher watcher, CursorListener l) {
        super(CursorWatcher.mainHandler);
        this.scheduled = false;
        this.owner = watcher;
        this.listener = l;
        this.notifier = new ObserverNotifyTask(this, watcher);
    }

    /**
     * Returning true makes changes caused through this process also reach onChange.
     */
    @Override public final boolean deliverSelfNotifications() { return true; }

    @Override public final void onChange(boolean selfChange) {
        if (!this.scheduled) {
            CursorWatcher.mainHandler.postDelayed(this.notifier, this.owner.delayMs);
            this.scheduled = true;
        }
    }
}

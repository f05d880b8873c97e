/*
 * Delayed step of a CursorChangeObserver: it calls the listener only while the watcher is still
 * registered, then clears scheduled so the next change can post again.
 */
package org.lorratec.impile;

final class ObserverNotifyTask implements Runnable {
    @SuppressWarnings("FieldCanBeLocal")
    private CursorChangeObserver observer;

    ObserverNotifyTask(CursorChangeObserver observer, @SuppressWarnings("UnusedParameters") CursorWatcher watcher) {
        this.observer = observer;
    }
    @Override public final void run() {
        if (this.observer.owner.registered) this.observer.listener.onChanged();
        this.observer.scheduled = false;
    }
}

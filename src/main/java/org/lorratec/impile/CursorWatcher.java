/*
 * Watches a content URI by querying it for an _id-only cursor and registering a
 * CursorChangeObserver on that cursor. The observer reaches the listener on the main looper after
 * delayMs. stop unregisters the observer and closes the cursor.
 */
package org.lorratec.impile;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class CursorWatcher {
    boolean registered;

    private final Cursor cursor;

    private final ContentObserver observer;
    final long delayMs;

    static Handler mainHandler;

    private CursorWatcher(Cursor cursor, CursorListener l, long delayMs) {
        this.cursor = cursor;
        this.observer = new CursorChangeObserver(this, l);
        this.cursor.registerContentObserver(this.observer);
        this.registered = true;
        this.delayMs = delayMs;
    }

    public static CursorWatcher watch(ContentResolver resolver, Uri uri, @SuppressWarnings("SameParameterValue") long delayMs, CursorListener l) {
        CursorWatcher result = null;
        // Static and recreated by every watch call; observers post their delayed notifications
        // through it.
        mainHandler = new Handler(Looper.getMainLooper());
        Cursor cursor = resolver.query(uri, new String[]{"_id"}, null, null, null);
        // A null cursor is logged and yields a null watcher, so callers must check the result.
        if (cursor == null)
            Log.e("ImPile", "Cannot start observer for uri: " + uri);
        else {
            result = new CursorWatcher(cursor, l, delayMs);
        }
        return result;
    }


    @SuppressWarnings("unused")
    public final void stop() {
        // Clearing registered also makes an already posted notify task skip the listener, and a
        // repeated stop does not unregister twice.
        if (this.registered) this.cursor.unregisterContentObserver(this.observer);
        this.registered = false;
        if (!this.cursor.isClosed()) try {
            this.cursor.close();
        } catch (Exception e) {
            Log.e("ImPile", "Error on cursor close");
        }
    }
}

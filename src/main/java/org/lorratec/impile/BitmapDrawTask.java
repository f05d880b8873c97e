/*
 * Cuts allocation for tile uploads: obtain claims one of 16 preallocated tasks in round-robin
 * order under a lock on busy, fills it with the upload arguments and returns it, and run passes
 * them to photo.uploadTile before freeing the slot. When all 16 are claimed, obtain returns a
 * PlainBitmapDrawTask, which does the same upload without holding a slot.
 */
package org.lorratec.impile;

import android.graphics.Bitmap;

public final class BitmapDrawTask implements Runnable {
    private static final BitmapDrawTask[] pool;
    static final int[] busy;
    private static int nextIndex;
    static {
        pool = new BitmapDrawTask[16];
        busy = new int[16];
        nextIndex = 0;
        for (int i = 0; i < 16; i++) pool[i] = new BitmapDrawTask(i);
    }

    // Reuses a free pooled task; falls back to a one-off task when all are busy.
    public static Runnable obtain(TiledPhoto photo, int x, int y, Bitmap bitmap, int width, int height) {
        Runnable result = null;
        BitmapDrawTask poolResult = null;
        // The busy array doubles as the lock, so concurrent obtain calls never claim the same
        // slot.
        synchronized(busy) {
            for (int i = 0; result == null && i < 16; i++) {
                if (busy[nextIndex] == 0) {
                    busy[nextIndex] = 1;
                    result = poolResult = pool[nextIndex];
                }
                nextIndex++;
                if (nextIndex >= 16) nextIndex = 0;
            }
        }
        if (result != null) {
            poolResult.photo = photo;
            poolResult.x = x;
            poolResult.y = y;
            poolResult.bitmap = bitmap;
            poolResult.width = width;
            poolResult.height = height;
        } else {
            return new PlainBitmapDrawTask(photo, x, y, bitmap, width, height);
        }
        return result;
    }

    private final int index;
    private BitmapDrawTask(int index) {
        this.index = index;
    }

    private volatile TiledPhoto photo;
    private volatile int x;
    private volatile int y;
    private volatile Bitmap bitmap;
    private volatile int width;
    private volatile int height;
    @Override public final void run() {
        photo.uploadTile(x, y, bitmap, width, height);
        // The slot is freed only after uploadTile returns, so a new obtain cannot overwrite the
        // fields mid-upload.
        busy[index] = 0;
    }
}

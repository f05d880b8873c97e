/*
 * Same 16-slot pool as BitmapDrawTask, but each task first releases the tile at x, y and then
 * uploads the new bitmap at the same position. obtain scans from nextIndex round-robin under a
 * lock on busy, fills the claimed task after the lock is released and returns it. The caller must
 * run it once to free the slot. When every slot is busy, obtain returns a PlainBitmapWithSetupTask
 * carrying the same arguments.
 */
package org.lorratec.impile;

import android.graphics.Bitmap;

public final class BitmapWithSetupTask implements Runnable {
    private static final BitmapWithSetupTask[] pool;
    static final int[] busy;
    private static int nextIndex;
    static {
        pool = new BitmapWithSetupTask[16];
        busy = new int[16];
        nextIndex = 0;
        for (int i = 0; i < 16; i++) pool[i] = new BitmapWithSetupTask(i);
    }

    // Reuses a free pooled task; falls back to a one-off task when all are busy.
    public static Runnable obtain(TiledPhoto photo, int x, int y, Bitmap bitmap, int width, int height) {
        Runnable result = null;
        BitmapWithSetupTask poolResult = null;
        synchronized(busy) {
            // The scan visits each slot at most once, starting where the last scan stopped. For
            // example, with nextIndex 15, slot 15 busy and slot 0 free, it claims slot 0 and
            // leaves nextIndex at 1.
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
            return new PlainBitmapWithSetupTask(photo, x, y, bitmap, width, height);
        }
        return result;
    }

    private final int index;
    private BitmapWithSetupTask(int index) {
        this.index = index;
    }

    private volatile TiledPhoto photo;
    private volatile int x;
    private volatile int y;
    private volatile Bitmap bitmap;
    private volatile int width;
    private volatile int height;
    @Override public final void run() {
        photo.releaseTile(x, y);
        photo.uploadTile(x, y, bitmap, width, height);
        // The slot is cleared last, after both photo calls have read the fields.
        busy[index] = 0;
    }
}

/*
 * One-off task that BitmapDrawTask.obtain returns when all 16 slots are busy. run calls
 * photo.uploadTile with the stored values and, having no pool slot to free, does nothing more.
 */
package org.lorratec.impile;

import android.graphics.Bitmap;

final class PlainBitmapDrawTask implements Runnable {
    private TiledPhoto photo;
    private int x;
    private int y;
    private Bitmap bitmap;
    private int width;
    private int height;
    PlainBitmapDrawTask(TiledPhoto photo, int x, int y, Bitmap bitmap, int width, int height) {
        this.photo = photo;
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }
    @Override public final void run() {
        photo.uploadTile(x, y, bitmap, width, height);
    }
}

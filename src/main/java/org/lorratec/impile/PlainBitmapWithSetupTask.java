/*
 * One-off task that BitmapWithSetupTask.obtain returns when its 16 slots are busy. run releases
 * the tile at x, y and then uploads the bitmap there, in the same order as the pooled task.
 */
package org.lorratec.impile;

import android.graphics.Bitmap;

final class PlainBitmapWithSetupTask implements Runnable {
    private TiledPhoto photo;
    private int x;
    private int y;
    private Bitmap bitmap;
    private int width;
    private int height;
    PlainBitmapWithSetupTask(TiledPhoto photo, int x, int y, Bitmap bitmap, int width, int height) {
        this.photo = photo;
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }
    @Override public final void run() {
        photo.releaseTile(x, y);
        photo.uploadTile(x, y, bitmap, width, height);
    }
}

package org.lorratec.impile;

import android.graphics.Bitmap;

/**
 * Fallback used when all 16 BitmapWithSetupTask slots are taken. It keeps the same
 * release-then-upload order.
 */
final class PlainBitmapWithSetupTask implements Runnable {
    private TiledPhoto renderer;
    private int x;
    private int y;
    private Bitmap bitmap;
    private int width;
    private int height;
    PlainBitmapWithSetupTask(TiledPhoto renderer, int x, int y, Bitmap bitmap, int width, int height) {
        this.renderer = renderer;
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }
    @Override public final void run() {
        renderer.releaseTile(x, y);
        renderer.uploadTile(x, y, bitmap, width, height);
    }
}

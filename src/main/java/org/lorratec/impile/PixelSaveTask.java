/*
 * Turns the captured pixel array into an upright, opaque bitmap, writes it under a time-stamped
 * name and reports success or failure; the bitmap is recycled on every path.
 */
package org.lorratec.impile;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Ring sector 1: the desk read back from GL (RGBA bytes, rows bottom-up) saved as a PNG in the
 * public Pictures folder, with a message.
 */
final class PixelSaveTask implements Runnable {
    private final int[] pixels;
    private final int height;
    private final int width;

    PixelSaveTask(int[] pixels, int height, int width) {
        this.pixels = pixels;
        this.height = height;
        this.width = width;
    }

    @Override
    public void run() {
        Bitmap bmp = null;
        try {
            int[] out = new int[width * height];
            for (int y = 0; y < height; y++) {
                // Rows are flipped: output row y reads source row height-1-y, so with height 4 row
                // 0 takes source row 3.
                int src = (height - 1 - y) * width;
                for (int x = 0; x < width; x++) {
                    int c = pixels[src + x];
                    // Keeps green, swaps the low and third bytes and forces full alpha: 0x80332211
                    // becomes 0xFF112233.
                    out[y * width + x] = 0xFF000000 | (c & 0x0000FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
                }
            }
            bmp = Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            String name = "ImPile_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png";
            // A return of 0 is treated as success; any other value shows the error toast.
            if (FileHelper.saveBitmap(dir, name, bmp) == 0) {
                ImPile.showMessage(ImPile.getAppResources().getString(R.string.snapshot_saved_str, dir.getPath()), 0);
            } else {
                ImPile.showToastRes(R.string.snapshot_error_str, 4);
            }
        } catch (Throwable t) {
            ImPile.showToastRes(R.string.snapshot_error_str, 4);
        } finally {
            if (bmp != null) {
                bmp.recycle();
            }
        }
    }
}

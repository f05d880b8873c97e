package org.lorratec.impile;

import android.graphics.Bitmap;

/**
 * Holds 32 bitmaps in 8 levels of 4 slots. Level i is square with side 512 >> i, from 512 down to
 * 4.
 */
final class BitmapPool {
    private boolean[] inUse = new boolean[32];
    public volatile int lastIndex;
    private final Bitmap[] bitmaps = new Bitmap[32];
    private int slotsPerLevel = 4;
    private int levels = 8;

    public BitmapPool(int bmWidth, int bmHeight, int maxItems, Bitmap.Config config) {
        int width = 512;
        for (int i = 0; i < levels; i++) {
            int offset = i * slotsPerLevel;
            for (int j = 0; j < slotsPerLevel; j++) {
                bitmaps[j + offset] = Bitmap.createBitmap(width, width, config);
            }
            width >>>= 1;
        }
    }

    // Blocks until a bitmap of the requested size level is free.
    public final Bitmap acquire(int level, int thumbnailSize) {
        // The level is offset by GlUtils.floorLog2(thumbnailSize) and capped at level 7, the
        // smallest bitmaps.
        level += GlUtils.floorLog2(thumbnailSize);
        if (level >= levels) {
            level = levels - 1;
        }
        int startLevel = level * slotsPerLevel;
        int endLevel = (level + 1) * slotsPerLevel;
        // Scans only that level's four slots. Waiting in one-second steps means a missed notify
        // delays at most one recheck.
        boolean interrupted = false;
        synchronized (bitmaps) {
            while (true) {
                for (level = startLevel; level < endLevel; level++) {
                    if (!inUse[level]) {
                        inUse[level] = true;
                        // This slot index is what release() expects.
                        lastIndex = level;
                        if (interrupted) {
                            Thread.currentThread().interrupt();
                        }
                        return bitmaps[level];
                    }
                }
                try {
                    bitmaps.wait(1000);
                } catch (InterruptedException e) {
                    // Keeps waiting; an interrupt does not end acquire. The flag is restored once
                    // a bitmap is taken, so that the next wait here does not throw at once.
                    interrupted = true;
                }
            }
        }
    }

    public final void release(int bitmapIndex) {
        synchronized (bitmaps) {
            inUse[bitmapIndex] = false;
            // notifyAll, because waiters for every level share one monitor.
            bitmaps.notifyAll();
        }
    }
}

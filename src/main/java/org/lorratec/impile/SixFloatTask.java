/*
 * Reuses task objects for transform events. obtain claims a free slot under the busy lock, and run
 * hands the six values to PileRenderer.onTransform and then frees the slot. A PlainSixFloatTask is
 * returned instead when no slot is free.
 */
package org.lorratec.impile;

/**
 * Pooled Runnable that forwards six floats to PileRenderer.onTransform. It has 32 slots,
 * each busy from obtain until run() returns.
 */
public final class SixFloatTask implements Runnable {
    private static final SixFloatTask[] pool;
    static final int[] busy;
    private static int nextIndex;
    static {
        pool = new SixFloatTask[32];
        busy = new int[32];
        nextIndex = 0;
        for (int i = 0; i < 32; i++) pool[i] = new SixFloatTask(i);
    }

    // Reuses a free pooled task; falls back to a one-off task when all are busy.
    public static Runnable obtain(float rotation, float scale, float focusX, float focusY, float panX,
            float panY) {
        Runnable result = null;
        SixFloatTask poolResult = null;
        synchronized(busy) {
            // For example, with nextIndex 30 and slots 30 and 31 busy, the scan wraps, claims slot
            // 0 and leaves nextIndex at 1.
            for (int i = 0; result == null && i < 32; i++) {
                if (busy[nextIndex] == 0) {
                    busy[nextIndex] = 1;
                    result = poolResult = pool[nextIndex];
                }
                nextIndex++;
                if (nextIndex >= 32) nextIndex = 0;
            }
        }
        // The values are written outside the lock, but the slot is already marked busy, so no
        // other caller can receive this task in the meantime.
        if (result != null) {
            poolResult.rotation = rotation;
            poolResult.scale = scale;
            poolResult.focusX = focusX;
            poolResult.focusY = focusY;
            poolResult.panX = panX;
            poolResult.panY = panY;
        } else {
            return new PlainSixFloatTask(rotation, scale, focusX, focusY, panX, panY);
        }
        return result;
    }

    private final int index;
    private SixFloatTask(int index) {
        this.index = index;
    }

    private volatile float rotation;
    private volatile float scale;
    private volatile float focusX;
    private volatile float focusY;
    private volatile float panX;
    private volatile float panY;
    @Override public final void run() {
        PileRenderer.onTransform(rotation, scale, focusX, focusY, panX, panY);
        // A pooled task that is obtained but never run keeps its slot claimed for good.
        busy[index] = 0;
    }
}

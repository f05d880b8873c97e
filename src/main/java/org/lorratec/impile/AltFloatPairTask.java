package org.lorratec.impile;

/**
 * Pooled Runnable that delivers a pointer-up position to PileRenderer.onTouchUp. It has only 4
 * slots, so more than four pending tasks allocate PlainAltFloatPairTask.
 */
public final class AltFloatPairTask implements Runnable {
    private static final AltFloatPairTask[] pool;
    static final int[] busy;
    private static int nextIndex;
    static {
        pool = new AltFloatPairTask[4];
        busy = new int[4];
        nextIndex = 0;
        for (int i = 0; i < 4; i++) pool[i] = new AltFloatPairTask(i);
    }

    // Reuses a free pooled task; falls back to a one-off task when all are busy.
    public static Runnable obtain(float x, float y) {
        Runnable result = null;
        AltFloatPairTask poolResult = null;
        synchronized(busy) {
            for (int i = 0; result == null && i < 4; i++) {
                if (busy[nextIndex] == 0) {
                    busy[nextIndex] = 1;
                    result = poolResult = pool[nextIndex];
                }
                nextIndex++;
                if (nextIndex >= 4) nextIndex = 0;
            }
        }
        if (result != null) {
            poolResult.x = x;
            poolResult.y = y;
        } else {
            return new PlainAltFloatPairTask(x, y);
        }
        return result;
    }

    private final int index;
    private AltFloatPairTask(int index) {
        this.index = index;
    }

    private volatile float x;
    private volatile float y;
    @Override public final void run() {
        PileRenderer.onTouchUp(x, y);
        // Frees the slot after onTouchUp has consumed x and y.
        busy[index] = 0;
    }
}

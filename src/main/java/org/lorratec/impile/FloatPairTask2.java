package org.lorratec.impile;

/**
 * Pooled Runnable that delivers a pointer-move position to PileRenderer.onTouchMove. It has 32
 * slots, and the fallback allocates a PlainFloatPairTask.
 */
public final class FloatPairTask2 implements Runnable {
    private static final FloatPairTask2[] pool;
    static final int[] busy;
    private static int nextIndex;
    static {
        pool = new FloatPairTask2[32];
        busy = new int[32];
        nextIndex = 0;
        for (int i = 0; i < 32; i++) pool[i] = new FloatPairTask2(i);
    }

    // Reuses a free pooled task; falls back to a one-off task when all are busy.
    public static Runnable obtain(float x, float y) {
        Runnable result = null;
        FloatPairTask2 poolResult = null;
        synchronized(busy) {
            for (int i = 0; result == null && i < 32; i++) {
                if (busy[nextIndex] == 0) {
                    busy[nextIndex] = 1;
                    result = poolResult = pool[nextIndex];
                }
                nextIndex++;
                if (nextIndex >= 32) nextIndex = 0;
            }
        }
        if (result != null) {
            poolResult.x = x;
            poolResult.y = y;
        } else {
            return new PlainFloatPairTask(x, y);
        }
        return result;
    }

    private final int index;
    private FloatPairTask2(int index) {
        this.index = index;
    }

    private volatile float x;
    private volatile float y;
    @Override public final void run() {
        PileRenderer.onTouchMove(x, y);
        // Clear the slot only after onTouchMove has read x and y.
        busy[index] = 0;
    }
}

/*
 * Hands out reusable Runnables that pass fling coordinates to PileRenderer.onFling. obtain claims
 * a free slot under the inUse lock and fills in x and y, then run makes the call and afterwards
 * frees the slot.
 */
package org.lorratec.impile;

/**
 * Four-slot pool of onFling tasks. Once all four are busy, obtain allocates a FloatPairDTask.
 */
public final class PooledFloatPairDTask implements Runnable {

    /**
     * Volatile, so values written by the thread calling obtain are seen by the thread that runs
     * the task.
     */
    private volatile float x;
    private volatile float y;

    private final int index;

    private static final PooledFloatPairDTask[] pool;
    static final int[] inUse;
    private static int nextIndex = 0;

    static {

        pool = new PooledFloatPairDTask[4];
        inUse = new int[4];

        for (int i = 0; i < 4; i++) {

            pool[i] = new PooledFloatPairDTask(i);
        }
    }

    private PooledFloatPairDTask(int id) { index = id; }

    public static Runnable obtain(float x, float y) {

        PooledFloatPairDTask task = null;
        Runnable result = null;

        synchronized (inUse) {

            int count = 0;

            // Scans at most four slots round-robin from nextIndex. With nextIndex 3, slot 3 busy
            // and slot 0 free, it claims 0 and leaves nextIndex at 1.
            while (result == null && count++ < 4) {

                if (inUse[nextIndex] == 0) {

                    inUse[nextIndex] = 1;

                    task = pool[nextIndex];

                    result = task;
                }

                if (++nextIndex >= 4) {

                    nextIndex = 0;
                }
            }
        }

        if (result != null) {

            task.x = x;
            task.y = y;

        } else {

            result = new FloatPairDTask(x, y);
        }

        return(result);
    }

    @Override
    public final void run() {

        PileRenderer.onFling(x, y);

        inUse[index] = 0;
    }
}

/*
 * Pool of eight reusable Runnables that decode a TiledPhoto's thumbnail. obtain claims a free slot
 * under the inUse lock and sets its target, or builds a TargetTask when all eight are busy; run
 * clears the slot only after decoding finishes.
 */
package org.lorratec.impile;

public final class PooledTargetTask implements Runnable {

    private volatile TiledPhoto target;

    private final int index;

    private static final PooledTargetTask[] pool;
    static final int[] inUse;
    private static int nextIndex = 0;

    static {

        pool = new PooledTargetTask[8];
        inUse = new int[8];

        for (int i = 0; i < 8; i++) {

            pool[i] = new PooledTargetTask(i);
        }
    }

    private PooledTargetTask(int id) { index = id; }

    public static Runnable obtain(TiledPhoto item) {

        PooledTargetTask task = null;
        Runnable result = null;

        synchronized (inUse) {

            int count = 0;

            // Checks at most eight slots, starting where the last search stopped, so claims rotate
            // through the pool.
            while (result == null && count++ < 8) {

                if (inUse[nextIndex] == 0) {

                    inUse[nextIndex] = 1;

                    task = pool[nextIndex];

                    result = task;
                }

                if (++nextIndex >= 8) {

                    nextIndex = 0;
                }
            }
        }

        if (result != null) {

            task.target = item;

        } else {

            result = new TargetTask(item);
        }

        return(result);
    }

    @Override
    public final void run() {

        target.decodeThumbnail();

        inUse[index] = 0;
    }
}

/*
 * Pool of 256 reusable Runnables that ask a TiledPhoto to release the tile at x, y. obtain claims
 * a free slot under the inUse lock and sets its target and coordinates, or builds an IntPairTask
 * once all slots are busy; run frees its slot after the call.
 */
package org.lorratec.impile;

public final class PooledIntPairTask implements Runnable {

    /**
     * Volatile, so the fields set in obtain are seen by the thread that runs the task.
     */
    private volatile TiledPhoto target;

    private volatile int x, y;

    private final int index;

    private static final PooledIntPairTask[] pool;
    static final int[] inUse;
    private static int nextIndex = 0;

    static {

        pool = new PooledIntPairTask[256];
        inUse = new int[256];

        for (int i = 0; i < 256; i++) {

            pool[i] = new PooledIntPairTask(i);
        }
    }

    private PooledIntPairTask(int id) {

        index = id;
    }

    public static Runnable obtain(TiledPhoto target, int x, int y) {

        PooledIntPairTask task = null;
        Runnable result = null;

        synchronized (inUse) {

            int count = 0;

            // Checks at most 256 slots round-robin. For example, from nextIndex 255 with slot 255
            // busy, it wraps and claims slot 0.
            while (result == null && count++ < 256) {

                if (inUse[nextIndex] == 0) {

                    inUse[nextIndex] = 1;

                    task = pool[nextIndex];

                    result = task;
                }

                if (++nextIndex >= 256) {

                    nextIndex = 0;
                }
            }
        }

        if (result != null) {

            task.target = target;
            task.x = x;
            task.y = y;

        } else {

            result = new IntPairTask(target, x, y);
        }

        return(result);
    }

    @Override
    public final void run() {

        target.releaseTile(x, y);

        inUse[index] = 0;
    }
}

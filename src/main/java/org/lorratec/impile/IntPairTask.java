/*
 * Unpooled fallback from PooledIntPairTask that asks a TiledPhoto to release the tile at x, y when
 * run.
 */
package org.lorratec.impile;

final class IntPairTask implements Runnable {

    private TiledPhoto target;
    private int x, y;

    IntPairTask(TiledPhoto target, int x, int y) {

        this.target = target;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {

        target.releaseTile(x, y);
    }
}

/*
 * Unpooled fallback from PooledTargetTask that decodes a TiledPhoto's thumbnail when run.
 */
package org.lorratec.impile;

final class TargetTask implements Runnable {

    private TiledPhoto target;

    TargetTask(TiledPhoto item) {

        target = item;
    }

    @Override
    public final void run() {

        target.decodeThumbnail();
    }
}

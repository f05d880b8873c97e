/*
 * Unpooled fallback that passes a touch-down point to PileRenderer.onTouchDown when run, for when
 * the pool is full.
 */
package org.lorratec.impile;

final class FloatPairTask implements Runnable {

    private float x;
    private float y;

    FloatPairTask(float x, float y) {

        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {

        PileRenderer.onTouchDown(x, y);
    }
}

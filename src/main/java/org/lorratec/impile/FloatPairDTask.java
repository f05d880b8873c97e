/*
 * Unpooled fallback that passes a fling's x and y to PileRenderer.onFling when run.
 */
package org.lorratec.impile;

final class FloatPairDTask implements Runnable {

    private float x, y;

    FloatPairDTask(float x, float y) {

        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {

        PileRenderer.onFling(x, y);
    }
}

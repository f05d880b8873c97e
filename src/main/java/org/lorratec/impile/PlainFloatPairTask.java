/*
 * Unpooled fallback that calls PileRenderer.onTouchMove with the x and y fixed at construction.
 */
package org.lorratec.impile;

final class PlainFloatPairTask implements Runnable {
    private float x;
    private float y;
    PlainFloatPairTask(float x, float y) {
        this.x = x;
        this.y = y;
    }
    @Override public final void run() {
        PileRenderer.onTouchMove(x, y);
    }
}

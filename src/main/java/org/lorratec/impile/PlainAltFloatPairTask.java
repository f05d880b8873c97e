/*
 * Unpooled fallback that calls PileRenderer.onTouchUp with the x and y fixed at construction.
 */
package org.lorratec.impile;

final class PlainAltFloatPairTask implements Runnable {
    private float x;
    private float y;
    PlainAltFloatPairTask(float x, float y) {
        this.x = x;
        this.y = y;
    }
    @Override public final void run() {
        PileRenderer.onTouchUp(x, y);
    }
}

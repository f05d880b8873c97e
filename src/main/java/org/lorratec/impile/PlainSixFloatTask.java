package org.lorratec.impile;

/**
 * Allocated fallback for SixFloatTask, used when all 32 pooled slots are busy.
 */
final class PlainSixFloatTask implements Runnable {
    private float x1;
    private float y1;
    private float x2;
    private float y2;
    private float x;
    private float y;
    PlainSixFloatTask(float x1, float y1, float x2, float y2, float x, float y) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x = x;
        this.y = y;
    }
    @Override public final void run() {
        PileRenderer.onTransform(x1, y1, x2, y2, x, y);
    }
}

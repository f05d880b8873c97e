/*
 * Fallback that SixFloatTask.obtain returns when all 32 pooled slots are claimed. It stores the
 * six transform values in plain fields, set once in the constructor, and passes them to
 * PileRenderer.onTransform in the same order.
 */
package org.lorratec.impile;

final class PlainSixFloatTask implements Runnable {
    private float rotation;
    private float scale;
    private float focusX;
    private float focusY;
    private float panX;
    private float panY;
    PlainSixFloatTask(float rotation, float scale, float focusX, float focusY, float panX,
            float panY) {
        this.rotation = rotation;
        this.scale = scale;
        this.focusX = focusX;
        this.focusY = focusY;
        this.panX = panX;
        this.panY = panY;
    }
    @Override public final void run() {
        PileRenderer.onTransform(rotation, scale, focusX, focusY, panX, panY);
    }
}

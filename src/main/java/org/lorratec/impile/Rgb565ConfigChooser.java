/*
 * EglConfigChooser whose constructor passes the view, 5, 6, 5, depthSize, 16 and 0 to the super
 * constructor, then assigns redSize, greenSize and blueSize from its own first three int
 * arguments.
 */
package org.lorratec.impile;

public final class Rgb565ConfigChooser extends EglConfigChooser {
    public Rgb565ConfigChooser(GlSurfaceView view, int sampleBuffers, int sampleCount,
    		int eglSurfaceType, int depthSize, boolean ignoredFlag) {
        super(view, 5, 6, 5, depthSize, 16, 0);
        redSize = sampleBuffers;
        greenSize = sampleCount;
        blueSize = eglSurfaceType;
    }
}

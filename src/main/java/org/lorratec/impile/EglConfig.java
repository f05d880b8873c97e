/*
 * Reads the red, green and blue channel sizes of the config that the helper already chose, so the
 * helper must have picked a config first.
 */
package org.lorratec.impile;

import javax.microedition.khronos.egl.EGL10;

/**
 * The colour channel sizes of the config that EglHelper chose.
 */
final class EglConfig {
    int redSize, greenSize, blueSize;

    EglConfig(GlSurfaceView view, EglHelper helper) {
        redSize = attrib(helper, EGL10.EGL_RED_SIZE);
        greenSize = attrib(helper, EGL10.EGL_GREEN_SIZE);
        blueSize = attrib(helper, EGL10.EGL_BLUE_SIZE);
    }

    /**
     * Returns 0 when EGL cannot report the attribute, so a failed query looks like an empty
     * channel.
     */
    private static int attrib(EglHelper helper, int attribute) {
        int[] value = new int[1];
        return helper.egl.eglGetConfigAttrib(helper.eglDisplay, helper.eglConfig, attribute, value) ? value[0] : 0;
    }
}

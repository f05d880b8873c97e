/*
 * Picks an EGL config for the view. The constructor builds an EGL_NONE-terminated attribute list
 * of minimum sizes and stores the target sizes. chooseConfig asks EGL for every matching config,
 * drops any below the depth or stencil targets, and keeps the one closest in colour and alpha. It
 * throws IllegalArgumentException when no config survives.
 */
package org.lorratec.impile;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Asks EGL for the configs with at least the given sizes, then takes the one whose colour and alpha
 * sizes match the target fields, or else the closest one.
 */
class EglConfigChooser {
    /**
     * EGL10 has no renderable-type attribute, so it is given here. Requesting the ES2 bit limits
     * the matches to configs an OpenGL ES 2 context can use.
     */
    private static final int EGL_RENDERABLE_TYPE = 0x3040;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final int[] spec;
    int redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize;

    EglConfigChooser(GlSurfaceView view, int red, int green, int blue, int alpha, int depth, int stencil) {
        boolean es2 = view.eglContextClientVersion == 2;
        int[] base = {EGL10.EGL_RED_SIZE, red, EGL10.EGL_GREEN_SIZE, green, EGL10.EGL_BLUE_SIZE, blue,
                EGL10.EGL_ALPHA_SIZE, alpha, EGL10.EGL_DEPTH_SIZE, depth, EGL10.EGL_STENCIL_SIZE, stencil};
        // Leaves room for the renderable-type pair plus the terminator, or for the terminator
        // alone. The 12 base entries become 15 with ES2 and 13 without.
        spec = new int[base.length + (es2 ? 3 : 1)];
        System.arraycopy(base, 0, spec, 0, base.length);
        if (es2) {
            spec[base.length] = EGL_RENDERABLE_TYPE;
            spec[base.length + 1] = EGL_OPENGL_ES2_BIT;
        }
        // EGL_NONE must end the list, or EGL reads past the requested attributes.
        spec[spec.length - 1] = EGL10.EGL_NONE;
        redSize = red;
        greenSize = green;
        blueSize = blue;
        alphaSize = alpha;
        depthSize = depth;
        stencilSize = stencil;
    }

    EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] count = new int[1];
        // This first call passes no array and only counts the matches. The second call fills an
        // array sized to that count.
        if (!egl.eglChooseConfig(display, spec, null, 0, count)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        if (count[0] <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        if (!egl.eglChooseConfig(display, spec, configs, configs.length, count)) {
            throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }
        EGLConfig best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (EGLConfig config : configs) {
            // Depth and stencil are checked again here. A config short of either is skipped and
            // never scored.
            if (config == null || attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) < depthSize
                    || attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) < stencilSize) {
                continue;
            }
            // Scores the sum of the absolute colour and alpha differences. For a 5,6,5,0 target, a
            // 5,6,5,0 config scores 0 and an 8,8,8,8 config scores 3+2+3+8=16. Because of the
            // strict comparison, a tie keeps the earlier config.
            int distance = Math.abs(attrib(egl, display, config, EGL10.EGL_RED_SIZE) - redSize)
                    + Math.abs(attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) - greenSize)
                    + Math.abs(attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) - blueSize)
                    + Math.abs(attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) - alphaSize);
            if (distance < bestDistance) {
                best = config;
                bestDistance = distance;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return best;
    }

    /**
     * Returns 0 when the query fails. A failed depth or stencil query therefore skips the config
     * whenever that target is above zero.
     */
    private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}

/*
 * Host stand-in for the device's GPU (test scope only): Robolectric's GLES20 answers glGetString
 * with null and glIsTexture with false; this shadow answers glGetString with strings naming the
 * stand-in, its extension list holding GL_OES_rgb8_rgba8, and glIsTexture with true for every
 * texture name. Everything else stays Robolectric's ShadowGLES20. Listed in
 * robolectric.properties.
 */
package org.lorratec.impile.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class HostGles20 extends ShadowGLES20 {

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_EXTENSIONS:
                return "GL_OES_rgb8_rgba8 GL_OES_depth24";
            case GLES20.GL_RENDERER:
                return "Host stand-in renderer";
            case GLES20.GL_VENDOR:
                return "Host stand-in";
            case GLES20.GL_VERSION:
                return "OpenGL ES 2.0 host stand-in";
            case GLES20.GL_SHADING_LANGUAGE_VERSION:
                return "OpenGL ES GLSL ES 1.00 host stand-in";
            default:
                return null;
        }
    }

    /** Every texture name handed out is a texture. */
    @Implementation
    protected static boolean glIsTexture(int texture) {
        // Any nonzero name counts, even one never generated or already deleted, where GL answers
        // false for those.
        return texture != 0;
    }
}

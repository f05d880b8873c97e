/*
 * Host stand-in for the device's GPU (test scope only): Robolectric's GLES20 answers glGetString
 * with null; this shadow answers it with strings naming the stand-in, its extension list holding
 * GL_OES_rgb8_rgba8. Everything else stays Robolectric's ShadowGLES20. Listed in
 * robolectric.properties.
 */
package org.lorratec.impile.host;

import android.opengl.GLES20;

import com.google.android.gles_jni.EGLContextImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class HostGles20 extends ShadowGLES20 {

    @Implementation
    protected static String glGetString(int name) {
        return EGLContextImpl.glString(name);
    }
}

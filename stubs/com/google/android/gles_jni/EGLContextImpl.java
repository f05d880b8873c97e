/*
 * Host stand-in for the device's GPU driver (test scope only): an EGL context handle whose GL
 * answers glGetString with short strings naming this stand-in (android.opengl is out of reach
 * from this uninstrumented package) and every other call with 0 / false / null. It draws nothing. It replaces android-all's class of the same name, whose
 * native GL cannot load on the JVM.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        // Only GL10 is implemented, and a new proxy is made on every call. This is unlike the
        // platform's EGLContextImpl, whose cached GLImpl also implements GL11 and its extension
        // interfaces, so casting this GL to GL11 fails.
        return (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("glGetString")) {
                        return glString((Integer) args[0]);
                    }
                    if (type == boolean.class) {
                        return false;
                    }
                    if (type == int.class) {
                        return 0;
                    }
                    if (type == float.class) {
                        return 0f;
                    }
                    return null;
                });
    }

    private static String glString(int name) {
        switch (name) {
            case GL10.GL_RENDERER:
                return "Host stand-in renderer";
            case GL10.GL_VENDOR:
                return "Host stand-in";
            case GL10.GL_VERSION:
                return "OpenGL ES 2.0 host stand-in";
            case GL10.GL_EXTENSIONS:
                return "GL_OES_rgb8_rgba8 GL_OES_depth24";
            default:
                return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}

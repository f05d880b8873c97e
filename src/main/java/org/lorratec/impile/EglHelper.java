/*
 * Owns the EGL setup for one render thread of a GlSurfaceView. start gets and initialises the
 * display, picks a config through the view's chooser, and creates the context. createSurface,
 * which refuses to run before start, builds the window surface, makes it current and returns the
 * GL. swap presents each frame and signals a lost context, and finish destroys the context and
 * terminates the display.
 */
package org.lorratec.impile;

import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * The EGL display, context and window surface of one GlThread. Failures are RuntimeExceptions, which
 * GlThread hands the context ownership back for.
 */
final class EglHelper {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /**
     * Held as Object but always set from the constructor's GlSurfaceView, so the casts in start
     * and createSurface hold.
     */
    final Object ownerView;
    EGL10 egl;
    EGLDisplay eglDisplay;
    EGLSurface eglSurface;
    EGLContext eglContext;
    EGLConfig eglConfig;

    EglHelper(GlSurfaceView view) {
        ownerView = view;
    }

    void start() {
        GlSurfaceView view = (GlSurfaceView) ownerView;
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed " + egl.eglGetError());
        }
        // The two-element array receives the EGL major and minor version, which are not used
        // afterwards.
        if (!egl.eglInitialize(eglDisplay, new int[2])) {
            throw new RuntimeException("eglInitialize failed " + egl.eglGetError());
        }
        eglConfig = view.configChooser.chooseConfig(egl, eglDisplay);
        int version = view.eglContextClientVersion;
        // A version of 2 gives {CLIENT_VERSION, 2, NONE}. A version of 0 passes no attribute list,
        // so the EGL default applies.
        int[] attribs = version != 0
                ? new int[] {EGL_CONTEXT_CLIENT_VERSION, version, EGL10.EGL_NONE}
                : null;
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attribs);
        if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
            // Cleared so that finish does not try to destroy a context that was never created.
            eglContext = null;
            throw new RuntimeException("createContext failed " + egl.eglGetError());
        }
        eglSurface = null;
    }

    GL createSurface(SurfaceHolder holder) {
        if (egl == null || eglDisplay == null || eglConfig == null) {
            throw new RuntimeException("EGL is not started");
        }
        GlSurfaceView view = (GlSurfaceView) ownerView;
        // Unbinds the old surface from the context before destroying it, so the context is never
        // left current on a destroyed surface.
        if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            view.windowSurfaceFactory.destroySurface(egl, eglDisplay, eglSurface);
            eglSurface = null;
        }
        eglSurface = view.windowSurfaceFactory.createWindowSurface(egl, eglDisplay, eglConfig, holder);
        // Logs and returns null instead of throwing, so callers must check for null before
        // drawing.
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            Log.e("EglHelper", "createWindowSurface failed " + egl.eglGetError());
            return null;
        }
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed " + egl.eglGetError());
        }
        return eglContext.getGL();
    }

    /** False when the context was lost: GlThread then re-creates surface and context. */
    boolean swap() {
        if (!egl.eglSwapBuffers(eglDisplay, eglSurface)) {
            int error = egl.eglGetError();
            if (error == EGL11.EGL_CONTEXT_LOST) {
                return false;
            }
            // Treated as a successful swap, so the caller keeps its surface and context.
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                Log.w("EglHelper", "eglSwapBuffers: bad native window");
                return true;
            }
            // Any other swap error is fatal to the thread.
            throw new RuntimeException("eglSwapBuffers failed " + error);
        }
        return true;
    }

    /**
     * Destroys the context before terminating the display. Each is nulled, so a second call does
     * nothing.
     */
    void finish() {
        if (eglContext != null) {
            egl.eglDestroyContext(eglDisplay, eglContext);
            eglContext = null;
        }
        if (eglDisplay != null) {
            egl.eglTerminate(eglDisplay);
            eglDisplay = null;
        }
    }
}

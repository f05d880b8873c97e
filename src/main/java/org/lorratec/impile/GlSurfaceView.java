/*
 * Surface view whose drawing happens on a separate GlThread created by setRenderer. Configuration
 * setters must come before setRenderer, which fills in a default config chooser and window surface
 * factory and starts the thread; afterwards render-mode, event, render and pause or resume calls
 * are forwarded to it. Surface callbacks are relayed to the thread; leaving the window stops the
 * thread and waits for it, and returning starts a fresh thread with the same renderer and render
 * mode.
 */
package org.lorratec.impile;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The app's own GL view in the platform GLSurfaceView design: GlThread renders, the static
 * threadManager guards the state it shares with the callers. GlThread's onPause() and onResume()
 * are its surface-created and surface-destroyed handlers; requestPause() and requestResume() follow
 * the activity's lifecycle.
 */
public class GlSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * One manager shared by all instances and their render threads.
     */
    static final ThreadManager threadManager = new ThreadManager();
    static int featureLevel = Build.VERSION.SDK_INT;

    boolean sizeChanged = true;
    GlThread renderThread;
    boolean preserveEglContextOnPause;
    GLSurfaceView.EGLWindowSurfaceFactory windowSurfaceFactory;
    EglConfigChooser configChooser;
    int eglContextClientVersion;
    private RenderCallbacks renderer;
    private boolean detached;

    public GlSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setPreserveEGLContextOnPause(boolean preserve) {
        preserveEglContextOnPause = preserve;
    }

    public void setEGLContextClientVersion(int version) {
        // Throws once setRenderer has started the thread, so configuration must come first.
        checkRenderThreadState();
        eglContextClientVersion = version;
    }

    public void setEGLConfigChooser(EglConfigChooser chooser) {
        checkRenderThreadState();
        configChooser = chooser;
    }

    public void setRenderer(RenderCallbacks renderer) {
        checkRenderThreadState();
        // Defaults are created only when no chooser or factory was set before, so earlier setters
        // win.
        if (configChooser == null) {
            configChooser = new EglConfigChooser(this, 8, 8, 8, 0, 16, 0);
        }
        if (windowSurfaceFactory == null) {
            windowSurfaceFactory = new WindowSurfaceFactory();
        }
        this.renderer = renderer;
        // The thread starts here, so a second setRenderer call throws through the state check
        // above.
        renderThread = new GlThread(this, renderer);
        renderThread.start();
    }

    public void setRenderMode(int mode) {
        // Before setRenderer there is no thread and this call, like queueEvent and requestRender,
        // does nothing; a runnable queued then is dropped.
        if (renderThread != null) {
            renderThread.setRenderMode(mode);
        }
    }

    public void queueEvent(Runnable r) {
        if (renderThread != null) {
            renderThread.queueEvent(r);
        }
    }

    public void requestRender() {
        if (renderThread != null) {
            renderThread.requestRender();
        }
    }

    /** True while queued events run: an EGL context is present and the thread is not paused. */
    public boolean hasSurfaceReady() {
        return renderThread != null && renderThread.hasSurfaceReady();
    }

    public void pauseRendering() {
        if (renderThread != null) {
            renderThread.requestPause();
        }
    }

    public void resumeRendering() {
        if (renderThread != null) {
            renderThread.requestResume();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (renderThread != null) {
            renderThread.onPause();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (renderThread != null) {
            renderThread.onWindowResize(w, h);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderThread != null) {
            renderThread.onResume();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // detached is set only by onDetachedFromWindow, whose thread has already exited; the first
        // attach after setRenderer keeps the running thread. The replacement keeps the old
        // thread's render mode.
        if (detached && renderer != null) {
            int mode = renderThread != null ? renderThread.getRenderMode() : GLSurfaceView.RENDERMODE_CONTINUOUSLY;
            renderThread = new GlThread(this, renderer);
            renderThread.setRenderMode(mode);
            renderThread.start();
        }
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (renderThread != null) {
            // Blocks until the render thread has finished, before the view leaves the window.
            renderThread.requestExitAndWait();
        }
        detached = true;
        super.onDetachedFromWindow();
    }

    private void checkRenderThreadState() {
        if (renderThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
    }

    private static final class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
            try {
                // An IllegalArgumentException from EGL becomes a null surface, so the caller sees
                // failure as a null return rather than an exception.
                return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            egl.eglDestroySurface(display, surface);
        }
    }
}

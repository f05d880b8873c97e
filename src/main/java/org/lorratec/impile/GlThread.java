/*
 * Runs a dedicated render thread that owns an EGL display, context and window surface through
 * EglHelper, and drives a RenderCallbacks through setup, resize, drawing and teardown. Every
 * control field is shared with UI-thread callers and guarded by the GlSurfaceView.threadManager
 * monitor. A public method sets a flag, calls notifyAll and often waits on that monitor until the
 * loop reaches the matching state. Each pass of guardedRun first works under the lock: it handles
 * exit, queued events, pause changes and release requests, and acquires EGL when ready. Outside
 * the lock it then runs one event, or sets up the surface and draws and swaps one frame. When the
 * loop ends, the surface and context are released, and run reports the thread as finished so
 * blocked callers wake.
 */
package org.lorratec.impile;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

final class GlThread extends Thread {
    /**
     * FIFO of Runnables added by queueEvent and removed from the head under the lock. Each event
     * runs on this thread, one per pass, and only while hasSurface is set and the thread is not
     * paused.
     */
    private final ArrayList eventQueue = new ArrayList();
    /**
     * Created at the start of guardedRun; it holds the egl, display, window surface and context
     * that the destroy and release steps below tear down.
     */
    private EglHelper eglHelper;
    /**
     * Set by ThreadManager.threadFinished when run ends; every waiting public method also stops
     * waiting once this is true.
     */
    boolean finished;
    // Once the thread is started, all accesses to the following member
    // variables are protected by the threadManager monitor
    private boolean exitRequested;
    /**
     * Set by onPause and cleared by onResume; the loop answers it through pauseAcked.
     */
    private boolean pauseRequested;
    /**
     * Target pause state written by requestPause and requestResume; the loop copies it into paused
     * and notifies the waiters.
     */
    private boolean pauseWanted;
    /**
     * Handshake flag: the loop sets it while pauseRequested is false and clears it while
     * pauseRequested is true; onResume waits for it to be set and onPause waits for it to be
     * cleared.
     */
    private boolean pauseAcked;
    private boolean paused;
    /**
     * Set on the pass after a frame was drawn following a size change; onWindowResize and
     * requestResume wait for it.
     */
    private boolean frameDone;
    /**
     * Set once eglHelper.start() succeeds after acquireThread; cleared by releaseEglContext
     * together with eglHelper.finish().
     */
    private boolean hasSurface;
    /**
     * Set when a window surface must be created for the started EGL; cleared by destroySurface.
     */
    private boolean hasEglContext;
    /**
     * Set through requestReleaseSurface when ThreadManager asks this thread to give up EGL for
     * another owner.
     */
    private boolean releaseRequested;

    /**
     * Width and height come only from onWindowResize; while either is 0, readyToRender is false
     * and nothing is acquired or drawn.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Starts true so the first frame is drawn even in when-dirty mode.
     */
    private boolean renderRequested = true;

    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    private final RenderCallbacks renderer;
    private GlSurfaceView view;
    
    /**
     * Only stores the view and renderer; nothing happens until start() runs run() on the new
     * thread.
     */
    public GlThread(GlSurfaceView view, RenderCallbacks renderer) {
        super();
        this.view = view;
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        // The name includes the thread id, so several render threads can be told apart in traces.
        setName("GLThread " + getId());

        try {
            guardedRun();
        } catch (InterruptedException | GlException e) {
            // fall thru and exit normally
        } finally {
            // Runs in finally, so finished is set and all waiters are woken whether guardedRun
            // returned or threw.
            GlSurfaceView.threadManager.threadFinished(this);
        }
    }
    
    
    /**
     * Caller must hold the threadManager monitor. The context is unbound from the surface before
     * the surface is destroyed. The surface field is nulled and hasEglContext cleared, so a second
     * call does nothing.
     */
    private void destroySurface() {
        if (hasEglContext) {
            hasEglContext = false;
            EglHelper egl = eglHelper;
            if (egl.eglSurface != null && egl.eglSurface != EGL10.EGL_NO_SURFACE) {
                egl.egl.eglMakeCurrent(egl.eglDisplay, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                ((GlSurfaceView) egl.ownerView).windowSurfaceFactory.destroySurface(egl.egl,
                        egl.eglDisplay, egl.eglSurface);
                egl.eglSurface = null;
            }
        }
    }

    /**
     * Caller must hold the monitor, because ThreadManager.releaseThread calls notifyAll. It
     * finishes EGL and gives up ownership so another GlThread can acquire it.
     */
    private void releaseEglContext() {
        if (hasSurface) {
            eglHelper.finish();
            hasSurface = false;
            GlSurfaceView.threadManager.releaseThread(this);
        }
    }

    /**
     * The locals below are one-shot flags: the locked section sets them, and the unlocked GL work
     * consumes and clears each one, so no GL call runs while holding the monitor.
     */
    private void guardedRun() throws InterruptedException, GlException {
        eglHelper = new EglHelper(view);
        hasSurface = false;
        hasEglContext = false;
        Runnable event = null;
        boolean mustCreateSurface = false;
        boolean mustInitRenderer = false;
        boolean mustUploadContext = false;
        boolean wantChangeLayout = false;
        boolean notifyLayoutChanged = false;
        // Snapshot of width and height taken under the lock, so onSurfaceChanged gets a consistent
        // pair even if onWindowResize runs meanwhile.
        int viewportWidth = 0;
        int viewportHeight = 0;
        // Marks a frame drawn at a new size; after the frame it becomes notifyLayoutChanged, and
        // the next locked pass turns that into frameDone.
        boolean mustRedraw = false;
        // Set when swap fails; the next locked pass destroys the surface and releases the context.
        boolean needPause = false;
        // set after a requested release so the context is not re-created in the same pass
        boolean contextReleased = false;
        
        try {
            while (true) {
                synchronized (GlSurfaceView.threadManager) {
                    while (true) {
                        // Returning here still runs the finally block below, which tears down the
                        // surface and context.
                        if (exitRequested) {
                            return;
                        }
                        // An event leaves the lock at once with event set, skipping the rest of
                        // the pass, so pending events are drained before any frame.
                        if (hasSurface && !paused) {
                            if (!eventQueue.isEmpty()) {
                                event = (Runnable) eventQueue.remove(0);
                                break;
                            }
                        }
                        // Applies a pause change once. Resuming sets mustInitRenderer, so
                        // onSurfaceCreated runs again before the next frame. notifyAll wakes
                        // requestPause and requestResume.
                        if (paused != pauseWanted) {
                            paused = pauseWanted;
                            if (paused) {
                                if (hasSurface) {
                                    renderer.onPauseRender();
                                }
                            } else {
                                mustInitRenderer = true;
                            }
                            GlSurfaceView.threadManager.notifyAll();
                        }
                        // Another thread needs EGL: drop both surface and context; contextReleased
                        // then stops the code below from reacquiring in this same pass.
                        if (releaseRequested) {
                            destroySurface();
                            releaseEglContext();
                            releaseRequested = false;
                            contextReleased = true;
                        }
                        if (needPause) {
                            destroySurface();
                            releaseEglContext();
                            needPause = false;
                        }
                        // While paused the surface is always destroyed, and the context is
                        // released, also when the surface went first. The context is kept only
                        // when the view asks to preserve it and canPreserveContext() is false: that
                        // flag marks a renderer with limited contexts, which must give it up.
                        if ((hasEglContext || hasSurface) && paused) {
                            destroySurface();

                            if (view.preserveEglContextOnPause) {
                                if (GlSurfaceView.threadManager.canPreserveContext()) {
                                    releaseEglContext();
                                }
                            } else {
                                releaseEglContext();
                            }
                            if (GlSurfaceView.threadManager.hasNoMsmBug()) {
                                eglHelper.finish();
                            }
                        }
                        // While pauseRequested is false and not yet acknowledged: drop any window
                        // surface, set pauseAcked and wake onResume.
                        if (pauseRequested || pauseAcked) {
                        } else {
                            if (hasEglContext) {
                                destroySurface();
                            }
                            pauseAcked = true;
                            GlSurfaceView.threadManager.notifyAll();
                        }
                        // While pauseRequested is true: clear pauseAcked and wake onPause.
                        if (pauseRequested && pauseAcked) {
                            pauseAcked = false;
                            GlSurfaceView.threadManager.notifyAll();
                        }
                        // A frame at the new size was drawn in the previous pass; setting
                        // frameDone releases onWindowResize and requestResume.
                        if (notifyLayoutChanged) {
                            mustRedraw = false;
                            notifyLayoutChanged = false;
                            frameDone = true;
                            GlSurfaceView.threadManager.notifyAll();
                        }
                        if (readyToRender()) {
                            if (!hasSurface) {
                                if (contextReleased) {
                                    contextReleased = false;
                                } else {
                                    // When acquireThread returns false, hasSurface stays false and
                                    // the loop waits until a notify; the current owner has
                                    // meanwhile been asked to release.
                                    if (GlSurfaceView.threadManager.acquireThread(this)) {
                                        try {
                                            eglHelper.start();
                                        } catch (RuntimeException t) {
                                            GlSurfaceView.threadManager.releaseThread(this);
                                            throw t;
                                        }
                                        hasSurface = true;
                                        // Consumed outside the lock by onEglEvent, once per EGL
                                        // start.
                                        mustUploadContext = true;
                                        GlSurfaceView.threadManager.notifyAll();
                                    }
                                }
                            }

                            if (hasSurface) {
                                // A started EGL without a window surface triggers surface
                                // creation, a layout change and renderer setup together.
                                if (!hasEglContext) {
                                    hasEglContext = true;
                                    mustCreateSurface = true;
                                    wantChangeLayout = true;
                                    mustInitRenderer = true;
                                }
                            }
                            
                            if (hasEglContext) {
                                // A size change copies the new size and marks the frame for
                                // frameDone. Otherwise the render request is consumed, so in
                                // when-dirty mode the next pass waits until requestRender.
                                if (view.sizeChanged) {
                                    wantChangeLayout = true;
                                    viewportWidth = width;
                                    viewportHeight = height;
                                    mustRedraw = true;
                                    view.sizeChanged = false;
                                } else {
                                    renderRequested = false;
                                }
                                GlSurfaceView.threadManager.notifyAll();
                                // Leaves the locked section to do GL work with the monitor
                                // released.
                                break;
                            }
                        }
                        // Releases the monitor until some notifyAll, then rechecks every condition
                        // from the top.
                        GlSurfaceView.threadManager.wait();
                    }
                } // end of synchronized(threadManager)

                // Runs outside the lock so the event may call this class's locking methods;
                // continue skips drawing for this pass.
                if (event != null) {
					event.run();
					event = null;
                    continue;
                }

                if (mustCreateSurface) {
                	// A null GL from createSurface ends the loop; the finally block still cleans
                	// up.
                	GL10 gl = (GL10) eglHelper.createSurface(view.getHolder());
					if (gl == null) {
						 return;
					}
					// ThreadManager only queries the renderer string on its first call, whichever
					// thread makes it.
					GlSurfaceView.threadManager.checkGlInfo(gl);
					mustCreateSurface = false;
                }

                if (mustUploadContext) {
                	renderer.onEglEvent(new EglConfig(view, eglHelper));
					mustUploadContext = false;
                }
                if (wantChangeLayout) {
                	// Unbinds, then rebinds the context to the current window surface, before
                	// onSurfaceChanged reports the snapshot size.
                	EglHelper egl = eglHelper;
					egl.egl.eglMakeCurrent(egl.eglDisplay, EGL10.EGL_NO_SURFACE,
							EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					egl.egl.eglMakeCurrent(egl.eglDisplay, egl.eglSurface,
							egl.eglSurface, egl.eglContext);
					renderer.onSurfaceChanged(viewportWidth, viewportHeight);
					wantChangeLayout = false;
                }
                // In a pass where both are set, the renderer gets onSurfaceChanged before
                // onSurfaceCreated.
                if (mustInitRenderer) {
                	renderer.onSurfaceCreated();
					mustInitRenderer = false;
                }

                // Reached on every pass that did not run an event; a false swap result sets
                // needPause for the next pass.
                renderer.onDrawFrame();
                if (!eglHelper.swap()) {
                	needPause = true;
                }
                if (mustRedraw) {
                	notifyLayoutChanged = true;
                }
            }

        } catch (Exception e) {
			e.printStackTrace();
		} finally {
            // The release steps run under the monitor because they call notifyAll on it.
            renderer.onSurfaceDestroyed();
            synchronized (GlSurfaceView.threadManager) {
                destroySurface();
                releaseEglContext();
            }
        }
    }

    /**
     * Needs positive width and height, plus a pending render request or continuous mode, along
     * with the pause flags shown.
     */
    private boolean readyToRender() {
        return !paused && pauseRequested && width > 0 && height > 0
                && (renderRequested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public final int getRenderMode() {
        synchronized (GlSurfaceView.threadManager) {
            return renderMode;
        }
    }

    /**
     * Rejects any mode outside the range from RENDERMODE_WHEN_DIRTY to RENDERMODE_CONTINUOUSLY,
     * before taking the lock.
     */
    public final void setRenderMode(int renderMode) {
        if (!((GLSurfaceView.RENDERMODE_WHEN_DIRTY <= renderMode) && (renderMode <= GLSurfaceView.RENDERMODE_CONTINUOUSLY))) {
            throw new IllegalArgumentException("renderMode");
        }
        synchronized (GlSurfaceView.threadManager) {
            this.renderMode = renderMode;
            GlSurfaceView.threadManager.notifyAll();
        }
    }

    /**
     * Records the size, flags view.sizeChanged and requests a frame. It then blocks until
     * frameDone is set, or until this thread finishes or pauses, or until view.renderThread is no
     * longer ready with surface and context.
     */
    public final void onWindowResize(int w, int h) {
        synchronized (GlSurfaceView.threadManager) {
            width = w;
            height = h;
            view.sizeChanged = true;
            renderRequested = true;
            frameDone = false;

            GlSurfaceView.threadManager.notifyAll();

            while (!finished && !paused && !frameDone &&
            		view.renderThread != null &&
            		view.renderThread.hasSurface &&
            		view.renderThread.hasEglContext &&
            		view.renderThread.readyToRender()) {
                try {
                    GlSurfaceView.threadManager.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * The runnable runs later on this thread, once a surface exists and the thread is not paused.
     */
    public final void queueEvent(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("r must not be null");
        }
        synchronized (GlSurfaceView.threadManager) {
            eventQueue.add(r);
            GlSurfaceView.threadManager.notifyAll();
        }
    }

    /**
     * Wakes the loop so a frame is drawn in when-dirty mode.
     */
    public final void requestRender() {
        synchronized (GlSurfaceView.threadManager) {
            renderRequested = true;
            GlSurfaceView.threadManager.notifyAll();
        }
    }

    /**
     * Sets pauseRequested and waits until the render thread has cleared
     * pauseAcked or has finished.
     */
    public final void onPause() {
        synchronized (GlSurfaceView.threadManager) {
            pauseRequested = true;
            GlSurfaceView.threadManager.notifyAll();
            while ((pauseAcked) && (!finished)) {
                try {
                	GlSurfaceView.threadManager.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Clears pauseRequested and waits until the render thread has set
     * pauseAcked or has finished.
     */
    public final void onResume() {
        synchronized (GlSurfaceView.threadManager) {
            pauseRequested = false;
            GlSurfaceView.threadManager.notifyAll();
            while ((!pauseAcked) && (!finished)) {
                try {
                	GlSurfaceView.threadManager.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Does not return until the thread has paused or finished.
     */
    public final void requestPause() {
        synchronized (GlSurfaceView.threadManager) {
            pauseWanted = true;
            GlSurfaceView.threadManager.notifyAll();
            while ((!finished) && (!paused)) {
                try {
                	GlSurfaceView.threadManager.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Does not return until the thread is no longer paused, has finished
     * a frame, or has finished.
     */
    public final void requestResume() {
        synchronized (GlSurfaceView.threadManager) {
            pauseWanted = false;
            renderRequested = true;
            frameDone = false;
            GlSurfaceView.threadManager.notifyAll();
            while (!finished && paused && (!frameDone)) {
                try {
                	GlSurfaceView.threadManager.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public final boolean hasSurfaceReady() {
        synchronized (GlSurfaceView.threadManager) {
            return hasSurface && !paused;
        }
    }
    
    /**
     * Must not be called on the render thread itself: finished is set only after guardedRun
     * returns, so the wait would never end.
     */
    public final void requestExitAndWait() {
        synchronized (GlSurfaceView.threadManager) {
            exitRequested = true;
            GlSurfaceView.threadManager.notifyAll();
            while (!finished) {
                try {
                	GlSurfaceView.threadManager.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
    
    /**
     * Takes no lock, so the caller must already hold the threadManager monitor for notifyAll, as
     * acquireThread's caller in guardedRun does.
     */
    public final void requestReleaseSurface() {
        releaseRequested = true;
        GlSurfaceView.threadManager.notifyAll();
    }
}

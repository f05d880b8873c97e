/*
 * Callbacks that GlThread calls on its render thread for EGL setup, size changes, pausing, each
 * frame and teardown.
 */
package org.lorratec.impile;

public interface RenderCallbacks {
    public abstract void onSurfaceCreated();
    public abstract void onSurfaceChanged(int width, int height);
    public abstract void onEglEvent(EglConfig config);
    public abstract void onPauseRender();
    public abstract void onDrawFrame();
    public abstract void onSurfaceDestroyed();
}

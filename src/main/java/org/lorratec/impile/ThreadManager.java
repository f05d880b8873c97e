/*
 * Tracks which GlThread owns EGL and caches GPU facts that decide whether a context is shared or
 * kept. The GLES version is read once, and the renderer string refines the flags on the first
 * checkGlInfo call. GlThread calls the unsynchronized acquireThread and releaseThread while
 * holding this object's monitor.
 */
package org.lorratec.impile;

import android.app.ActivityManager;
import android.content.Context;

import javax.microedition.khronos.opengles.GL10;

final class ThreadManager {
	private boolean rendererQueried;
	/**
	 * True when reqGlEsVersion is 0x20000 or higher, or when the renderer string does not start
	 * with the MSM7500 prefix. While it is true, acquireThread lets a second thread in without
	 * evicting the owner.
	 */
	private boolean msmWorkaround;
	private boolean preserveContext;
	private boolean initialized;
	private int glesVersion;
	private GlThread ownerThread;

	ThreadManager() {}

	/**
	 * Runs once only. glesVersion is the device's GLES version, and stays 0 when featureLevel is
	 * below 4 or the device configuration cannot be read.
	 */
	private void checkGlesVersion() {
		if (!initialized) {
			if (GlSurfaceView.featureLevel >= 4) {
				try {
					glesVersion = ((ActivityManager) ImPile.getAppContext().getSystemService(Context.ACTIVITY_SERVICE))
							.getDeviceConfigurationInfo().reqGlEsVersion;
				} catch (Exception e) {
					glesVersion = 0;
				}
				// 0x20000 encodes GLES 2.0 as major << 16 | minor.
				if (glesVersion >= 0x20000) {
					msmWorkaround = true;
				}
			} else {
				glesVersion = 0;
			}
			initialized = true;
		}
	}

	public final synchronized void checkGlInfo(GL10 gl) {
		if (!rendererQueried) {
			checkGlesVersion();
			String renderer = gl.glGetString(GL10.GL_RENDERER);
			if (glesVersion < 0x20000) {
				msmWorkaround = !renderer.startsWith("Q3Dimension MSM7500 ");
				notifyAll();
			}
			// Contexts may be preserved when msmWorkaround is off, or when the renderer name
			// starts with "Adreno".
			preserveContext = !msmWorkaround || renderer.startsWith("Adreno");
			rendererQueried = true;
		}
	}

	public final synchronized void threadFinished(GlThread thread) {
		thread.finished = true;
		if (ownerThread == thread) {
			ownerThread = null;
		}
		notifyAll();
	}

	public final synchronized boolean canPreserveContext() {
		return preserveContext;
	}

	public final synchronized boolean hasNoMsmBug() {
		checkGlesVersion();
		return !msmWorkaround;
	}

	/**
	 * The caller must hold this object's monitor, as notifyAll requires. The result is true when
	 * the thread takes or keeps ownership, or when msmWorkaround lets it share. Otherwise the
	 * current owner is asked to release and the result is false.
	 */
	public final boolean acquireThread(GlThread thread) {
		boolean result = true;

		if (ownerThread != thread && ownerThread != null) {
			checkGlesVersion();
			if (!msmWorkaround) {
				if (ownerThread != null) {
					ownerThread.requestReleaseSurface();
				}
				result = false;
			}
		} else {
			ownerThread = thread;
			notifyAll();
		}

		return result;
	}

	public final void releaseThread(GlThread thread) {
		if (ownerThread == thread) {
			ownerThread = null;
		}
		notifyAll();
	}
}

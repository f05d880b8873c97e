/*
 * Queued by showRing; shows the renderer's album bar, then its glass dot.
 */
package org.lorratec.impile;

final class RingShowTask implements Runnable {

	RingShowTask(GlassButtonRing selector) {
	}

	public final void run() {
		PileRenderer.showAlbumBar();
		PileRenderer.showGlassDot();
	}
}

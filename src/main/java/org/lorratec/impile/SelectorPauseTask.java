package org.lorratec.impile;

/**
 * Queued by onSingleTap, and runs the renderer's tap-end handler.
 */
final class SelectorPauseTask implements Runnable {

	SelectorPauseTask(GlassButtonRing selector) {
	}

	public final void run() {
		PileRenderer.onSingleTap();
	}

}

package org.lorratec.impile;

/**
 * Queued by onLongPress outside multitouch, and calls the renderer's long-press handler.
 */
final class SelectorResetTask implements Runnable {

	SelectorResetTask(GlassButtonRing selector) {
	}

	public final void run() {
		PileRenderer.onLongPress();
	}

}

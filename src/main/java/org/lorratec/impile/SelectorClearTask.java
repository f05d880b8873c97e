/*
 * Queued when a pinch ends, so the renderer's endTransform runs.
 */
package org.lorratec.impile;

final class SelectorClearTask implements Runnable {

	SelectorClearTask(GlassButtonRing selector) {
	}

	public final void run() {
		PileRenderer.endTransform();
	}

}

package org.lorratec.impile;

final class ControllerStopTask implements Runnable {

	ControllerStopTask(GlassButtonRing selector) {
	}

	/**
	 * Hides the bar. GlassButtonRing holds this task as hideAlbumBarTask.
	 */
	public final void run() {
		PileRenderer.hideAlbumBar();
	}
}

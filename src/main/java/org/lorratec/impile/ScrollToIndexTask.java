package org.lorratec.impile;

final class ScrollToIndexTask implements Runnable {

	private int index;

	ScrollToIndexTask(GlassButtonRing selector, int idx) {
		index = idx;
	}

	/**
	 * Shows all items first, then moves to the index and requests more.
	 */
	public final void run() {
		PileRenderer.currentDesk.openAll();
		PileRenderer.currentDesk.setPosX(index);
		PileRenderer.currentDesk.requestMore();
	}

}

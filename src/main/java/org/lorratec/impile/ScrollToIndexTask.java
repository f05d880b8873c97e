package org.lorratec.impile;

final class ScrollToIndexTask implements Runnable {

	private int posX;

	ScrollToIndexTask(GlassButtonRing selector, int x) {
		posX = x;
	}

	/**
	 * Opens the recycle bin on the current desk, sets the x its photos fly in from and requests
	 * them.
	 */
	public final void run() {
		PileRenderer.currentDesk.openBin();
		PileRenderer.currentDesk.setPosX(posX);
		PileRenderer.currentDesk.requestMore();
	}

}

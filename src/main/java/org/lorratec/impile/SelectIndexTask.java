/*
 * Carries one ring sector index, or -1 for none, to the renderer's setSelectedSector.
 */
package org.lorratec.impile;

final class SelectIndexTask implements Runnable {

	private int index;

	SelectIndexTask(GlassButtonRing selector, int idx) {
		index = idx;
	}

	public final void run() {
		PileRenderer.setSelectedSector(index);
	}
}

/*
 * Queued by GlassButtonRing.openFolder. When run, it opens the bucket on the renderer's current
 * desk, then sets its x position, then requests more items, in that order.
 */
package org.lorratec.impile;

final class OpenFolderTask implements Runnable {
	
	private SortablePhoto folder;
	private int position;
	private boolean model;

	OpenFolderTask(GlassButtonRing selector, SortablePhoto f, boolean m, int idx) {
		folder = f;
		model = m;
		position = idx;
	}

	public final void run() {
		PileRenderer.currentDesk.openBucket(folder, model);
		PileRenderer.currentDesk.setPosX(position);
		PileRenderer.currentDesk.requestMore();
	}
}

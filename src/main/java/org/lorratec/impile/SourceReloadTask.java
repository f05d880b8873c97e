/*
 * For each of the first three desks whose current path equals the stored path, marks it dirty,
 * then requests more items.
 */
package org.lorratec.impile;

final class SourceReloadTask implements Runnable {

	private String path;

	SourceReloadTask(GlassButtonRing selector, String p) {
		path = p;
	}

	public final void run() {
		for (int i = 0; i < 3; i++) {
			Desktop m = Desktop.desks[i];
			if (path.equals(m.getCurrentPath())) {
				m.markDirty();
				m.requestMore();
			}
		}
	}
}

/*
 * Calls openHome on each of the first three desks whose current path equals the stored path. The
 * path must not be null.
 */
package org.lorratec.impile;

final class SourceRefreshTask implements Runnable {

	private String path;

	SourceRefreshTask(GlassButtonRing selector, String p) {
		path = p;
	}

	public final void run() {
		for (int i = 0; i < 3; i++) {
			Desktop m = Desktop.desks[i];
			if (path.equals(m.getCurrentPath())) {
				m.openHome();
			}
		}
	}
}

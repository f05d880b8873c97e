/*
 * Queued by hideMenu; calls openHome on the renderer's current desk.
 */
package org.lorratec.impile;

final class MenuHideTask implements Runnable {

	MenuHideTask(GlassButtonRing selector) {
	}

	public final void run() {
		PileRenderer.currentDesk.openHome();
	}
}

/*
 * Queued by GlassButtonRing.resetSources; calls Desktop.flushTransfers when run.
 */
package org.lorratec.impile;

final class SourcesResetTask implements Runnable {

	SourcesResetTask(GlassButtonRing selector) {
	}

	public final void run() {
		Desktop.flushTransfers();
	}
}

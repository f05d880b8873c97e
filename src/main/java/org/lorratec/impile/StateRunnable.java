/*
 * Saves desktop state and then prefs, and only after both marks the stored lister as loaded.
 */
package org.lorratec.impile;

final class StateRunnable implements Runnable {
    private StorageVolumeLister state;

    StateRunnable(GlassButtonRing ring, StorageVolumeLister state) {
        this.state = state;
    }

    public final void run() {
        Desktop.saveState();
        Desktop.savePrefs();
        state.loaded = true;
    }
}

/*
 * Toggles the albums panel if it is open and stores in zoomSteps what to restore: 1 if it was
 * open, 2 if it was closed.
 */
package org.lorratec.impile;

final class UpdateStateRunnable implements Runnable {

    private TiledPhoto photoTask;

    UpdateStateRunnable(TiledPhoto photoTask) {
        this.photoTask = photoTask;
    }

    @Override
    public final void run() {
        MainActivity activity = ImPile.getMainActivity();
        final boolean wasOpen = activity == null ||
                activity.isAlbumsReady();
        // With no activity nothing is toggled, yet zoomSteps still records 1.
        if (wasOpen && activity != null)
            activity.runToggle();
        photoTask.zoomSteps = wasOpen ? 1 : 2;
    }
}

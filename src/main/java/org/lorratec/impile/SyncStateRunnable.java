/*
 * Brings the albums panel in line with the photo's zoomSteps: 0 means nothing to restore, 1 wants
 * the albums open and any other value wants them closed; runToggle runs only when the state
 * differs.
 */
package org.lorratec.impile;

final class SyncStateRunnable implements Runnable {

    private TiledPhoto photoTask;

    SyncStateRunnable(TiledPhoto photoTask) {
        this.photoTask = photoTask;
    }

    @Override
    public final void run() {
        if (photoTask.zoomSteps != 0) {
            MainActivity activity = ImPile.getMainActivity();
            if (activity != null) {
                boolean desire = photoTask.zoomSteps == 1;
                if (activity.isAlbumsReady() != desire)
                    activity.runToggle();
            }
        }
    }
}

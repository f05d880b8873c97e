/*
 * Takes a snapshot descriptor of the tiled photo on the running thread, then posts a
 * ShowPhotoRunnable carrying it to the main thread.
 */
package org.lorratec.impile;

final class PreparePhotoRunnable implements Runnable {

    private TiledPhoto photoTask;

    PreparePhotoRunnable(TiledPhoto photoTask) {
        this.photoTask = photoTask;
    }

    @Override
    public final void run() {
        final PhotoDescriptor pd = photoTask.getSnapshotDescriptor();
        ImPile.runOnMainThread(new
                ShowPhotoRunnable(this, pd));
    }
}

/*
 * When run, marks the given tiled photo as failed, whatever thread it is posted to.
 */
package org.lorratec.impile;

final class FinishRunnable implements Runnable {

    private TiledPhoto photoTask;
    FinishRunnable(TiledPhoto photoTask) {
        this.photoTask = photoTask;
    }

    @Override
    public final void run() {
        photoTask.markFailed();
    }
}

/*
 * Worker loop that takes tiled photos from the shared pending queue, waiting on the queue's
 * monitor while it is empty, and loads their tiles.
 */
package org.lorratec.impile;

final class QueueWorkerRunnable implements Runnable {
    @Override
    public final void run() {
        for (; ; ) {
            TiledPhoto task;
            synchronized (TiledPhoto.pendingQueue) {
                // An interrupt during the wait ends the worker. A null poll after a wakeup is
                // skipped.
                if (TiledPhoto.pendingQueue.isEmpty()) try {
                    TiledPhoto.pendingQueue.wait();
                } catch (InterruptedException e) {
                    break;
                }
                task = TiledPhoto.pendingQueue.pollFirst();
            }
            // A task taken while no refresh is requested is dropped; any exception while loading
            // marks it failed.
            if (ImPile.isRefreshRequested() && task != null) try {
                TiledPhoto.loadTiles(task);
            } catch (Exception e) {
                task.markFailed();
            }
        }
    }
}

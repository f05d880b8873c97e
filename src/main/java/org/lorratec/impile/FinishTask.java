/*
 * Runnable that marks the held TiledPhoto as failed when run.
 */
package org.lorratec.impile;

final class FinishTask implements Runnable {
    private TiledPhoto target;

    FinishTask(Desktop desktop, TiledPhoto photo) {
        target = photo;
    }

    @Override
    public void run() {
        target.markFailed();
    }
}

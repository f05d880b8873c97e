/*
 * Media store change callback: appends Desktop.idleTask and wakes the waiting MediaWorker.
 */
package org.lorratec.impile;

final class ScanCallbackListener implements CursorListener {
    ScanCallbackListener(MediaWorker worker) {
        // nop
    }

    @Override
    public void onChanged() {
        // notifyAll needs the queue's monitor, which is also the lock MediaWorker waits on.
        synchronized (Desktop.taskQueue) {
            Desktop.taskQueue.addLast(Desktop.idleTask);
            Desktop.taskQueue.notifyAll();
        }
    }
}

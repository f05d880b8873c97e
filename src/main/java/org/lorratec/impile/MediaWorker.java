/*
 * Consumer loop for the shared Desktop.taskQueue; the queue is also the lock and the wait/notify
 * monitor that producers use. While ImPile.isRefreshRequested is true, it waits on an empty queue
 * and then takes the first entry. The entry's class picks the action: process a Desktop, run a
 * FileTask, handle a WorkItem code, or start a background media scan for a ScanRequest. Work is
 * done after the lock is released, so producers can keep adding entries while a task runs.
 */
package org.lorratec.impile;

import android.provider.MediaStore;

import java.io.File;

/**
 * A worker processing queued desk, file and media store tasks
 */
final class MediaWorker implements Runnable {

    @Override
    public void run() {
        // The only way out of this loop is an interrupt during wait.
        while(true) {
            Object o;
            synchronized (Desktop.taskQueue) {
                // if app refreshed
                if (ImPile.isRefreshRequested()) {
                    // if no pending task
                    if (Desktop.taskQueue.isEmpty()) {
                        // wait releases the lock until a producer such as ScanCallbackListener
                        // calls notifyAll; pollFirst may still return null after waking, and a
                        // null entry is skipped below.
                        try {
                            // Thread will pause here till wake up
                            Desktop.taskQueue.wait();
                        } catch (InterruptedException e) {
                            // An interrupt while waiting ends the worker.
                            break;
                        }
                    }
                    // take the next task from the queue
                    o = Desktop.taskQueue.pollFirst();
                } else {
                    // When no refresh is requested, nothing is taken on this pass.
                    o = null;
                }
            }

            // execute the proper function
            if (o != null) {
                // The content resolver is fetched once and kept in a static field shared with the
                // Desktop tasks.
                if (Desktop.resolver == null) {
                    Desktop.resolver = ImPile.getAppContext().getContentResolver();
                }

                if (o instanceof Desktop) {
                    // handle an active desk
                    Desktop.processDesk((Desktop) o);
                } else if(o instanceof FileTask) {
                    // special photo operations
                    Desktop.runFileTask((FileTask) o);
                } else if (o instanceof WorkItem) {
                    // The type codes are 1 and 2 to start and stop the watcher, 3 for the short
                    // album list and 4 for the full one.
                    switch (((WorkItem) o).type) {
                    case 1:
                        // start watching the media store
                        if (Desktop.mediaWatcher == null) {
                            // Only one watcher is created; on a change, its ScanCallbackListener
                            // queues Desktop.idleTask back into this loop.
                            Desktop.mediaWatcher = CursorWatcher.watch(
                                Desktop.resolver,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                700L,
                                new ScanCallbackListener(this)
                            );
                        }
                        break;
                    case 2:
                        // stop watching the media store
                        if (Desktop.mediaWatcher != null) {
                            Desktop.mediaWatcher.stop();
                            // Clearing the field lets a later type-1 item start a new watcher.
                            Desktop.mediaWatcher = null;
                        }
                        break;
                    case 3:
                        // refresh the album list
                        MainActivity main = ImPile.getMainActivity();
                        if (main != null) {
                            // false requests the short list; case 4 passes true for the full list
                            // and also scrolls to the current desk.
                            main.postListUpdate(Desktop.getItemsFor(false), false);
                        }
                        break;
                    case 4:
                        // refresh the full album list
                        MainActivity activity = ImPile.getMainActivity();
                        if (activity != null) {
                            activity.postListUpdate(Desktop.getItemsFor(true), true);
                            // select the current desk's path
                            Desktop now = PileRenderer.currentDesk;
                            // Scrolling is skipped when no desk is current.
                            if (now != null) {
                                activity.scrollToItem(now.getCurrentPath());
                            }
                        }
                        break;
                    // Unknown codes are ignored.
                    default:
                        break;
                    }
                } else if (o instanceof ScanRequest) {
                    // full scan of a directory requested
                    ScanRequest req = (ScanRequest) o;
                    File dir = new File(req.path);
                    // The scan runs on its own lowest-priority daemon thread, so a large directory
                    // does not hold up the queue.
                    Thread t = new Thread(new MediaScanTask(this, dir), "scanThread");
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.setDaemon(true);
                    t.start();
                }
            }
        }
    }
}

/*
 * Runs on the main thread for recycle result code 3 and reopens the delete confirmation for the
 * task's photo in recycle-failed mode, if a main activity exists.
 */
package org.lorratec.impile;

final class ShowRecycleErrorRunnable implements Runnable {
    private RecycleTask task;

    ShowRecycleErrorRunnable(RecycleTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The activity may be gone by the time this runs, so a null result skips the dialog.
        MainActivity main = ImPile.getMainActivity();
        if (main != null) {
            main.confirmDelete(task.photo, true);
        }
    }
}

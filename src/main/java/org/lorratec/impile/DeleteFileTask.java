/*
 * Reports the result of deleting one file and walks a queue of further deletions. On success the
 * next queued photo goes into the confirmation dialog, one at a time, and a toast appears once the
 * queue is empty. On failure a message names the file, and that photo plus all still-queued photos
 * are put back on the current desktop.
 */
package org.lorratec.impile;

import java.io.File;

final class DeleteFileTask extends OperationResult {

    private MainActivity activity;
    private File file;
    private PhotoDescriptor photo;
    DeleteFileTask(MainActivity activity, File target, PhotoDescriptor photo) {
        this.activity = activity;
        this.file = target;
        this.photo = photo;
    }

    @Override
    public final void run() {
        if (isSuccess()) {
            if (activity.deleteQueue.isEmpty()) {
                ImPile.showToastRes(R.string.success_str,
                        1);
                return;
            }
            PhotoDescriptor pd = activity.deleteQueue
                    .pollFirst();
            activity.deleteDialog.setPhotoInfo(pd,false);
            activity.deleteDialog.show(activity.getFragmentManager(),
                    "mDeleteConfirmFragment");
        } else {
            // Code 1 gets the read-only message; every other failure code gets the generic error.
            switch (getCode()) {
                case 1:
                    ImPile.showMessage(ImPile.getAppResources()
                            .getString(R.string.file_read_only_str,file.getName()),
                            3);
                    break;
                default:
                    ImPile.showMessage(ImPile.getAppResources()
                            .getString(R.string.file_del_error_str,file.getName()),
                            4);
                    break;
            }
            Desktop desk = PileRenderer.currentDesk;
            if (desk != null) desk.addNewPhoto(photo);
            // The queue is cleared even when no desktop is current; its photos are then not
            // re-added.
            if (!activity.deleteQueue.isEmpty()) {
                if (desk != null)
                    for (PhotoDescriptor pd : activity.deleteQueue)
                        desk.addNewPhoto(pd);
                activity.deleteQueue.clear();
            }
        }
    }
}

/*
 * Applies the result of moving a photo to the recycle bin.
 */
package org.lorratec.impile;

final class RecycleResultTask extends OperationResult {

    private TiledPhoto photoTask;
    private Desktop bin;

    RecycleResultTask(TiledPhoto photoTask, Desktop bin) {
        this.photoTask = photoTask;
        this.bin = bin;
    }

    @Override
    public final void run() {
        // Code 0 refreshes the bin, removes the photo by path from the left and right desktops,
        // and toasts only if recycle notices are on. Code 1 restores the photo with a read-only
        // message. Code 3 opens a delete confirmation on the main thread instead. Other codes
        // restore the photo silently.
        switch (getCode()) {
            case 0:
                bin.markDirty();
                bin.requestMore();
                bin.getLeft().removePhotoByPath(photoTask.filePath);
                bin.getRight().removePhotoByPath(photoTask.filePath);
                // Show results
                if (ImPile.isNotifyRecycle())
                    ImPile.showToastRes(R.string.file_recycle_success,
                            1);
                break;
            case 1:
                bin.addNewPhoto(photoTask.getSnapshotDescriptor());
                ImPile.showMessage(ImPile.getAppResources()
                                .getString(R.string.file_recycle_read_only_str,
                                        photoTask.fileName),
                        3);
                break;
            case 3:
                PhotoDescriptor pd = photoTask.getSnapshotDescriptor();
                ImPile.runOnMainThread(new
                        OpenPhotoRunnable(this, pd));
                break;
            default:
                bin.addNewPhoto(photoTask.getSnapshotDescriptor());
                break;
        }
    }
}

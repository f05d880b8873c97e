/*
 * Applies a bin deletion's outcome to the bin desktop and tells the user by message.
 */
package org.lorratec.impile;

final class DeleteResultTask extends OperationResult {

    private TiledPhoto photoTask;
    private Desktop bin;

    DeleteResultTask(TiledPhoto task, Desktop bin) {
        this.photoTask = task;
        this.bin = bin;
    }

    @Override
    public final void run() {
        // Code 0 is success: the bin is marked dirty and asked for more items. Code 1 and any
        // other code put the photo's snapshot back into the bin and differ only in the message
        // text and its level.
        switch (getCode()) {
            case 0:
                bin.markDirty();
                bin.requestMore();
                ImPile.showMessage(ImPile.getAppResources()
                                .getString(R.string.file_del_success_str,
                                        photoTask.fileName),
                        2);
                break;
            case 1:
                bin.addNewPhoto(photoTask.getSnapshotDescriptor());
                ImPile.showMessage(ImPile.getAppResources()
                                .getString(R.string.file_read_only_str,
                                        photoTask.fileName),
                        3);
                break;
            default:
                bin.addNewPhoto(photoTask.getSnapshotDescriptor());
                ImPile.showMessage(ImPile.getAppResources()
                                .getString(R.string.file_del_error_str,
                                        photoTask.fileName),
                        4);
                break;
        }
    }
}

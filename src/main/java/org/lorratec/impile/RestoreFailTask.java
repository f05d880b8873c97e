/*
 * Applies the result of a restore attempt that has only the owner desk. On success the owner is
 * marked dirty and asked for more, with an optional toast. On failure the photo is put back on the
 * owner; code 2 shows the read-only toast, and any other code shows an error message naming the
 * file.
 */
package org.lorratec.impile;

final class RestoreFailTask extends OperationResult {
    private Desktop owner;
    private PhotoDescriptor photo;
    private TiledPhoto callback;

    RestoreFailTask(Desktop owner, PhotoDescriptor photo, TiledPhoto callback) {
        this.owner = owner;
        this.photo = photo;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (isSuccess()) {
            owner.markDirty();
            owner.requestMore();
            if (ImPile.isNotifyRestore()) {
                ImPile.showToastRes(R.string.file_restore_success, 1);
            }
        } else {
            // try to put the photo again
            owner.putBackPhoto(photo);
            switch (getCode()) {
            case 2:
                ImPile.showToastRes(R.string.dest_dir_read_only_str, 3);
                break;
            default:
                final String msg = ImPile.getAppResources().getString
                    (R.string.file_restore_error_str, callback.getFileName());
                ImPile.showMessage(msg, 4);
                break;
            }
        }
    }
}

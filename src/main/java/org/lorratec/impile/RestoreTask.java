/*
 * Applies the result of restoring a photo from the owner desk to the target desk. On success both
 * desks are marked dirty, the target is asked for more and the owner refreshed; the photo, renamed
 * to the result message when one is given, goes onto the owner if it has a path. On failure the
 * target desk is shown and newPhoto goes back onto it. Code 2 then shows the read-only toast, and
 * other codes show an error naming the file.
 */
package org.lorratec.impile;

final class RestoreTask extends OperationResult {
    private Desktop owner;
    private Desktop target;
    private PhotoDescriptor photo;
    private PhotoDescriptor newPhoto;
    private TiledPhoto callback;

    RestoreTask(Desktop owner, Desktop target, PhotoDescriptor photo, PhotoDescriptor newPhoto,
                TiledPhoto callback) {
        this.owner = owner;
        this.target = target;
        this.photo = photo;
        this.newPhoto = newPhoto;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean ok = isSuccess();
        if (ok) {
            target.markDirty();
            target.requestMore();
            owner.markDirty();
            Desktop.refreshState(owner);
            if (getMessage() != null) {
                photo.setName(getMessage());
            }
            // A photo with no path is not placed on the owner desk.
            if (photo.getPath() != null) {
                owner.putBackPhoto(photo);
            }
            if (ImPile.isNotifyRestore()) {
                ImPile.showToastRes(R.string.file_restore_success, 1);
            }
        } else {
            PileRenderer.showDesk(target);
            // put photo back on correct slot
            target.putBackPhoto(newPhoto);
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

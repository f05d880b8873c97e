/*
 * Applies the outcome of copying a photo between desks, reading the code and message stored on
 * this OperationResult. The original photo always goes back onto the target desk first. On success
 * the owner desk is refreshed and receives the copy, renamed to the result message when one is
 * given. On failure the target desk is shown and an error chosen by getCode is reported.
 */
package org.lorratec.impile;

final class CopyTask extends OperationResult {
    private Desktop owner;
    private Desktop target;
    private PhotoDescriptor photo;
    private PhotoDescriptor newPhoto;
    private TiledPhoto callback;

    CopyTask(Desktop owner, Desktop target, PhotoDescriptor photo, PhotoDescriptor newPhoto,
                TiledPhoto callback) {
        this.owner = owner;
        this.target = target;
        this.photo = photo;
        this.newPhoto = newPhoto;
        this.callback = callback;
    }

    @Override
    public void run() {
        // put photo back on correct slot
        target.putBackPhoto(photo);
        if (isSuccess()) {
            owner.markDirty();
            Desktop.refreshState(owner);
            if (getMessage() != null) {
                newPhoto.setName(getMessage());
            }
            // A copy with no path is not placed on the owner desk.
            if (newPhoto.getPath() != null) {
                owner.putBackPhoto(newPhoto);
            }
            if (ImPile.isNotifyCopyMove()) {
                ImPile.showToastRes(R.string.file_copy_success, 1);
            }
        } else {
            PileRenderer.showDesk(target);
            // Code 2 gets the read-only destination toast; every other failure code gets a message
            // naming the file from the callback.
            switch (getCode()) {
            case 2:
                ImPile.showToastRes(R.string.dest_dir_read_only_str, 3);
                break;
            default:
                final String msg = ImPile.getAppResources().getString
                    (R.string.file_copy_error_str, callback.getFileName());
                ImPile.showMessage(msg, 4);
                break;
            }
        }
    }
}

/*
 * Applies the result of moving a photo between desks, branching on getCode. With code 0, both
 * desks are marked dirty, the target is asked for more and the owner is refreshed; the moved
 * photo, renamed to the result message when one is given, is placed on the owner if it has a path.
 * Code 4 does the same for the owner, also puts newPhoto back on the target and shows the
 * copy-instead-of-move message. Code 2 and any other code show the target desk, put newPhoto back
 * and report an error.
 */
package org.lorratec.impile;

final class MoveTask extends OperationResult {

    private Desktop owner;
    private Desktop target;
    private PhotoDescriptor photo;
    private PhotoDescriptor newPhoto;
    private TiledPhoto callback;

    MoveTask(Desktop owner, Desktop target, PhotoDescriptor photo, PhotoDescriptor newPhoto,
             TiledPhoto callback) {
        this.owner = owner;
        this.target = target;
        this.photo = photo;
        this.newPhoto = newPhoto;
        this.callback = callback;
    }

    @Override
    public void run() {
        final String msg;
        final String path;
        switch (getCode()) {
        case 0:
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
            if (ImPile.isNotifyCopyMove()) {
                ImPile.showToastRes(R.string.file_move_success, 1);
            }
            break;
        case 2:
            PileRenderer.showDesk(target);
            target.putBackPhoto(newPhoto);
            ImPile.showToastRes(R.string.dest_dir_read_only_str, 3);
            break;
        // Here both desks end up holding a photo: newPhoto on the target and photo on the owner.
        case 4:
            // should warn user about it
            target.putBackPhoto(newPhoto);
            owner.markDirty();
            Desktop.refreshState(owner);
            if (getMessage() != null) {
                photo.setName(getMessage());
            }
            if (photo.getPath() != null) {
                owner.putBackPhoto(photo);
            }
            path = callback.getFileName();
            msg = ImPile.getAppResources().getString(R.string.file_copy_instead_of_move_str, path);
            ImPile.showMessage(msg, 3);
            break;
        // Any code other than 0, 2 or 4 lands here and names the file in the error message.
        default:
            PileRenderer.showDesk(target);
            target.putBackPhoto(newPhoto);
            path = callback.getFileName();
            msg = ImPile.getAppResources().getString(R.string.file_move_error_str, path);
            ImPile.showMessage(msg, 4);
            break;
        }
    }
}

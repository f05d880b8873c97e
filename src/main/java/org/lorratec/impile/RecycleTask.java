/*
 * Applies the result of recycling a photo from the owner desk into the target desk, branching on
 * getCode. Code 0 marks both desks dirty and refreshes the owner. The source photo, renamed to the
 * message when one is given, goes back onto the owner, and the entry at path newName is removed
 * from a neighbouring desk. Code 1 restores the photo on the target and shows a read-only message.
 * Code 3 hands off to the main thread to ask again through the delete dialog. Any other code just
 * restores the photo on the target.
 */
package org.lorratec.impile;

final class RecycleTask extends OperationResult {
    private Desktop owner;
    private Desktop target;
    private PhotoDescriptor sourcePhoto;
    private String newName;

    /**
     * Package-visible so ShowRecycleErrorRunnable can pass it to the delete confirmation.
     */
    final PhotoDescriptor photo;
    private TiledPhoto callback;

    RecycleTask(Desktop owner, Desktop target, PhotoDescriptor sourcePhoto, String newName,
                PhotoDescriptor photo, TiledPhoto callback) {
        this.owner = owner;
        this.target = target;
        this.sourcePhoto = sourcePhoto;
        this.newName = newName;

        this.photo = photo;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (getCode()) {
        case 0:
            target.markDirty();
            target.requestMore();
            owner.markDirty();
            Desktop.refreshState(owner);
            if (getMessage() != null) {
                sourcePhoto.setName(getMessage());
            }
            if (sourcePhoto.getPath() != null) {
                owner.putBackPhoto(sourcePhoto);
            }
            Desktop left = owner.getLeft();
            Desktop right = owner.getRight();
            // The entry is removed from the owner's left desk unless the target is that desk, in
            // which case it is removed from the right one; a target that is neither side also
            // leads to the left desk.
            if (target != left) {
                left.removePhotoByPath(newName);
            } else {
                // means target is the left desk.
                right.removePhotoByPath(newName);
            }
            if (ImPile.isNotifyRecycle()) {
                ImPile.showToastRes(R.string.file_recycle_success, 1);
            }
            break;
        case 1:
            PileRenderer.showDesk(target);
            // put this photo back on target
            target.putBackPhoto(photo);
            final String msg = ImPile.getAppResources().getString
                (R.string.file_recycle_read_only_str, callback.getFileName());
            ImPile.showMessage(msg, 3);
            break;
        // The photo is not put back here; ShowRecycleErrorRunnable reopens the delete dialog with
        // recycleFailed set instead.
        case 3:
            PileRenderer.showDesk(target);
            // let the main activity update the photo
            ImPile.runOnMainThread(new ShowRecycleErrorRunnable(this));
            break;
        // Other codes silently return the photo to the target.
        default:
            PileRenderer.showDesk(target);
            target.putBackPhoto(photo);
            break;
        }
    }
}

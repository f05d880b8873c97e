/*
 * Asks the current main activity to confirm the photo's deletion, passing true; it does nothing
 * while no activity exists.
 */
package org.lorratec.impile;

final class OpenPhotoRunnable implements Runnable {

    private PhotoDescriptor photo;
    OpenPhotoRunnable(RecycleResultTask owner, PhotoDescriptor photo) {
        this.photo = photo;
    }

    @Override
    public final void run() {
        MainActivity activity = ImPile.getMainActivity();
        if (activity != null)
            activity.confirmDelete(photo, true);
    }
}

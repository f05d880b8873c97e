/*
 * Main-thread step after PreparePhotoRunnable: it opens the delete confirmation for the snapshot,
 * passing false, if an activity exists.
 */
package org.lorratec.impile;

final class ShowPhotoRunnable implements Runnable {

    private PhotoDescriptor photo;

    ShowPhotoRunnable(PreparePhotoRunnable owner, PhotoDescriptor pd) {
        this.photo = pd;
    }

    @Override
    public final void run() {
        MainActivity activity = ImPile.getMainActivity();
        if (activity != null)
            activity.confirmDelete(photo, false);
    }
}

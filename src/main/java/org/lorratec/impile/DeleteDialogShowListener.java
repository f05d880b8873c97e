/*
 * Runs once PhotoDeleteDialog's window is shown and clears the FLAG_NOT_FOCUSABLE set in
 * onCreateView, making the dialog focusable.
 */
package org.lorratec.impile;

import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

final class DeleteDialogShowListener implements DialogInterface.OnShowListener {
    private Window window;

    DeleteDialogShowListener(PhotoDeleteDialog parent, Window window) {
        this.window = window;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}

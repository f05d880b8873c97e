/*
 * Runs once DeskBackgroundDialog's window is shown and clears the FLAG_NOT_FOCUSABLE set in
 * onCreateView, so the dialog can then take focus.
 */
package org.lorratec.impile;

import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

final class BackgroundDialogShowListener implements DialogInterface.OnShowListener {
    private Window window;

    BackgroundDialogShowListener(DeskBackgroundDialog parent, Window window) {
        this.window = window;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}

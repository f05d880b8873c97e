/*
 * When the dialog shows, clears flag value 8 on the window passed in at construction. Only the
 * window is kept.
 */
package org.lorratec.impile;

import android.content.DialogInterface;
import android.view.Window;

final class ShowFlagClearListener implements android.content.DialogInterface.OnShowListener {

    ShowFlagClearListener(RateAppDialogFragment rateAppDialogFragment, Window window) {

        this.window = window;
    }

    public final void onShow(DialogInterface dialogInterface) {
        window.clearFlags(8);
    }

    private Window window;
}

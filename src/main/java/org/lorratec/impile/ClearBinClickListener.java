/*
 * Handles the clear-bin button: it closes the popup and passes a file task carrying a ClearBinTask
 * to Desktop.enqueue, which reports the outcome.
 */
package org.lorratec.impile;

import android.view.View;
import android.widget.PopupWindow;

final class ClearBinClickListener implements View.OnClickListener {

    /**
     * Package-visible so that ClearBinTask can reach the activity's strings.
     */
    final MainActivity activity;
    private PopupWindow popup;

    ClearBinClickListener(MainActivity activity, PopupWindow popup) {
        this.activity = activity;
        this.popup = popup;
    }

    @Override
    public final void onClick(View v) {
        popup.dismiss();
        final ClearBinTask task = new ClearBinTask(this);
        FileTask ft = new FileTask(null, null,
                6, task);
        Desktop.enqueue(ft);
    }
}

package org.lorratec.impile;

import android.view.View;
import android.widget.PopupWindow;

final class BinOpenClickListener implements View.OnClickListener {

    private PopupWindow popup;

    BinOpenClickListener(MainActivity activity, PopupWindow popup) {
        this.popup = popup;
    }

    @Override
    public final void onClick(View v) {
        // Closing the popup also stops the desktop thread.
        popup.dismiss();
        Desktop.stopThread();
    }
}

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
        // Closing the popup also asks for the album list to be rebuilt.
        popup.dismiss();
        Desktop.stopThread();
    }
}

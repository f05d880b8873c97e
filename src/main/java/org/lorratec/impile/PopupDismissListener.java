package org.lorratec.impile;

import android.widget.PopupWindow;

final class PopupDismissListener implements PopupWindow.OnDismissListener {

    private MainActivity activity;

    PopupDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss() {
        // Every dismissal cancels the photo fade. Skipped while no ring exists.
        if (activity.glassRing != null)
            activity.glassRing.cancelPhotoFade();
    }
}

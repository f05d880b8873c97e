package org.lorratec.impile;

import android.view.View;
import android.widget.PopupWindow;

final class ActionClickListener implements View.OnClickListener {

    private MainActivity activity;
    private PopupWindow popup;
    private String query;

    ActionClickListener(MainActivity activity,
                              PopupWindow popup, String query) {
        this.activity = activity;
        this.popup = popup;
        this.query = query;
    }

    @Override
    public final void onClick(View v) {
        popup.dismiss();
        // With no ring the click only closes the popup. Otherwise a path runnable for the query is
        // queued on the ring's GL thread.
        if (activity.glassRing != null)
            activity.glassRing.queueEvent(new PathRunnable(
                    activity.glassRing, query));
    }
}

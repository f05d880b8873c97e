/*
 * A long click opens the recycle bin menu near the pressed view and consumes the event.
 */
package org.lorratec.impile;

import android.view.View;

final class PhotoLongClickListener implements View.OnLongClickListener {

    private MainActivity activity;

    PhotoLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        int x = view.getLeft();
        int y = view.getTop();
        x += view.getWidth() / 2;
        // y also adds half the width rather than the height, so the point is centered only for
        // square views.
        y += view.getWidth() / 2;
        activity.showRecycleBinMenu(x,y);
        return true;
    }
}

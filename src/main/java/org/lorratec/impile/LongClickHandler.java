/*
 * Long-click handler that opens the recycle-bin menu near the view and consumes the event by
 * returning true.
 */
package org.lorratec.impile;

import android.view.View;

final class LongClickHandler implements View.OnLongClickListener {
    private MainActivity activity;

    LongClickHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        int left = v.getLeft();
        int top = v.getTop();
        // Half the width is added to both left and top: a view at (100, 40) that is 60 wide puts
        // the menu at (130, 70).
        int dx = v.getWidth() / 2;
        activity.showRecycleBinMenu(dx + left, dx + top);
        return true;
    }
}

/*
 * Fills a popup label with recycle bin statistics from a finished background operation, whose
 * result is a long array holding a file count first and a byte size second.
 */
package org.lorratec.impile;

import android.content.res.Resources;
import android.text.format.Formatter;
import android.widget.PopupWindow;
import android.widget.TextView;

final class BinPropsTask extends OperationResult {

    private MainActivity activity;
    private PopupWindow popup;
    private Resources resources;
    private TextView label;

    BinPropsTask(MainActivity activity,
                        PopupWindow popup, Resources resources,
                        TextView label) {
        this.activity = activity;
        this.popup = popup;
        this.resources = resources;
        this.label = label;
    }

    @Override
    public final void run() {
        // A popup closed before the result arrived is left untouched.
        if (popup.isShowing()) {
            long[] r = (long[]) getResult();
            final String count = Long.toString(r[0]);
            // Short units are used, so 1536 bytes shows as roughly 1.5 KB.
            final String size = Formatter.formatShortFileSize(
                    activity.getBaseContext(), r[1]);
            final String text = resources.getString(R.string.recycle_bin_props_str,
                    count, size);
            label.setText(text);
        }
    }
}

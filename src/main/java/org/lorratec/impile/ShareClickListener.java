/*
 * Closes the popup and opens the system chooser to send one file with ACTION_SEND, with the given
 * URI as the stream extra and a MIME type derived from mimeSource.
 */
package org.lorratec.impile;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

final class ShareClickListener implements View.OnClickListener {

    private MainActivity activity;
    private PopupWindow popup;
    private Uri uri;
    private String mimeSource;

    ShareClickListener(MainActivity activity,
                              PopupWindow popup, Uri uri,
                              String mimeSource) {
        this.activity = activity;
        this.popup = popup;
        this.uri = uri;
        this.mimeSource = mimeSource;
    }

    @Override
    public final void onClick(View v) {
        popup.dismiss();
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(FileHelper.getMimeType(mimeSource));
        // A chooser shows the app picker each time instead of going straight to a default handler.
        activity.startActivity(Intent.createChooser(
                intent,activity.getResources().getText(R.string.send_to)));
    }
}

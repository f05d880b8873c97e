/*
 * Cancel handler: sets confirmed to false before dismissing, because onDismiss passes that flag to
 * the listener.
 */
package org.lorratec.impile;

import android.view.View;

final class DeleteCancelListener implements View.OnClickListener {
    private PhotoDeleteDialog dialog;

    DeleteCancelListener(PhotoDeleteDialog parent) {
        this.dialog = parent;
    }

    @Override
    public void onClick(View v) {
        dialog.confirmed = false;
        dialog.dismiss();
    }
}

/*
 * OK handler: sets confirmed before dismissing, so onDismiss reports true.
 */
package org.lorratec.impile;

import android.view.View;

final class DeleteOkListener implements View.OnClickListener {
    private PhotoDeleteDialog dialog;

    DeleteOkListener(PhotoDeleteDialog parent) {
        this.dialog = parent;
    }

    @Override
    public void onClick(View v) {
        dialog.confirmed = true;
        dialog.dismiss();
    }
}

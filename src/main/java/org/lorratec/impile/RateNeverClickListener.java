/*
 * On a tap, stores SUPPRESS_RATE_FRAG as true and dismisses the rating dialog.
 */
package org.lorratec.impile;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.view.View;

final class RateNeverClickListener implements View.OnClickListener {

    RateNeverClickListener(RateAppDialogFragment rateAppDialogFragment) {

        fragment = rateAppDialogFragment;
    }

    @SuppressLint("ApplySharedPref")
    public final void onClick(View view) {
        SharedPreferences.Editor editor = ImPile.getPrefs().edit();
        editor.putBoolean("SUPPRESS_RATE_FRAG", true);
        // commit writes synchronously, so the flag is saved before dismiss runs; the not-now
        // button uses apply instead.
        editor.commit();
        fragment.dismiss();
    }

    private RateAppDialogFragment fragment;
}

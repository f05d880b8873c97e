/*
 * On a tap, resets APP_RUN_COUNTER to 0 and dismisses the dialog, leaving SUPPRESS_RATE_FRAG
 * unchanged.
 */
package org.lorratec.impile;

import android.content.SharedPreferences;
import android.view.View;

final class RateNotNowClickListener implements android.view.View.OnClickListener {

    RateNotNowClickListener(RateAppDialogFragment rateAppDialogFragment) {

        fragment = rateAppDialogFragment;
    }

    public final void onClick(View view) {
        SharedPreferences.Editor editor = ImPile.getPrefs().edit();
        editor.putInt("APP_RUN_COUNTER", 0);
        // apply writes in the background, so dismiss does not wait for the write to finish.
        editor.apply();
        fragment.dismiss();
    }

    private RateAppDialogFragment fragment;
}

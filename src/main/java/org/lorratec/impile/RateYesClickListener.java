/*
 * On a tap, stores SUPPRESS_RATE_FRAG as true, then tries to open the app's store page and
 * dismisses the dialog whether or not that succeeded.
 */
package org.lorratec.impile;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

final class RateYesClickListener implements android.view.View.OnClickListener {

    RateYesClickListener(RateAppDialogFragment rateAppDialogFragment) {

        fragment = rateAppDialogFragment;
    }

    @SuppressLint("ApplySharedPref")
    public final void onClick(View view) {
        SharedPreferences.Editor editor = ImPile.getPrefs().edit();
        editor.putBoolean("SUPPRESS_RATE_FRAG", true);
        // The flag is committed before the activity starts, so it is saved even when no app can
        // handle the link.
        editor.commit();
        // A VIEW intent carrying a market: scheme link for the package org.lorratec.impile.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("market://details?id=org.lorratec.impile"));
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles the store link: the dialog just closes.
        }
        fragment.dismiss();
    }

    private RateAppDialogFragment fragment;
}

/*
 * Opens AboutBoxActivity from the settings screen when the about preference is clicked, and
 * returns true to mark the click as handled.
 */
package org.lorratec.impile;

import android.content.Intent;
import android.preference.Preference;

final class AboutClickListener implements Preference.OnPreferenceClickListener {

    private SettingsFragment fragment;

    AboutClickListener(SettingsFragment parent) {
        fragment = parent;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {

        Intent intent = new Intent(fragment.getActivity(), AboutBoxActivity.class);

        fragment.startActivity(intent);

        return(true);
    }
}

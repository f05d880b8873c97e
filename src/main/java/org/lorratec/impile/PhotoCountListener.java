/*
 * Checks the initial photo count setting before it is saved. Only whole numbers from 1 to 50 are
 * accepted. Anything else shows a toast naming the limit and returns false, so the stored value
 * stays as it was.
 */
package org.lorratec.impile;

import android.preference.Preference;
import android.widget.Toast;

final class PhotoCountListener implements Preference.OnPreferenceChangeListener {

    private SettingsFragment fragment;

    PhotoCountListener(SettingsFragment parent) {

        fragment = parent;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {

        String value = (String) newValue;

        try {

            // For example "0" and "51" fail the range test, while "abc" fails here with a parse
            // exception; both paths show the same toast.
            int photoCount = Integer.parseInt(value);

            if (photoCount > 0 && photoCount <= 50) {

                return(true);
            }
        } catch (NumberFormatException e) {

            String message = fragment.getResources().getString(R.string.count_pref_error, 50);

            Toast.makeText(fragment.getActivity(), message, Toast.LENGTH_LONG).show();

            return(false);
        }

        String message = fragment.getResources().getString(R.string.count_pref_error, 50);

        Toast.makeText(fragment.getActivity(), message, Toast.LENGTH_LONG).show();

        return(false);
    }
}

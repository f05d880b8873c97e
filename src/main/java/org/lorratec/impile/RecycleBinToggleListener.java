/*
 * Enables or disables the recycle bin size setting to match the bin switch as it changes, and
 * returns true so the new switch value is stored.
 */
package org.lorratec.impile;

import android.preference.Preference;

final class RecycleBinToggleListener implements Preference.OnPreferenceChangeListener {

    private Preference sizePreference;

    RecycleBinToggleListener(SettingsFragment parent, Preference binSize) {

        sizePreference = binSize;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean value = (Boolean) newValue;

        sizePreference.setEnabled(value);

        return(true);
    }
}

/*
 * Builds the settings screen from R.xml.preferences and wires its listeners. The initial photo
 * count is validated, the recycle bin size follows the bin switch, the about entry opens
 * AboutBoxActivity, and the immersive setting is removed before KitKat.
 */
package org.lorratec.impile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public final class SettingsFragment extends PreferenceFragment {

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Each key must exist in the preferences resource, since every lookup here is used without
        // a null check.
        Preference countPref = findPreference("pref_initialPhotoCount");

        countPref.setOnPreferenceChangeListener(new PhotoCountListener(this));

        // Enable/Disable the recycle bin settings.

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Preference enableBinPref = findPreference("pref_enableRecycleBin");
        Preference binSizePref = findPreference("pref_RecycleBinSize");

        // The change listener fires only on later changes, so the stored value, true when unset,
        // sets the starting state.
        binSizePref.setEnabled(sharedPrefs.getBoolean("pref_enableRecycleBin", true));

        enableBinPref.setOnPreferenceChangeListener(new RecycleBinToggleListener(this, binSizePref));

        // About Box

        Preference aboutBoxPref = findPreference("pref_aboutBox");

        aboutBoxPref.setOnPreferenceClickListener(new AboutClickListener(this));

        // Hide the Immersive Mode setting where it is not supported.

        if (!GlUtils.isKitKatOrLater) {

            PreferenceCategory category = (PreferenceCategory) findPreference("pref_commonCategory");
            Preference preference = findPreference("pref_useImmersive");

            category.removePreference(preference);
        }
    }
}

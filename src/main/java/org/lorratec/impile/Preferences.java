/*
 * Activity whose only content is the settings fragment.
 */
package org.lorratec.impile;

import android.app.Activity;
import android.os.Bundle;

/**
 * The settings screen (hardware MENU key): SettingsFragment over the whole window.
 */
public class Preferences extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment, so it is added only on
        // first creation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}

/*
 * Starts the about box activity under Robolectric and checks that its version line and the
 * terms-of-use text, loaded from the app's assets, appear in their text views.
 */
package org.lorratec.impile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutBoxActivityTest {

    @Test
    public void showsVersionAndEulaFromAssets() {
        AboutBoxActivity about = Robolectric.buildActivity(AboutBoxActivity.class).setup().get();

        assertEquals("Version 1.1", ((TextView) about.findViewById(R.id.aboutBoxVerTv)).getText().toString());
        // Both checks on the terms pass the whole text as the failure message, so a mismatch shows
        // what was actually loaded.
        String eula = ((TextView) about.findViewById(R.id.aboutBoxEulaTv)).getText().toString();
        assertTrue(eula, eula.startsWith("ImPile - terms of use\n"));
        assertTrue(eula, eula.contains("uses no network connection.\n"));
    }
}

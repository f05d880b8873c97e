/*
 * Runs the app under Robolectric to check two user-facing behaviours. The first test presses the
 * menu key and follows the intent it started into Preferences. It then checks that every key in
 * KEYS is present and drives the preference listeners directly. The second test queues three
 * messages of rising level and checks that they are shown in turn, coloured and styled by level.
 */
package org.lorratec.impile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsAndMessagesTest extends AppTestBase {

    /**
     * Every key must resolve in the settings fragment. A setting that is renamed or dropped fails
     * the loop, with its key as the assertion message.
     */
    private static final String[] KEYS = {"pref_useImmersive", "pref_keepScreenOn", "pref_showHiddenDirs",
            "pref_initialPhotoCount", "pref_autozoomMode", "pref_photoFrame", "pref_fxaa", "pref_blur",
            "pref_showMoveCopyIcon", "pref_enableRecycleBin", "pref_RecycleBinSize", "pref_notifyCopyMove",
            "pref_notifyRecycle", "pref_notifyRestore", "pref_notifySwitchMode", "pref_aboutBox"};

    @Test
    public void menuKeyOpensTheSettingsWithTheirRules() {
        activity = host.launch(null);
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        // Built from the intent that was actually started, not launched on its own, so the
        // settings checked are the ones the menu key leads to.
        Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : KEYS) {
            assertNotNull(key, fragment.findPreference(key));
        }

        Preference count = fragment.findPreference("pref_initialPhotoCount");
        // 0 and 51 sit just outside the range the toast names, so they are refused; the top value,
        // 50, is accepted. A false return means the preference keeps its old value.
        assertFalse(count.getOnPreferenceChangeListener().onPreferenceChange(count, "0"));
        assertEquals("Enter a number from 1 to 50", ShadowToast.getTextOfLatestToast());
        assertFalse(count.getOnPreferenceChangeListener().onPreferenceChange(count, "51"));
        assertTrue(count.getOnPreferenceChangeListener().onPreferenceChange(count, "50"));

        Preference bin = fragment.findPreference("pref_enableRecycleBin");
        Preference size = fragment.findPreference("pref_RecycleBinSize");
        assertTrue(size.isEnabled());
        // The listener is called directly, so the size setting must be disabled by the listener
        // itself, not by a stored value change.
        bin.getOnPreferenceChangeListener().onPreferenceChange(bin, false);
        assertFalse(size.isEnabled());

        Preference about = fragment.findPreference("pref_aboutBox");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        assertEquals(AboutBoxActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messagesShowOneAfterAnotherColouredBySeverity() {
        start();
        // Levels 0, 3 and 4 are queued at once; each must wait its turn rather than replace the
        // one showing.
        ImPile.showMessage("first", 0);
        ImPile.showMessage("warning", 3);
        ImPile.showMessage("error", 4);
        waitForMessage("first");
        // A short message stays 1.5 s.
        host.idleFor(1000);
        // At 1000 ms the first message is still inside its 1.5 s, so the warning must not have
        // replaced it yet.
        assertEquals("first", message());
        waitForMessage("warning");
        Spanned warning = onGl(() -> (Spanned) activity.glassRing.controller.toastView.getText());
        assertEquals(Color.YELLOW, warning.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        // A warning carries no StyleSpan at all, so only the error is bold.
        assertEquals(0, warning.getSpans(0, 1, StyleSpan.class).length);
        waitForMessage("error");
        Spanned error = onGl(() -> (Spanned) activity.glassRing.controller.toastView.getText());
        assertEquals(0xffffaa00, error.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(Typeface.BOLD, error.getSpans(0, 1, StyleSpan.class)[0].getStyle());
    }
}

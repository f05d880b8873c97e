/*
 * Robolectric tests on the app's resources: the ColorStateList returned by b.a and the one parsed
 * by ColorStateListCacheItem must map disabled and enabled states to the expected colours, the
 * parser must refuse a layout, and b.b must return a GradientDrawable.
 */
package android.support.v7.c.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorratec.impile.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class ResourceLookupTest {

    /**
     * A negative attribute id in a state set means that state is absent, so DISABLED matches an
     * item requiring enabled to be false.
     */
    private static final int[] DISABLED = {-android.R.attr.state_enabled};
    private static final int[] ENABLED = {android.R.attr.state_enabled};

    @Test
    public void colorStateListByIdKeepsItsStates() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();

        ColorStateList csl = b.a(context, R.color.abc_primary_text_material_dark);

        int disabled = res.getColor(R.color.primary_text_disabled_material_dark, null);
        int enabled = res.getColor(R.color.primary_text_default_material_dark, null);
        // Guards the test: with equal colours the two state checks below could not tell the states
        // apart.
        assertNotEquals(disabled, enabled);
        // The default 0 would be returned only if no item matched the state set.
        assertEquals(disabled, csl.getColorForState(DISABLED, 0));
        assertEquals(enabled, csl.getColorForState(ENABLED, 0));
    }

    @Test
    public void selectorParserReadsItemsInOrder() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();

        ColorStateList csl = ColorStateListCacheItem.createFromXml(res, res.getXml(R.color.abc_primary_text_material_dark), null);

        assertEquals(res.getColor(R.color.primary_text_disabled_material_dark, null), csl.getColorForState(DISABLED, 0));
        assertEquals(res.getColor(R.color.primary_text_default_material_dark, null), csl.getColorForState(ENABLED, 0));
    }

    @Test
    public void parserRefusesAResourceThatIsNoSelector() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        try {
            // The about_box layout's root tag is LinearLayout, so the parser must throw with that
            // tag named in the message.
            ColorStateListCacheItem.createFromXml(res, res.getXml(R.layout.about_box), null);
            fail("a layout was read as a colour state list");
        } catch (XmlPullParserException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("invalid color state list tag LinearLayout"));
        }
    }

    @Test
    public void drawableById() {
        // The cast throws ClassCastException for any other drawable type, so the test also checks
        // the type.
        assertNotNull((GradientDrawable) b.b(RuntimeEnvironment.getApplication(), R.drawable.menu_popup_panel_holo_light));
    }
}

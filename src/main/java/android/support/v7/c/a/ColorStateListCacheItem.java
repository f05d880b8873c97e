/*
 * Inflates a ColorStateList from selector XML and pairs a list with a Configuration. createFromXml
 * walks the parser to the root start tag and rejects anything but selector. createFromXmlInner
 * then reads every item element one level below it. It turns each item's colour and alpha into one
 * ARGB value and its remaining attributes into a state spec, appending both to parallel arrays
 * that grow as needed, then copies them into exact-size arrays for the list. The AttributeSet is
 * taken once and follows the parser, so each item is read while the parser sits on its start tag.
 */
package android.support.v7.c.a;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.lorratec.impile.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pairs an inflated ColorStateList with the Configuration it was inflated under, so a cached list
 * can be dropped once the configuration changes. createFromXml inflates such a list from selector
 * XML.
 */
class ColorStateListCacheItem
{
	final ColorStateList value;
	final Configuration configuration;


	ColorStateListCacheItem(ColorStateList colorStates, Configuration configuration)
	{
		this.value = colorStates;
		this.configuration = configuration;
	}


	public static ColorStateList createFromXml(
		Resources resources,
		XmlPullParser parser,
		Resources.Theme theme) throws IOException, XmlPullParserException
	{
		AttributeSet attrs = Xml.asAttributeSet(parser);

		int type;
		// Skips the prolog, whitespace and comments up to the first start tag; reaching
		// END_DOCUMENT first means there is no root element.
		while((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT)
		{
			// Empty loop
		}

		if(type != XmlPullParser.START_TAG)
		{
			throw new XmlPullParserException("No start tag found");
		}

		// The name is read at the root start tag; a root other than selector stops inflation, with
		// the parser position in the message.
		final String name = parser.getName();
		if(!name.equals("selector"))
		{
			throw new XmlPullParserException(
				parser.getPositionDescription() + ": invalid color state list tag " + name);
		}

		return createFromXmlInner(resources, parser, attrs, theme);
	}


	private static ColorStateList createFromXmlInner(
			final Resources resources,
			final XmlPullParser parser,
			final AttributeSet attrs,
			final Resources.Theme theme) throws IOException, XmlPullParserException
	{
		// Only start tags at exactly this depth are read as items, so elements nested inside an
		// item are passed over.
		final int innerDepth = parser.getDepth() + 1;

		// Loop through our child elements
		int depth;
		int type;
		// viewStateSetIndex is both the number of items read so far and the next free slot in the
		// two parallel arrays; both start with room for 20, and GrowingArrayUtils enlarges them
		// past that.
		int viewStateSetIndex = 0;
		int[][] viewStateSets = new int[20][];
		int[] viewStateColors = new int[20];
		// Stops at the end of the document or at the end tag that closes the selector, where the
		// depth drops below innerDepth.
		while((type = parser.next()) != XmlPullParser.END_DOCUMENT &&
		      ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG))
		{
			if(type == XmlPullParser.START_TAG && depth <= innerDepth
				&& parser.getName().equals("item"))
			{
				TypedArray a;
				if(theme == null)
				{
					a = resources.obtainAttributes(attrs, R.styleable.ColorStateListItem);
				}
				else
				{
					// With a theme, attributes that refer to theme attributes are resolved through
					// it; without one, obtainAttributes reads the plain resources.
					a = theme.obtainStyledAttributes(attrs, R.styleable.ColorStateListItem, 0, 0);
				}

				// An item without a colour falls back to magenta.
				int baseColor = a.getColor(R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
				float alphaMod = 1.0f;
				// When both attributes are present, android:alpha takes precedence over alpha.
				if(a.hasValue(R.styleable.ColorStateListItem_android_alpha))
				{
					alphaMod = a.getFloat(R.styleable.ColorStateListItem_android_alpha, 1.0f);
				}
				else if(a.hasValue(R.styleable.ColorStateListItem_alpha))
				{
					alphaMod = a.getFloat(R.styleable.ColorStateListItem_alpha, 1.0f);
				}
				a.recycle();

				// Parse all unspecified attributes as state specifiers.
				int j = 0;
				final int numAttrs = attrs.getAttributeCount();
				// Sized for every attribute, since at most numAttrs become states; trimStateSet
				// then cuts it to the j entries filled.
				int[] stateSpec = new int[numAttrs];
				for(int i = 0; i < numAttrs; i++)
				{
					final int stateResId = attrs.getAttributeNameResource(i);
					// Color and alpha attributes hold values, not states. Every other attribute
					// becomes a state: its id when true, the negated id when false, which requires
					// that state to be absent.
					if(stateResId != android.R.attr.color && stateResId != android.R.attr.alpha &&
						stateResId != R.attr.alpha)
					{
						final boolean hasState = attrs.getAttributeBooleanValue(i, false);
						stateSpec[j++] = hasState ? stateResId : -stateResId;
					}
				}
				stateSpec = StateSet.trimStateSet(stateSpec, j);

				// Apply alpha modulation.
				final int color = ColorUtils.setAlphaComponent(
					baseColor, Math.round(Color.alpha(baseColor) * alphaMod));
				viewStateColors = GrowingArrayUtils.append(viewStateColors, viewStateSetIndex, color);
				viewStateSets = GrowingArrayUtils.append(viewStateSets, viewStateSetIndex, stateSpec);

				viewStateSetIndex++;
			}
		}

		// Now that we have the right array sizes, copy them over to more
		// appropriately-sized arrays.
		final int[] colors = new int[viewStateSetIndex];
		final int[][] stateSets = new int[viewStateSetIndex][];
		System.arraycopy(viewStateColors, 0, colors, 0, viewStateSetIndex);
		System.arraycopy(viewStateSets, 0, stateSets, 0, viewStateSetIndex);

		// A selector with no items yields a list with zero entries.
		return new ColorStateList(stateSets, colors);
	}
}

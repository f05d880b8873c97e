package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/**
 * Class which allows early-access the tinting and inflation functionality of some resources
 * in {@link android.content.res.Resources}.
 *
 */
public final class b
{
	private static final ThreadLocal TYPED_VALUE = new ThreadLocal();
	private static final Object CACHE_LOCK = new Object();
	/**
	 * Keyed weakly on the Context so that entries go away once the context is collected; every
	 * access holds CACHE_LOCK.
	 */
	private static final WeakHashMap CACHE = new WeakHashMap(0);


	/**
	 * Returns a {@link ColorStateList} for the given resource id.
	 *
	 * @param context  the context containing the resources
	 * @param toColId the resource id for the {@link ColorStateList}
	 * @return the {@code ColorStateList}
	 */
	public static ColorStateList a(final Context context, final int toColId)
	{
		ColorStateList csl;

		// Below API 23 the list is inflated here against the context theme and cached per context
		// and configuration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			csl = context.getColorStateList(toColId);
		}
		else
		{
			csl = getCachedColorStateList(context, toColId);
			if(csl != null)
			{
				return csl;
			}

			csl = inflateColorStateList(context, toColId);
			if(csl != null)
			{
				synchronized(CACHE_LOCK)
				{
					SparseArray entries = (SparseArray) CACHE.get(context);
					if(entries == null)
					{
						entries = new SparseArray();
						CACHE.put(context, entries);
					}
					entries.append(toColId,
						new ColorStateListCacheItem(csl, context.getResources().getConfiguration()));
				}
			}
			else
			{
				// If we reach here then we didn't have a filled in entry and we couldn't create one
				// so we'll just return the default from Resources.
				csl = ContextCompat.getColorStateList(context, toColId);
			}
		}

		return csl;
	}


	/**
	 * Returns a {@link Drawable} for the given resource id
	 */
	public static Drawable b(final Context context, final int toDrawableId)
	{
		return AppCompatDrawableManager.get().getDrawable(context, toDrawableId);
	}


	/**
	 * Inflates a {@link ColorStateList} from the resource id {@code toColorId}.
	 */
	private static ColorStateList inflateColorStateList(final Context context,
	                                                    final int toColorId)
	{
		final Resources resources = context.getResources();
		TypedValue value = (TypedValue) TYPED_VALUE.get();
		if(value == null)
		{
			value = new TypedValue();
			TYPED_VALUE.set(value);
		}
		// Passing true resolves references through to the final value.
		resources.getValue(toColorId, value, true);
		final boolean resolved = value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <=
			TypedValue.TYPE_LAST_COLOR_INT;
		// A plain color value is not selector XML. Returning null makes the caller fall back to
		// the framework and cache nothing.
		if(resolved)
		{
			return null;
		}

		final Resources res = context.getResources();
		final XmlResourceParser parser = res.getXml(toColorId);
		ColorStateList result = null;
		try
		{
			result = ColorStateListCacheItem.createFromXml(res, parser, context.getTheme());
		}
		catch(Exception e)
		{
			// Any parse failure is logged and gives null, which leads to the same framework
			// fallback.
			Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
		}
		finally
		{
			parser.close();
		}
		return result;
	}


	/**
	 * Returns the cached list only while the configuration it was built under equals the current
	 * one. A stale entry is removed so that the next call inflates again.
	 */
	private static ColorStateList getCachedColorStateList(final Context context, final int toColorId)
	{
		synchronized(CACHE_LOCK)
		{
			final SparseArray entries = (SparseArray) CACHE.get(context);
			if(entries != null && entries.size() > 0)
			{
				final ColorStateListCacheItem entry = (ColorStateListCacheItem) entries.get(toColorId);
				if(entry != null)
				{
					// If the current configuration matches the entry's (and therefore its value)
					// then we can return it
					final boolean configMatches = entry.configuration
						.equals(context.getResources().getConfiguration());
					if(configMatches)
					{
						return entry.value;
					}
					else
					{
						// Configuration not equal, so remove the current entry
						entries.remove(toColorId);
					}
				}
			}
		}
		return null;
	}
}

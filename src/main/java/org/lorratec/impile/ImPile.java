package org.lorratec.impile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Application class for ImPile
 */
@SuppressWarnings("checkstyle:magicnumber")
public class ImPile extends Application
{
	// Reference to application object
	private static WeakReference appRef;

	// Reference to current main activity
	private static WeakReference mainActivityRef;

	// Handler and Thread for posting actions to main thread
	static Handler mainHandler;
	private static Thread mainThread;

	// List of display textures.  The entries at indices 0 to 3 are dummy,
	// followed by tiles, then desktop backgrounds.
	static String[] displayPaths;
	/**
	 * Parallel to displayPaths, with a preview at the same index. Indices 0 to 3 stay null in both
	 * arrays.
	 */
	static String[] previewPaths;

	// Number of tiles in list
	static int tileCount;

	// Name of recycle bin folder
	static String recycleBinName;

	// Saved instance state bundle to be restored
	private static Bundle pendingBundle;

	// Preferences fields
	private static boolean enableRecycleBin;
	private static boolean notifyCopyMove;
	private static boolean notifyRecycle;
	private static boolean notifyRestore;
	private static boolean notifySwitchMode;
	private static boolean useImmersive;

	// Auto zoom mode setting
	private static int autozoomMode;

	// A queue to hold messages while one is being displayed
	private static final ConcurrentLinkedQueue pendingMessages =
		new ConcurrentLinkedQueue();

	// Toast message is currently being shown or not
	private static final AtomicBoolean messageShowing = new AtomicBoolean(false);

	// Lock held to cater for simultaneous withdrawal and storing of bundle
	private static final Object bundleLock = new Object();

	// Set to drop the bundle on the next takeBundle()
	private static volatile boolean bundleCleared = false;

	// Flag requesting a refresh of the tile textures
	private static volatile boolean refreshRequested = false;

	AlbumAdapter helper;


	/**
	 * Obtains instance to this app
	 *
	 * @return Instance
	 */
	static ImPile getInstance()
	{
		// Dereferences appRef, which is set only in onCreate, so this needs onCreate to have run
		// first.
		return (ImPile) appRef.get();
	}


	/**
	 * Display short status text with some colored font.
	 *  @param toastResId The string resource id
	 * @param severity The severity of message
	 */
	static void showToastRes(final int toastResId, final int severity)
	{
		CharSequence text = getInstance().getResources().getText(toastResId);
		showMessage(text, severity);
	}


	/**
	 * Store state of this app
	 *
	 * @param bundle The state bundle
	 */
	static void setBundle(final Bundle bundle)
	{
		synchronized(bundleLock)
		{
			pendingBundle = bundle;
		}
	}


	/**
	 * Display short status text with some colored font.
	 *
	 * @param text     The message
	 * @param severity The severity of message
	 */
	static void showMessage(final CharSequence text, final int severity)
	{
		TimedText ttPair;

		// Determine the time that the message should be displayed
		switch(severity)
		{
			case 0:
			case 1:
				// Severities 0 and 1 pass bounds of 1500 to 3000 ms for lengths 15 to 60.
				// Severities 2 to 4 pass 3500 to 6000 ms.
				ttPair = new TimedText(text,
					(long) GlUtils.mapRange(text.length(), 15, 60, 1.5f * 1000, 3f * 1000));
				break;

			case 2:
				ttPair = new TimedText(text,
					(long) GlUtils.mapRange(text.length(), 15, 60, 3.5f * 1000, 6f * 1000));
				break;

			case 3:
				Spannable coloredText = new SpannableString(text);
				coloredText.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,
					coloredText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ttPair = new TimedText(coloredText,
					(long) GlUtils.mapRange(text.length(), 15, 60, 3.5f * 1000, 6f * 1000));
				break;

			case 4:
				coloredText = new SpannableString(text);
				// Severity 4 uses the opaque color 0xffffaa00 in bold; severity 3 is yellow
				// without bold.
				coloredText.setSpan(new ForegroundColorSpan(0xffffaa00), 0,
					coloredText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				coloredText.setSpan(new StyleSpan(Typeface.BOLD), 0, coloredText.length(), Spannable
					.SPAN_EXCLUSIVE_EXCLUSIVE);
				ttPair = new TimedText(coloredText,
					(long) GlUtils.mapRange(text.length(), 15, 60, 3.5f * 1000, 6f * 1000));
				break;

			default:
				// Any severity outside 0 to 4 throws before anything is displayed or queued.
				throw new IllegalArgumentException("Invalid severity level");
		}

		MainActivity mainActivity = getMainActivity();
		// getAndSet claims the flag atomically, so only one caller displays directly while the
		// others queue. With no activity the flag is not touched and the message is queued.
		if(mainActivity != null && !messageShowing.getAndSet(true))
		{
			// If there is a current main activity and not currently showing
			// a message, show it now. Indicate that a message is being shown
			mainActivity.showTimedText(ttPair);
		}
		else
		{
			// Otherwise just add to queue, once current message is being
			// removed, it will remove from list and display next message
			pendingMessages.add(ttPair);
		}
	}


	/**
	 * Execute action asynchronously on main UI thread
	 *
	 * @param r The runnable containing action to run
	 */
	static void runOnMainThread(final Runnable r)
	{
		// Compares by identity against the looper thread stored in onCreate.
		if(Thread.currentThread() != mainThread)
		{
			// Post runnable to handler which will run it later on main thread
			mainHandler.post(r);
		}
		else
		{
			// Already running on main thread, just run inline
			r.run();
		}
	}


	/**
	 * Set the main activity reference, None or null value to indicate
	 * no current main activity
	 */
	static void setMainActivity(final MainActivity mainActivity)
	{
		// Held weakly so that this static field does not keep the activity alive.
		mainActivityRef = (mainActivity != null)
			? new WeakReference(mainActivity)
			: null;
	}


	/**
	 * Set the flag to request for refreshing current tile textures
	 */
	static void setRefreshRequested(final boolean requested)
	{
		refreshRequested = requested;
	}


	/**
	 * Get the application context
	 *
	 * @return Application context
	 */
	static Context getAppContext()
	{
		return ((ImPile) appRef.get()).getApplicationContext();
	}


	/**
	 * Set the saved instance state bundle if not already set
	 */
	static void setBundleIfAbsent(final Bundle bundle)
	{
		synchronized(bundleLock)
		{
			if(pendingBundle == null)
			{
				pendingBundle = bundle;
			}
		}
	}


	static SharedPreferences getPrefs()
	{
		return PreferenceManager.getDefaultSharedPreferences((Context) appRef.get());
	}


	static Resources getAppResources()
	{
		return ((ImPile) appRef.get()).getResources();
	}


	/**
	 * Get the current main activity if available
	 *
	 * @return The main activity if present, null otherwise
	 */
	static MainActivity getMainActivity()
	{
		return (mainActivityRef != null)
			? (MainActivity) mainActivityRef.get()
			: null;
	}


	/**
	 * Get the pending saved instance state bundle. The bundle
	 * will be dropped if requestBundleClear() was called since
	 * last call to this method.
	 *
	 * @return The bundle
	 */
	static Bundle takeBundle()
	{
		// The bundle is not removed here, so repeated calls return the same one. It is dropped
		// only by a takeBundle that follows requestBundleClear, which returns null once and resets
		// the flag.
		synchronized(bundleLock)
		{
			if(bundleCleared)
			{
				pendingBundle = null;
				bundleCleared = false;
			}
			return pendingBundle;
		}
	}


	/**
	 * Request to clear current bundle on the next takeBundle()
	 */
	static void requestBundleClear()
	{
		synchronized(bundleLock)
		{
			bundleCleared = true;
		}
	}


	/**
	 * Get number of display paths found
	 *
	 * @return Number of display paths
	 */
	static int getDisplayPathCount()
	{
		// The count includes the four unused leading slots.
		return displayPaths.length;
	}


	static boolean isRecycleBinEnabled()
	{
		return enableRecycleBin;
	}


	static boolean isNotifyCopyMove()
	{
		return notifyCopyMove;
	}


	static boolean isNotifyRecycle()
	{
		return notifyRecycle;
	}


	static boolean isNotifyRestore()
	{
		return notifyRestore;
	}


	static boolean isNotifySwitchMode()
	{
		return notifySwitchMode;
	}


	static boolean isUseImmersive()
	{
		return useImmersive;
	}


	/**
	 * Get the tile refresh requested flag
	 */
	static boolean isRefreshRequested()
	{
		return refreshRequested;
	}


	/**
	 * Get the auto zoom mode for a tile
	 *
	 * @return The autozoom mode
	 */
	static int getAutozoomMode()
	{
		return autozoomMode;
	}


	/**
	 * Load the preference fields from the shared preferences
	 */
	static void loadPreferences()
	{
		SharedPreferences pref = getPrefs();

		// Get the preference fields
		enableRecycleBin = pref.getBoolean("pref_enableRecycleBin", true);
		notifyCopyMove = pref.getBoolean("pref_notifyCopyMove", true);
		notifyRecycle = pref.getBoolean("pref_notifyRecycle", true);
		notifyRestore = pref.getBoolean("pref_notifyRestore", true);
		notifySwitchMode = pref.getBoolean("pref_notifySwitchMode", true);
		useImmersive = pref.getBoolean("pref_useImmersive", true);
		// The value is stored as a string; a non-numeric value makes parseInt throw
		// NumberFormatException.
		autozoomMode = Integer.parseInt(pref.getString("pref_autozoomMode", "2"));
	}


	/**
	 * Show next message to be displayed in queue. If none, do nothing
	 */
	static void showNextMessage()
	{
		MainActivity mainActivity = getMainActivity();
		if(mainActivity != null && !pendingMessages.isEmpty())
		{
			// Unlike showNextMessageOrIdle, this never clears messageShowing.
			mainActivity.showTimedText((TimedText) pendingMessages.poll());
		}
	}


	/**
	 * Show next message to be displayed in queue, else if there are no
	 * further messages, indicate that none are being displayed anymore.
	 */
	static void showNextMessageOrIdle()
	{
		MainActivity mainActivity = getMainActivity();
		if(mainActivity != null && !pendingMessages.isEmpty())
		{
			mainActivity.showTimedText((TimedText) pendingMessages.poll());
		}
		else
		{
			// Once cleared, the next showMessage displays directly instead of queuing. A message
			// queued between the check above and this clear is shown here.
			messageShowing.set(false);
			if(mainActivity != null && !pendingMessages.isEmpty() && !messageShowing.getAndSet(true))
				mainActivity.showTimedText((TimedText) pendingMessages.poll());
		}
	}


	/**
	 * Load the texture paths list from assets
	 */
	private void loadTextureLists()
	{
		// Load the texture filenames from assets
		AssetManager am = getAssets();
		String tileFiles[] = null;
		String wallpaperFiles[] = null;
		try
		{
			tileFiles = am.list("textures/DesktopTiles");
			wallpaperFiles = am.list("textures/DesktopWallpapers");
		}
		catch(IOException e)
		{
			// Not available, use defaults for these cases
			tileFiles = new String[]{};
			wallpaperFiles = new String[]{};
		}

		// Save the lists of texture paths
		ArrayList tileList = new ArrayList(tileFiles.length / 2);
		ArrayList wallpaperList = new ArrayList(wallpaperFiles.length / 2);

		for(int i = 0; i < tileFiles.length; i++)
		{
			String fn = tileFiles[i];
			if(fn.endsWith(".pkm"))
			{
				tileList.add(fn);
			}
		}
		for(int i = 0; i < wallpaperFiles.length; i++)
		{
			String fn = wallpaperFiles[i];
			if(fn.endsWith(".pkm"))
			{
				wallpaperList.add(fn);
			}
		}

		// Sorting gives a stable alphabetical index order whatever order the asset listing
		// returns.
		Collections.sort(tileList);
		Collections.sort(wallpaperList);

		// Create the displayed paths list, first four items are not showing
		tileCount = tileList.size() + 4;
		displayPaths = new String[tileCount + wallpaperList.size()];
		previewPaths = new String[displayPaths.length];

		for(int i = 4; i < displayPaths.length; i++)
		{
			// Select from tiles or wallpapers
			if(i < tileCount)
			{
				displayPaths[i] = "textures/DesktopTiles" + File.separator + tileList.get(i - 4);
			}
			else
			{
				displayPaths[i] = "textures/DesktopWallpapers" + File.separator + wallpaperList.get
					(i - tileCount);
			}

			// Trim the ".pkm" extension and append "_prev.jpg"
			String previewFn = displayPaths[i];
			// Only names ending in ".pkm" were kept, so the dot is always found. For example,
			// "textures/DesktopTiles/a.pkm" becomes "textures/DesktopTiles/a_prev.jpg".
			previewFn = previewFn.substring(0, previewFn.lastIndexOf('.')) + "_prev.jpg";
			previewPaths[i] = previewFn;
		}
	}


	/**
	 * Set up application-scope objects for this program
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Initialize the static reference
		appRef = new WeakReference(this);

		// Create the handler for posting actions in the main thread
		mainHandler = new Handler(Looper.getMainLooper());
		// runOnMainThread compares against this to decide between running inline and posting.
		mainThread = Looper.getMainLooper().getThread();

		// Obtain frequently-used resources
		Resources res = getResources();
		recycleBinName = res.getString(R.string.recycle_bin);

		// Initialize the texture lists
		loadTextureLists();

		// Set the content resolver into the FileHelper
		FileHelper.setResolver(this.getContentResolver());

		// Reference the Desktop and TiledPhoto classes
		Desktop.wakeThread();
		TiledPhoto.class.getClass();

		// Use default values for some preferences if this was not
		// previously done
		SharedPreferences pref = getPrefs();
		// The presence of this key marks that defaults were already written. It is stored as a
		// string, "8" for large or xlarge screens and "5" otherwise, and apply writes it
		// asynchronously.
		if(pref.getString("pref_initialPhotoCount", null) == null)
		{
			// Determine if current screen size is large/xlarge or not
			int screenLayout = res.getConfiguration().screenLayout;
			int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			boolean largeScreen = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
				screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;

			SharedPreferences.Editor editor = pref.edit();
			editor.putString("pref_initialPhotoCount", largeScreen ? "8" : "5");
			editor.apply();
		}
	}
}

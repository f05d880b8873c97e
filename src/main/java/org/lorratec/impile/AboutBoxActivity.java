/*
 * Shows the about screen: formats a version label, makes the link view respond to taps, and reads
 * the bundled eula.txt asset line by line into the EULA text view.
 */
package org.lorratec.impile;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The AboutBox activity, shows app description complete with EULA
 */
public class AboutBoxActivity extends Activity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_box);

		Resources res = getResources();

		// Display version
		TextView verTv = (TextView) findViewById(R.id.aboutBoxVerTv);
		// The version resource is a format string; "1.1" is substituted as its argument.
		verTv.setText(res.getString(R.string.version_str, "1.1"));

		// Display website address
		TextView appLink = (TextView) findViewById(R.id.aboutBoxApplinkTv);
		// Without a movement method, links inside the text are drawn but do not respond to taps.
		appLink.setMovementMethod(LinkMovementMethod.getInstance());

		// Display eula
		StringBuilder sb = new StringBuilder();
		final String termsFn = "eula.txt";
		InputStream is = null;
		try
		{
			AssetManager am = this.getAssets();
			is = am.open(termsFn);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = "";
			while((line = br.readLine()) != null)
			{
				// readLine strips line terminators, so each line gets "\n" back to keep the
				// asset's line breaks.
				sb.append(line).append("\n");
			}

		}
		catch(Exception e)
		{
			// Show whatever was read so far
		}
		finally
		{
			GlUtils.closeQuietly(is);
		}

		TextView eulaTv = (TextView) findViewById(R.id.aboutBoxEulaTv);
		eulaTv.setText(sb);
	}
}

/*
 * Builds store and mail intents and starts them, choosing the store from Build.MANUFACTURER. The
 * ID helpers reduce a "details?id=<package>" sublink to a store-specific form. openStoreLink tries
 * a link, then a fallback, then a toast, and start adds the task flag that a non-Activity context
 * needs.
 */
package com.mivorio.dev295341.app366048;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

/**
 * Opens store pages and the mail composer with plain intents. The store is told from the
 * device maker Android reports.
 */
public final class StoreLauncher
{
	private static final String DETAILS = "details?id=";

	private StoreLauncher()
	{
	}

	public static boolean isAmazon()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isSamsung()
	{
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static String getAmazonAppId(String sublink)
	{
		String pkg = packageOf(sublink);
		return pkg == null ? "" : "android?p=" + pkg;
	}

	public static String getSamsungAppId(Context context, String sublink)
	{
		String pkg = packageOf(sublink);
		return pkg == null ? null : "samsungapps://ProductDetail/" + pkg;
	}

	private static String packageOf(String sublink)
	{
		// Null for a null sublink, for one without the "details?id=" prefix, or for the bare
		// prefix; "details?id=a.b" gives "a.b".
		if (sublink == null || !sublink.startsWith(DETAILS) || sublink.length() == DETAILS.length())
			return null;
		return sublink.substring(DETAILS.length());
	}

	public static void openStoreLink(Context context, String uri, String fallbackUrl)
	{
		try
		{
			start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			return;
		}
		catch (ActivityNotFoundException e)
		{
			Log.w("StoreLauncher", "No app for " + uri);
		}
		try
		{
			// A null fallback goes straight to the toast, as does a fallback no app opens; only
			// ActivityNotFoundException is caught.
			if (fallbackUrl != null)
			{
				start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
				return;
			}
		}
		catch (ActivityNotFoundException e)
		{
			Log.w("StoreLauncher", "No app for " + fallbackUrl);
		}
		Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	}

	public static void sendEmail(Context context, String address, String subject, String text)
	{
		// Uri.encode percent-escapes the address so characters such as '?' or '&' stay inside the
		// mailto part; a missing mail app is only logged, with no toast.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(address)));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try
		{
			start(context, intent);
		}
		catch (ActivityNotFoundException e)
		{
			Log.w("StoreLauncher", "No email app", e);
		}
	}

	private static void start(Context context, Intent intent)
	{
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
		// is not an Activity, such as a service or the application.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}

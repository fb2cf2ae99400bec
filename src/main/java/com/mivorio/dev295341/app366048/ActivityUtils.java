package com.mivorio.dev295341.app366048;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name for the screens' fallback share text.
 */
public final class ActivityUtils
{
	private ActivityUtils()
	{
	}

	/** The string id of the app's label, 0 when the label is not a resource. */
	public static int getAppLabelResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int labelRes)
	{
		if (labelRes > 0)
		{
			try
			{
				return context.getString(labelRes);
			}
			catch (Resources.NotFoundException e)
			{
				// fall through to the label the package manager reports
			}
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}

package com.mivorio.dev295341.app366048;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of a theme overlay (the style R.attr.toolbar_theme references) for the toolbar and controls bar.
 */
public final class ThemeAttributes
{
	private ThemeAttributes()
	{
	}

	/** The style id a reference attribute of the context's theme holds, 0 when none. */
	public static int resolveAttribute(Context context, int attr)
	{
		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, tv, false) && tv.type == TypedValue.TYPE_REFERENCE)
			return tv.data;
		return 0;
	}

	public static Resources.Theme getThemeStyle(Context context, int styleRes)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(styleRes, true);
		return theme;
	}

	public static int getPrimaryColor(Resources.Theme theme)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try
		{
			return a.getColor(0, Color.WHITE);
		}
		finally
		{
			a.recycle();
		}
	}

	public static int getAccentColor(Resources.Theme theme, int fallback)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { R.attr.colorAccent });
		try
		{
			return a.getColor(0, fallback);
		}
		finally
		{
			a.recycle();
		}
	}
}

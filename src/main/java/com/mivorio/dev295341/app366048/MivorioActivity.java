package com.mivorio.dev295341.app366048;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the radio screens: content view hook, toolbar, up navigation to the parent screen,
 * menu icon tint and analytics of the screen's start and stop.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/** Class names of the possible up-navigation parents, nearest first. */
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected boolean isToolbarEnabled()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	/** Called when delayed ads are ready; the ad stand-in never is. */
	public void onDelayedAdLoad()
	{
	}

	/** backgroundColor -1 = none; textColor -1 = take it from R.attr.toolbar_theme. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
			if (tb != null)
			{
				setSupportActionBar(tb);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity()
						|| (isParentReachable() && findParentClass() != null));
			}
		}
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			TypedValue tv = new TypedValue();
			if (getTheme().resolveAttribute(R.attr.colorPrimaryDark, tv, true))
				getWindow().setStatusBarColor(tv.data);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Here, not in onCreate: the screen's onCreate inflates the controls the swatch paints.
		if (isToolbarEnabled())
		{
			int bg = -1;
			Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
			if (tb != null && tb.getBackground() instanceof ColorDrawable)
				bg = ((ColorDrawable) tb.getBackground()).getColor();
			onToolbarSwatchReady(bg, -1);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.recordStart(getActivityTypeForAnalytics(), getActivityTitleForAnalytics(), null);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Analytics.recordEnd(getActivityTypeForAnalytics(), getActivityTitleForAnalytics(), null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			if (isDetailActivity())
			{
				finish();
				return true;
			}
			Class<?> parent = findParentClass();
			if (parent != null)
			{
				startActivity(new Intent(this, parent)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private Class<?> findParentClass()
	{
		String[] names = getParentClassNamesArray();
		if (names == null)
			return null;
		for (String name : names)
		{
			try
			{
				Class<?> c = Class.forName(name);
				if (Activity.class.isAssignableFrom(c) && c != getClass())
					return c;
			}
			catch (ClassNotFoundException e)
			{
				// not in this build; try the next
			}
		}
		return null;
	}

	protected void setToolbarTitle(int titleRes)
	{
		setTitle(titleRes);
	}

	/**
	 * Finishes a menu the screen has inflated; with tintIcons the icons take the toolbar theme's
	 * text colour. The inflater adds nothing: there is no shared base menu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
	{
		if (tintIcons)
		{
			int style = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
			if (style != 0)
			{
				int colour = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, style));
				for (int i = 0; i < menu.size(); i++)
				{
					MenuItem item = menu.getItem(i);
					Drawable icon = item.getIcon();
					if (icon != null)
					{
						icon = icon.mutate();
						icon.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
						item.setIcon(icon);
					}
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Tells whether the theme applied to a context has a name containing a given word.
	 */
	public static class ThemeChecker
	{
		private final Map<String, Boolean> cache = new HashMap<String, Boolean>();

		public ThemeChecker()
		{
		}

		public boolean matches(Context context, String themeName)
		{
			int themeId = 0;
			if (context instanceof Activity)
			{
				try
				{
					themeId = context.getPackageManager()
							.getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
				}
				catch (PackageManager.NameNotFoundException e)
				{
					themeId = 0;
				}
			}
			if (themeId == 0)
				themeId = context.getApplicationInfo().theme;
			if (themeId == 0)
				return false;
			String key = themeId + ":" + themeName;
			Boolean known = cache.get(key);
			if (known != null)
				return known;
			boolean result;
			try
			{
				String name = context.getResources().getResourceEntryName(themeId);
				result = name != null && name.toLowerCase(Locale.ROOT).contains(themeName.toLowerCase(Locale.ROOT));
			}
			catch (Resources.NotFoundException e)
			{
				result = false;
			}
			cache.put(key, result);
			return result;
		}
	}
}

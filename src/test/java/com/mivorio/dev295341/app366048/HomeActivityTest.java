/*
 * Checks HomeActivity's list of entries and what tapping the mail and market entries starts. The
 * mail entry sits at SCREENS.length and the market entry right after it. Market tests vary the
 * device maker and which apps Robolectric can resolve, reaching the Play link, its web fallback,
 * the toast, and the Amazon and Samsung links.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	private static final String PKG = "com.mivorio.dev295341.app366048";
	private HomeActivity home;
	private ListView list;

	@Before
	public void setUp()
	{
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The list is the first child of the content view.
		list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}

	private Intent tap(int position)
	{
		// No view is passed, and the row id equals its position.
		list.performItemClick(null, position, position);
		// null when the tap started no activity.
		return shadowOf(home).getNextStartedActivity();
	}

	private Intent tapMarket()
	{
		return tap(HomeActivity.SCREENS.length + 1);
	}

	@Test
	public void listsEntriesAndTapOpensEmail()
	{
		assertEquals(HomeActivity.LABELS.length, list.getAdapter().getCount());
		for (int i = 0; i < HomeActivity.LABELS.length; i++)
			assertEquals(home.getString(HomeActivity.LABELS[i]), list.getAdapter().getItem(i));

		Intent mail = tap(HomeActivity.SCREENS.length);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(home.getString(R.string.Email13600_address), mail.getData().getSchemeSpecificPart());
		assertEquals(home.getString(R.string.Email13600_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(home.getString(R.string.Email13600_text), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void marketOpensPlayLink()
	{
		// Without checkActivities, Robolectric records every started intent, so the first link
		// always succeeds.
		assertEquals("market://details?id=" + PKG, tapMarket().getDataString());
	}

	@Test
	public void marketFallsBackToWebWhenNoStoreApp()
	{
		// From here on, starting an intent no app resolves throws ActivityNotFoundException, as on
		// a device.
		shadowOf(home.getApplication()).checkActivities(true);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		// Only an http viewer is registered, so the market: link fails and the web fallback opens.
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "browser.Web"));
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "browser.Web"), web);

		assertEquals("http://play.google.com/store/apps/details?id=" + PKG, tapMarket().getDataString());
	}

	@Test
	public void marketToastsWhenNothingOpensTheLink()
	{
		shadowOf(home.getApplication()).checkActivities(true);
		// Nothing resolves either link, so no activity starts and only the toast shows.
		assertNull(tapMarket());
		assertEquals(home.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void marketOpensAmazonLinkOnAmazonDevice()
	{
		// ShadowBuild changes Build.MANUFACTURER, which StoreLauncher reads on each call.
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("amzn://apps/android?p=" + PKG, tapMarket().getDataString());
	}

	@Test
	public void marketOpensSamsungLinkOnSamsungDevice()
	{
		ShadowBuild.setManufacturer("samsung");
		assertEquals("samsungapps://ProductDetail/" + PKG, tapMarket().getDataString());
	}
}

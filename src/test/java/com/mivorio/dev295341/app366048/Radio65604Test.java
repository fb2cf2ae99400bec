/*
 * Robolectric tests of Radio65604 with its services run as pump() hands them over; each manager
 * intent gets a fresh manager built with it. The station playlist at localhost:8000 is fetched
 * during expansion, so setUp routes port 8000 through a proxy at the test server, whose .pls names
 * the test's stream. The default ProxySelector is JVM-wide, so tearDown puts the previous one
 * back. Tests read actions from handled by their last segment, and hits counts status-page
 * fetches.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Radio65604 as a user drives it: opened from the home screen, its services run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class Radio65604Test extends ScreenDriver<Radio65604>
{
	private ProxySelector systemProxies;

	public Radio65604Test()
	{
		// Every track lasts a minute and prepares at once.
		super(Radio65604.class, 60000, 0);
	}

	@Before
	public void setUp()
	{
		// Each intent is handled by a new service created with that intent.
		runManager = next -> Robolectric.buildService(Radio65604_PlaylistManager.class, next).create().get().onHandleIntent(next);
		page = "<html><body>3,1,10,100,5,128,Test Song</body></html>";
		// The station playlist named by the track arrays (http://localhost:8000/...) is served by the test's server.
		systemProxies = ProxySelector.getDefault();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector.setDefault(new ProxySelector()
		{
			@Override
			public List<Proxy> select(URI uri)
			{
				// Only port-8000 addresses go through the test server; requests to the server's
				// own random port go direct.
				return Collections.singletonList(uri.getPort() == 8000 ? proxy : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e)
			{
			}
		});
	}

	@After
	public void tearDown()
	{
		// Restores the selector so later tests in the JVM do not use this server as a proxy.
		ProxySelector.setDefault(systemProxies);
	}

	/** Lets the running lookup finish and returns the track info dialog it opened. */
	private Dialog awaitInfo() throws Exception
	{
		await(screen.trackInfoTask);
		// shown() asserts the latest dialog is showing.
		return shown();
	}

	private Menu optionsMenu()
	{
		// The toolbar fills its menu on the next frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return menu();
	}

	@Test
	public void listExpandsThroughTheManagerAndComesBackFromTheSavedFile()
	{
		open();
		// An empty prefix keeps every action, reduced to its last segment.
		assertTrue(names(handled, "").contains("EXPAND"));
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Tone C", text(row(0), android.R.id.text1));
		assertEquals("Station 65604", text(row(2), android.R.id.text1));
		// Expansion replaced the station's .pls address with the stream its playlist file names.
		assertEquals(stream, audio.getPlaylist().getItem(2).uri);
		// The first track starts on its own
		assertEquals("Tone C", audio.getCurrentItem().title);

		controller.pause().stop().destroy();
		pump();
		// Cleared so the checks below see only the second open's actions.
		handled.clear();
		open();
		assertTrue(names(handled, "").contains("LOAD"));
		assertFalse(names(handled, "").contains("EXPAND"));
		assertEquals("A short 659 Hz tone", text(row(1), android.R.id.text2));
		assertEquals(stream, audio.getPlaylist().getItem(2).uri);
	}

	@Test
	public void rowTapPlayPauseAndStopDriveTheServiceAndTheTitle()
	{
		open();
		rowTapPlayPauseStop("Tone E");
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void prevNextAndTheShuffleAndRepeatToggles()
	{
		open();
		// All five toasts are checked.
		prevNextShuffleRepeat("Tone C", "Tone E", toasts(0, 1, 2, 3, 4));
	}

	@Test
	public void trackInfoOfTheStreamShowsTheStationStatusPage() throws Exception
	{
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		Dialog info = awaitInfo();
		assertEquals("Station 65604\n\nTest Song", text(info, R.id.title_text));
		// The status page's first five figures, in order: listeners, total, peak, max, bitrate.
		assertEquals("Stream is online\nListeners: 3 (5 in total)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception
	{
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog info = awaitInfo();
		assertEquals("Tone C", text(info, R.id.title_text));
		assertEquals("A short 523 Hz tone", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aFailedStatusPageShowsTheTitleOnlyAndIsNotFetchedAgain() throws Exception
	{
		// Set before open so the first status fetch fails.
		status = 404;
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		Dialog info = awaitInfo();
		assertEquals("Station 65604", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();

		contextMenu(2, R.string.audio_context_menu_track_info);
		assertTrue(awaitInfo().isShowing());
		// The second lookup for the same row made no new request; the single fetch is the failed
		// one.
		assertEquals(1, hits.get());
	}

	@Test
	public void shareARowSendsItsLabel()
	{
		open();
		shareRow(2, "Listening to Station 65604 " + stream);
	}

	@Test
	public void refreshExpandsTheListAgainWithASpinner()
	{
		open();
		// Clears the open's actions so only refresh's remain.
		handled.clear();
		Menu menu = optionsMenu();
		menu.performIdentifierAction(R.id.refresh, 0);
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		pump();
		// Refresh starts exactly one action, EXPAND.
		assertEquals(Collections.singletonList("EXPAND"), names(handled, ""));
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(3, list().getAdapter().getItemCount());
	}

	@Test
	public void theInfoDialogAndTheNowPlayingTitleSurviveRecreation() throws Exception
	{
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		awaitInfo();
		recreate();
		// The recreated screen shows the info dialog itself, without the test asking.
		Dialog info = shown();
		assertEquals("Station 65604\n\nTest Song", text(info, R.id.title_text));
		assertEquals("Tone C", text(screen, R.id.track_title));
		assertEquals(3, list().getAdapter().getItemCount());
		// Recreation showed the status again without fetching it a second time.
		assertEquals(1, hits.get());
	}

	@Test
	public void upGoesBackToTheHomeScreen()
	{
		open();
		// The action bar shows the up arrow.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		up();
	}

	@Test
	public void emptyPlaylistFileIsNotLoadedWithLoadError() throws Exception
	{
		emptyPlaylistFileIsLoadError("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.", () -> Radio65604_PlaylistManager.isLoadingOrExpanding(app));
	}
}

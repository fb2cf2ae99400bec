/*
 * Robolectric tests that open Radio65572 from the home screen through ScreenDriver and drive it as
 * a user would. setUp picks how pump() runs intents: the bind intent is skipped, and each
 * playlist-manager intent goes to a fresh IntentService built with it. Through this path the tests
 * check, in turn, the playlist loading and expanding, the transport buttons, the track-info
 * dialogs for stream and asset rows and their failures, sharing, refresh, recreation and up
 * navigation. The server's status page for every lookup is the page string set here.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Radio65572Test extends ScreenDriver<Radio65572>
{
	/**
	 * Prefix of the manager's actions; the first open's returned actions are compared against it
	 * plus LOAD and EXPAND.
	 */
	private static final String MANAGER = "com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.action.";

	public Radio65572Test()
	{
		// Every data source plays for half a second; the player prepares at once.
		super(Radio65572.class, 500, 0);
	}

	@Before
	public void setUp()
	{
		// pump() passes over intents ending in audio.action.START without running them or adding
		// them to its result, so the actions open() returns begin with the manager's.
		skipBind = true;
		// No manager instance outlives one intent, so nothing held on the instance carries from
		// LOAD to EXPAND.
		runManager = intent -> Robolectric.buildIntentService(Radio65572_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		// Served at /7.html; the stream test expects its first figure (7) as the listeners and its
		// fifth (11) as the total.
		page = "<html><body>7,1,20,50,11,128,Band - Song</body></html>";
	}

	/** Opens the screen through the home screen's entry, which bears the screen's title. */
	@Override
	List<String> open()
	{
		// super.open() sets entry to the home list's item at this screen's index in
		// HomeActivity.SCREENS.
		List<String> actions = super.open();
		assertEquals(screen.getString(R.string.Radio65572_activity_title), entry);
		return actions;
	}

	@Test
	public void playlistExpandsThroughManagerThenLoadsFromSavedFile()
	{
		List<String> actions = open();
		// The first open asks the manager to load, then to expand, before any other service
		// action.
		assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND"), actions.subList(0, 2));
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Station 65572", text(row(2), android.R.id.text1));

		// Destroying the screen and pumping runs whatever it starts on the way out, so the second
		// open starts from the state the first left behind.
		controller.pause().stop().destroy();
		pump();
		actions = open();
		assertTrue(actions.contains(MANAGER + "LOAD"));
		// The second open takes the list from loading alone; no expansion runs.
		assertFalse(actions.contains(MANAGER + "EXPAND"));
		assertEquals("High tone", text(row(1), android.R.id.text1));
	}

	@Test
	public void rowTapAndTransportButtonsDrivePlayer()
	{
		open();
		// A fresh start plays the first track.
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals("Low tone", text(screen, R.id.track_title));

		rowTapPlayPauseStop("High tone");
		// Row 1 stays activated after the stop that ends rowTapPlayPauseStop.
		assertTrue(row(1).isActivated());
	}

	@Test
	public void lateBindOnFreshOpenLeavesAnotherListPlaying()
	{
		lateBindLeavesAnotherListPlaying();
	}

	@Test
	public void prevNextAndShuffleRepeatToggles()
	{
		open();
		// Only the shuffle-on, shuffle-off and repeat-off toasts are checked; the repeat-one and
		// repeat-all taps check only the mode.
		prevNextShuffleRepeat("Low tone", "High tone", toasts(0, 1, 4));
	}

	@Test
	public void trackInfoForStreamShowsStationStatus() throws Exception
	{
		open();
		// Points the station row at the test server's stream, so the lookup fetches /7.html.
		audio.getPlaylist().getItem(2).uri = stream;
		contextMenu(2, R.string.audio_context_menu_track_info);
		// await waits up to ten seconds for the lookup, then runs what is due on the main looper.
		Dialog dialog = await(screen.trackInfoTask);
		assertTrue(dialog.isShowing());
		// The station title, a blank line, then the song title from the status page.
		assertEquals("Station 65572\n\nBand - Song", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 7 (11 in total)"));
		assertEquals("The station's live stream", text(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoForAssetShowsTitleAndDescription() throws Exception
	{
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog dialog = await(screen.trackInfoTask);
		assertEquals("Low tone", text(dialog, R.id.title_text));
		assertEquals("A short 330 Hz tone", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoFailures() throws Exception
	{
		open();
		// A stream whose status page fails still gets the title-only dialog.
		status = 404;
		audio.getPlaylist().getItem(2).uri = stream;
		contextMenu(2, R.string.audio_context_menu_track_info);
		Dialog dialog = await(screen.trackInfoTask);
		assertEquals("Station 65572", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		dialog.dismiss();

		// An asset that cannot be opened removes the progress dialog and opens no info dialog.
		audio.getPlaylist().getItem(0).uri = "missing.wav";
		contextMenu(0, R.string.audio_context_menu_track_info);
		// Only tasks already due run, since idleMillis stays 0.
		idle();
		assertNull(screen.pendingItem);
		assertNull(shadowOf(screen).getDialogById(3));
		// Dialog 3 was the last shown, yet getDialogById finds none: it was shown and taken away
		// again.
		assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
	}

	@Test
	public void shareRowSendsItsText()
	{
		open();
		shareRow(1, "Listening to High tone");
	}

	@Test
	public void refreshFromMenuExpandsAgain()
	{
		open();
		// While the expansion is queued the refresh item carries an action view (the spinner).
		assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
		assertNotNull(menu().findItem(R.id.refresh).getActionView());
		List<String> actions = pump();
		assertEquals(MANAGER + "EXPAND", actions.get(0));
		// Pumping handles EXPAND, which takes the spinner away.
		assertNull(menu().findItem(R.id.refresh).getActionView());
		assertEquals(3, list().getAdapter().getItemCount());
	}

	@Test
	public void trackInfoDialogAndTitleSurviveRecreation() throws Exception
	{
		open();
		// Shuffle is turned on first so the recreation must keep it.
		click(R.id.indicator_shuffle);
		contextMenu(1, R.string.audio_context_menu_track_info);
		await(screen.trackInfoTask);
		recreate();
		assertEquals("Low tone", text(screen, R.id.track_title));
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		// Android re-shows a managed dialog after recreation; Robolectric's Activity shadow does not, so
		// the test asks for it as Activity.onRestoreInstanceState would.
		assertTrue(screen.showingTrackInfo);
		// Id 2 is the dialog the screen shows track info in.
		screen.showDialog(2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("High tone", text(dialog, R.id.title_text));
		assertEquals("A short 660 Hz tone", text(dialog, R.id.description_text));
	}

	@Test
	public void upGoesToHomeScreen()
	{
		open();
		up();
	}

	@Test
	public void emptyPlaylistFileIsNotLoadedWithLoadError() throws Exception
	{
		// The prefix stops before "action." and "broadcast."; the helper appends both.
		emptyPlaylistFileIsLoadError("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.", () -> Radio65572_PlaylistManager.isLoading(app));
	}
}

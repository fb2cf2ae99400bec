/*
 * Drives the Radio230938 screen through the shared ScreenDriver helpers. One
 * Radio230938_PlaylistManager service instance handles every intent the screen sends, called
 * synchronously through runManager. The tests cover the LOAD/EXPAND/SAVE sequence, playback
 * controls, track info dialogs fed from the local status page, sharing, refresh and up navigation.
 * They also call the manager directly to check how it reports stale, cancelled and empty playlist
 * files.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Radio230938Test extends ScreenDriver<Radio230938>
{
	/**
	 * Action and broadcast names are this prefix followed by "action.X" or "broadcast.X".
	 * names(handled, PM) turns them into bare names such as "LOAD".
	 */
	private static final String PM = "com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.";
	/**
	 * Extra keys use a different prefix, without the screen class segment, followed by names such
	 * as FILENAME, STATUS and MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA = "com.mivorio.dev295341.app366048.PlaylistManager.extra.";

	private Radio230938_PlaylistManager manager;

	public Radio230938Test()
	{
		// The driver is given the screen class plus 60000 and 0, the same arguments Radio65041Test
		// passes.
		super(Radio230938.class, 60000, 0);
	}

	@Before
	public void setUp()
	{
		// Clears the manager's static playlist, so a playlist left by an earlier test is not
		// picked up before LOAD runs.
		Radio230938_PlaylistManager.setPlaylist(null);
		manager = Robolectric.setupService(Radio230938_PlaylistManager.class);
		// Routes every intent to the one service instance, so its state carries from one intent to
		// the next within a test.
		runManager = manager::onHandleIntent;
	}

	/** Runs the running track-info lookup to its end and returns the info dialog it opens. */
	private Dialog trackInfo() throws Exception
	{
		await(screen.trackInfoTask);
		return shown();
	}

	@Test
	public void playlistExpandsThroughManagerAndReloadsFromSavedFile()
	{
		open();
		// With no saved file on the first launch, LOAD finds nothing and EXPAND builds the list,
		// leaving three rows.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), names(handled, PM));
		assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
		assertEquals("Tone", text(row(0), android.R.id.text1));
		assertEquals("Station 230938", text(row(2), android.R.id.text1));
		assertTrue(app.getFileStreamPath("Radio230938_playlist.json").exists());
		// A fresh launch starts the first track.
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

		// Destroys the screen and clears the recorded actions, so the next assertion sees only the
		// second launch. That launch loads the saved file and saves again without expanding.
		controller.pause().stop().destroy();
		pump();
		handled.clear();
		open();
		assertEquals(Arrays.asList("LOAD", "SAVE"), names(handled, PM));
		assertEquals("Silence", text(row(1), android.R.id.text1));
	}

	@Test
	public void rowTapPlayPauseStopDriveTheService()
	{
		open();
		rowTapPlayPauseStop("Silence");
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void lateBindOnFreshOpenLeavesLaterTrackPlaying()
	{
		lateBindLeavesLaterTrackPlaying("Silence");
	}

	@Test
	public void prevNextShuffleAndRepeat()
	{
		open();
		prevNextShuffleRepeat("Tone", "Silence", toasts(0, 2));
	}

	@Test
	public void streamTrackInfoShowsStatusPage() throws Exception
	{
		open();
		// The status page is one comma-separated line whose last field is the song title. The
		// dialog title ends with that field.
		page = "<html><body>3,1,10,100,5,128,Song A</body></html>";
		// Points the station entry at the local server, so the lookup fetches the page set above.
		item(2).uri = stream;
		contextMenu(2, R.string.audio_context_menu_track_info);
		Dialog dialog = trackInfo();
		assertTrue(text(dialog, R.id.title_text).endsWith("Song A"));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("Live stream", text(dialog, R.id.description_text));
	}

	@Test
	public void failedStatusPageIsNotAskedAgain() throws Exception
	{
		open();
		// A 404 makes the title fall back to the entry title alone. The failing address is kept in
		// lastBadHtml.
		status = 404;
		page = "gone";
		item(2).uri = stream;
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Station 230938", text(trackInfo(), R.id.title_text));
		assertEquals(item(2).uri, screen.lastBadHtml);

		ShadowDialog.getLatestDialog().dismiss();
		// The second request starts no lookup task because the address is remembered as bad, yet a
		// dialog is still shown.
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertNull(screen.trackInfoTask);
		trackInfo();
	}

	@Test
	public void assetTrackInfoSurvivesRecreation() throws Exception
	{
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog dialog = trackInfo();
		assertEquals("Tone", text(dialog, R.id.title_text));
		assertEquals("A short 440 Hz tone", text(dialog, R.id.description_text));

		recreate();
		assertTrue(screen.showingTrackInfo);
		// Android shows a managed dialog again after a recreation; Robolectric's showDialog keeps
		// its own list, which is not saved, so the test shows it as the framework would.
		screen.showDialog(2);
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotSame(dialog, again);
		assertEquals("Tone", text(again, R.id.title_text));
		assertEquals("A short 440 Hz tone", text(again, R.id.description_text));
		assertEquals("Tone", text(screen, R.id.track_title));
		assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void unopenableAssetShowsInfoNotAvailable() throws Exception
	{
		open();
		// An asset that cannot be opened still yields a dialog, titled with its path and described
		// as not available.
		item(1).uri = "missing.wav";
		contextMenu(1, R.string.audio_context_menu_track_info);
		Dialog dialog = trackInfo();
		assertEquals("missing.wav", text(dialog, R.id.title_text));
		assertEquals(screen.getString(R.string.track_info_not_available), text(dialog, R.id.description_text));
	}

	@Test
	public void shareRow()
	{
		open();
		// The share text is the listening_to string filled with the title, a space and the entry's
		// address.
		shareRow(2, screen.getString(R.string.listening_to, "Station 230938 " + item(2).uri));
	}

	@Test
	public void refreshFromOptionsMenuExpandsAgain()
	{
		open();
		handled.clear();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// While the refresh is pending, the menu item shows an action view; it is removed once
		// EXPAND has been handled.
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		pump();
		assertEquals(Arrays.asList("EXPAND"), names(handled, PM));
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void upGoesHome()
	{
		open();
		assertTrue(up());
	}

	/**
	 * Returns the most recent broadcast the application sent. It fails with an index error if none
	 * has been sent, so it is only called after the manager has handled an intent.
	 */
	private Intent lastBroadcast()
	{
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void managerTreatsOldFileAsStaleUnlessMaxAgeIsZero() throws Exception
	{
		open();
		File file = app.getFileStreamPath("Radio230938_playlist.json");
		String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// Rewrites the saved timestamp to 1, which makes the file far older than any maximum age,
		// so LOAD reports STALE.
		Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
		Intent load = new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", "Radio230938_playlist.json");
		manager.onHandleIntent(load);
		assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		// putExtra changes the same intent and returns it, so this repeats the LOAD with a maximum
		// age of 0. With that value the old file is loaded, with its three entries.
		manager.onHandleIntent(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		assertEquals(3, Radio230938_PlaylistManager.getPlaylist().size());
	}

	@Test
	public void cancelledExpandReportsOnce()
	{
		// Installs an empty playlist from an expander that was never run. CANCEL goes through
		// onStartCommand, so it takes effect before the EXPAND is handled.
		Radio230938_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("Radio230938/x", null).build());
		manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
		int before = shadowOf(app).getBroadcastIntents().size();
		manager.onHandleIntent(new Intent(PM + "action.EXPAND"));
		// Exactly one broadcast follows the cancelled expand, and the loading flag is cleared
		// afterwards.
		assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertFalse(Radio230938_PlaylistManager.isLoadingPlaylist(app));
	}

	@Test
	public void emptyPlaylistFileIsNotLoadedWithLoadError() throws Exception
	{
		// The shared check is given a supplier, so it can read this manager's loading flag.
		emptyPlaylistFileIsLoadError(PM, () -> Radio230938_PlaylistManager.isLoadingPlaylist(app));
	}
}

/*
 * Drives the Radio65570 screen through ScreenDriver, with 3-second tracks and a fresh
 * Radio65570_PlaylistManager service for each playlist intent. The tests cover the first launch,
 * where the arrays are expanded and saved, and later launches, where the saved file is read back.
 * They also cover playback controls, track info for stream and asset rows, the remembered bad
 * status page, sharing, the refresh spinner and recreation. The final tests call the manager
 * directly for its cancel and empty-file reports.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio65570Test extends ScreenDriver<Radio65570>
{
	public Radio65570Test()
	{
		// Every source is a 3 s track that prepares at once.
		super(Radio65570.class, 3000, 0);
	}

	@Before
	public void setUp()
	{
		// Sets the driver's hooks for this screen: skipBind, a new service per intent, and a
		// supplier for the current track-info task.
		skipBind = true;
		runManager = intent -> Robolectric.buildService(Radio65570_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		task = () -> screen.trackInfoTask;
		// The last field of the page, "Night Song", ends the stream dialog's title, and the 128
		// field appears as the bitrate.
		page = "<html><body>5,1,9,100,7,128,Night Song</body></html>";
	}

	@Test
	public void playlistExpandsThroughManagerThenLoadsFromSavedFile()
	{
		// First start: no saved file, so the manager expands the arrays and saves the result.
		assertEquals(Arrays.asList("LOAD", "EXPAND", "PLAY"), names(open(), ""));
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Test Tone", text(row(0), android.R.id.text1));
		assertEquals("Radio 65570 Live", text(row(2), android.R.id.text1));
		assertTrue(app.getFileStreamPath("Radio65570_playlist.json").exists());
		// The first launch plays the first track.
		assertEquals("Test Tone", text(screen, R.id.track_title));

		controller.pause().stop().destroy();
		// Destroying the screen makes the manager handle a single SAVE. The next launch loads the
		// fresh file, so no EXPAND appears.
		assertEquals(Arrays.asList("SAVE"), names(pump(), ""));
		// Next start: the saved file is fresh, so it is read back and no expansion runs.
		assertEquals(Arrays.asList("LOAD", "SAVE"), names(open(), ""));
		assertEquals("Quiet Moment", text(row(1), android.R.id.text1));
	}

	@Test
	public void rowTapAndPlayPauseStopDrivePlayback()
	{
		open();
		rowTapPlayPauseStop("Quiet Moment");
		// Tapping row 1 makes index 1 current in the playlist held by the audio service.
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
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
		prevNextShuffleRepeat("Test Tone", "Quiet Moment", toasts(0, 1, 2, 3, 4));
	}

	@Test
	public void streamTrackInfoShowsStatusPage() throws Exception
	{
		open();
		// The entry is changed in the service's playlist object, so the lookup for row 2 goes to
		// the local server.
		audio.getPlaylist().getItem(2).uri = stream;
		Dialog dialog = trackInfoOf(2);
		assertTrue(dialog.isShowing());
		assertTrue(text(dialog, R.id.title_text).endsWith("Night Song"));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
		assertEquals("The live stream", text(dialog, R.id.description_text));
	}

	@Test
	public void badStatusPageIsRememberedAndNotFetchedAgain() throws Exception
	{
		open();
		audio.getPlaylist().getItem(2).uri = stream;
		status = 404;
		Dialog dialog = trackInfoOf(2);
		// After the 404, the failing address is stored and the dialog shows only the entry title,
		// with no status text.
		assertEquals(stream, screen.lastBadHtml);
		assertEquals("Radio 65570 Live", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));

		dialog.dismiss();
		// The repeat request starts no task because the address is remembered, yet a dialog is
		// showing.
		contextMenu(2, R.string.audio_context_menu_track_info);
		idle();
		assertNull(screen.trackInfoTask);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void assetTrackInfoAndErrorToast() throws Exception
	{
		open();
		Dialog dialog = trackInfoOf(0);
		assertTrue(dialog.isShowing());
		assertEquals("Test Tone", text(dialog, R.id.title_text));
		assertEquals("A short tone", text(dialog, R.id.description_text));
		dialog.dismiss();

		// An asset that cannot be opened ends in a toast instead of the dialog.
		audio.getPlaylist().getItem(1).uri = "missing.wav";
		contextMenu(1, R.string.audio_context_menu_track_info);
		idle();
		assertEquals(screen.getString(R.string.cannot_get_track_info_mobile), ShadowToast.getTextOfLatestToast());
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void shareRowSendsItsTitle()
	{
		open();
		// On this screen the share text carries only the entry title, with no address.
		shareRow(1, screen.getString(R.string.listening_to, "Quiet Moment"));
	}

	@Test
	public void refreshFromOptionsMenuReexpandsWithSpinner()
	{
		open();
		// The spinner shows until the pumped EXPAND is handled, and the list still has three
		// entries afterwards.
		menu().performIdentifierAction(R.id.refresh, 0);
		assertNotNull(menu().findItem(R.id.refresh).getActionView());
		assertEquals(Arrays.asList("EXPAND"), names(pump(), ""));
		assertNull(menu().findItem(R.id.refresh).getActionView());
		assertEquals(3, list().getAdapter().getItemCount());
	}

	@Test
	public void trackInfoDialogAndTitleSurviveRecreation() throws Exception
	{
		open();
		// Opening info for row 1 does not change playback. After recreation, the dialog shows row
		// 1 while the now-playing title is still the first track.
		trackInfoOf(1);
		recreate();
		Dialog dialog = shown();
		assertEquals("Quiet Moment", text(dialog, R.id.title_text));
		assertEquals("Test Tone", text(screen, R.id.track_title));
		assertEquals(3, list().getAdapter().getItemCount());
	}

	@Test
	public void upGoesBackHome()
	{
		open();
		up();
	}
	@Test
	public void cancelledExpandReportsOneError()
	{
		String m = "com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.";
		// Both intents name the manager class explicitly. CANCEL is delivered through
		// onStartCommand before the empty playlist is installed and EXPAND is handled.
		Intent cancel = new Intent(m + "action.CANCEL", null, app, Radio65570_PlaylistManager.class);
		Intent expand = new Intent(m + "action.EXPAND", null, app, Radio65570_PlaylistManager.class);
		Radio65570_PlaylistManager manager = Robolectric.buildService(Radio65570_PlaylistManager.class).create().get();
		manager.onStartCommand(cancel, 0, 1);
		Radio65570_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Radio65570/list", null).build());
		manager.onHandleIntent(expand);
		// The cancelled expand must report exactly one error, CANCELLED_EXPANDING.
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors(m));
	}

	@Test
	public void emptyPlaylistFileIsNotLoadedWithLoadError() throws Exception
	{
		// Runs the shared empty-file check with this manager's prefix and its loading flag.
		emptyPlaylistFileIsLoadError("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.", () -> Radio65570_PlaylistManager.isLoading(app));
	}
}

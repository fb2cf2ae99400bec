/*
 * Robolectric tests of Radio65613 built on ScreenDriver's shared steps, with one manager instance
 * per test and its static current playlist cleared first. Its own tests check that a missing asset
 * still gets an info dialog without a lookup. They also check that a cancel delivered before an
 * expand yields exactly one CANCELLED_EXPANDING error.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio65613 as a user drives it: opened from the home screen, its playlist through its manager, playback
 * in AudioService. Started services are handed to the one AudioService and manager instance of each test.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65613Test extends ScreenDriver<Radio65613>
{
	/**
	 * Ends in a dot, so the helpers can append "action." or "broadcast." names.
	 */
	private static final String MANAGER = "com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.";
	private static final String EXPAND = MANAGER + "action.EXPAND";

	private Radio65613_PlaylistManager manager;

	public Radio65613Test()
	{
		super(Radio65613.class, 500, 0);
	}

	@Before
	public void setUp()
	{
		Radio65613_PlaylistManager.setCurrentPlaylist(null);
		manager = Robolectric.buildService(Radio65613_PlaylistManager.class).create().get();
		runManager = manager::onHandleIntent;
		// This screen keeps its running lookup in pendingTask.
		task = () -> screen.pendingTask;
		page = "<html><body>5,1,10,100,4,128,Song title</body></html>";
	}

	@Test
	public void listsPlaylistThroughManagerThenFromSavedFile()
	{
		expandsThenLoadsSavedFile(EXPAND, "Radio65613_playlist.json", () -> Radio65613_PlaylistManager.setCurrentPlaylist(null),
				"Low tone", "A short 660 Hz tone", "Station 65613");
	}

	@Test
	public void rowTapAndPlayPauseStopDriveTheService()
	{
		open();
		rowTapPlayPauseStop("High tone");
		assertEquals("0:00", text(screen, R.id.time_current));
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
		assertEquals("Low tone", audio.getTrackTitle());
		// Only the shuffle-off toast is left unchecked.
		prevNextShuffleRepeat("Low tone", "High tone", toasts(0, 2, 3, 4));
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatusPage() throws Exception
	{
		open();
		streamInfo("Station 65613\n\nSong title", "Stream is online\nListeners: 5 (4 in total)");
	}

	@Test
	public void trackInfoOfAStreamWithoutStatusPageShowsItsTitleOnly() throws Exception
	{
		status = 404;
		open();
		streamInfoWithoutStatusPage("Station 65613");
	}

	@Test
	public void trackInfoOfAnAssetShowsTitleAndDescription() throws Exception
	{
		open();
		assetInfo("Low tone", "A short 330 Hz tone");
	}

	@Test
	public void trackInfoOfAMissingAssetShowsTitleAndDescription() throws Exception
	{
		open();
		audio.getPlaylist().getItem(1).uri = "missing.wav";
		contextMenu(1, R.string.audio_context_menu_track_info);
		// No lookup is running for the missing asset, yet pumping still brings up a dialog with
		// its title and description.
		assertNull(screen.pendingTask);
		pump();
		Dialog info = shown();
		assertEquals("High tone", text(info, R.id.title_text));
		assertEquals("A short 660 Hz tone", text(info, R.id.description_text));
	}

	@Test
	public void cancelledExpandSendsOneError()
	{
		// Gives the manager a current playlist before the cancel arrives.
		Radio65613_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Radio65613/list", null).build());
		// CANCEL goes through onStartCommand and EXPAND straight to onHandleIntent, so the cancel
		// is already recorded when the expand runs.
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent(EXPAND));
		// Exactly one error broadcast, with the cancelled-expanding status.
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors(MANAGER));
	}

	@Test
	public void shareRowSendsItsTitleAndAddress()
	{
		open();
		shareRow(2, "Listening to Station 65613 http://localhost:8000/radio65613.pls");
	}

	@Test
	public void refreshFromOptionsMenuExpandsAgain()
	{
		open();
		refreshExpandsAgain(EXPAND);
	}

	@Test
	public void trackInfoDialogAndTitleSurviveRecreation() throws Exception
	{
		open();
		trackInfoSurvivesRecreation("Low tone");
	}

	@Test
	public void upArrowGoesBackToHome()
	{
		open();
		upArrowGoesHome();
	}

	@Test
	public void emptyPlaylistFileIsNotLoadedWithLoadError() throws Exception
	{
		emptyPlaylistFileIsLoadError(MANAGER, () -> Radio65613_PlaylistManager.isLoading(app));
	}
}

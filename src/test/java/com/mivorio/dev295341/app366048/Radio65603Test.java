/*
 * Robolectric tests of Radio65603 that mostly hand titles and strings to ScreenDriver's shared
 * steps. Every manager intent goes to the one manager built in setUp, and the playlist that class
 * keeps statically is cleared before each test. Its own test checks that shuffle and repeat modes
 * come back from the saved playlist file after a new AudioService is bound.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio65603 as a user drives it: opened from the home screen, its playlist through its manager, playback
 * in AudioService. Started services are handed to the one AudioService and manager instance of each test.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65603Test extends ScreenDriver<Radio65603>
{
	/**
	 * Compared against the full actions in handled.
	 */
	private static final String EXPAND = "com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.action.EXPAND";

	private Radio65603_PlaylistManager manager;

	public Radio65603Test()
	{
		super(Radio65603.class, 500, 0);
	}

	@Before
	public void setUp()
	{
		// The manager class keeps its current playlist statically; clearing it stops one test's
		// list reaching the next.
		Radio65603_PlaylistManager.setCurrentPlaylist(null);
		manager = Robolectric.buildService(Radio65603_PlaylistManager.class).create().get();
		// One instance handles every manager intent in the test.
		runManager = manager::onHandleIntent;
		// trackInfoOf and assetInfo read the running lookup through this.
		task = () -> screen.trackInfoTask;
		page = "<html><body>5,1,10,100,4,128,Song title</body></html>";
	}

	@Test
	public void listsPlaylistThroughManagerThenFromSavedFile()
	{
		// The forget step clears the static playlist before the second open, so the list must come
		// from the saved file.
		expandsThenLoadsSavedFile(EXPAND, "Radio65603_playlist.json", () -> Radio65603_PlaylistManager.setCurrentPlaylist(null),
				"Tone A", "A short 880 Hz tone", "Station 65603");
	}

	@Test
	public void shuffleAndRepeatComeBackWithTheSavedFile()
	{
		open();
		click(R.id.indicator_shuffle);
		// Repeat goes OFF, ONE_TRACK, ALL_TRACKS in shuffleRepeat's order, so two taps leave
		// ALL_TRACKS.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		controller.pause().stop().destroy();
		pump();
		// The next start: a new service, and the list back from its saved file.
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		Radio65603_PlaylistManager.setCurrentPlaylist(null);
		open();
		assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
	}

	@Test
	public void rowTapAndPlayPauseStopDriveTheService()
	{
		open();
		rowTapPlayPauseStop("Tone A an octave up");
		// After the stop the elapsed time reads zero.
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void lateBindOnFreshOpenLeavesLaterTrackPlaying()
	{
		lateBindLeavesLaterTrackPlaying("Tone A an octave up");
	}

	@Test
	public void prevNextAndShuffleRepeatToggles()
	{
		open();
		assertEquals("Tone A", audio.getTrackTitle());
		// The shuffle-off toast is left unchecked.
		prevNextShuffleRepeat("Tone A", "Tone A an octave up", toasts(0, 2, 3, 4));
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatusPage() throws Exception
	{
		open();
		streamInfo("Station 65603\n\nSong title", "Stream is online\nListeners: 5 (4 in total)");
	}

	@Test
	public void trackInfoOfAStreamWithoutStatusPageShowsItsTitleOnly() throws Exception
	{
		// Set before open so every status-page request from this test answers 404.
		status = 404;
		open();
		streamInfoWithoutStatusPage("Station 65603");
	}

	@Test
	public void trackInfoOfAnAssetShowsTitleAndDescription() throws Exception
	{
		open();
		assetInfo("Tone A", "A short 440 Hz tone");
	}

	@Test
	public void shareRowSendsItsTitleAndAddress()
	{
		open();
		shareRow(2, "Listening to Station 65603 http://localhost:8000/radio65603.pls");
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
		trackInfoSurvivesRecreation("Tone A");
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
		emptyPlaylistFileIsLoadError("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.", () -> Radio65603_PlaylistManager.isLoadingOrExpanding(app));
	}
}

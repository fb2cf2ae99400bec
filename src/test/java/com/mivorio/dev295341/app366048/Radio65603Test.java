package com.mivorio.dev295341.app366048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import java.util.List;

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
	private static final String EXPAND = "com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.action.EXPAND";

	private Radio65603_PlaylistManager manager;

	public Radio65603Test()
	{
		super(Radio65603.class, 500, 0);
	}

	@Before
	public void setUp()
	{
		Radio65603_PlaylistManager.setCurrentPlaylist(null);
		manager = Robolectric.buildService(Radio65603_PlaylistManager.class).create().get();
		runManager = manager::onHandleIntent;
		task = () -> screen.trackInfoTask;
		page = "<html><body>5,1,10,100,4,128,Song title</body></html>";
	}

	@Test
	public void listsPlaylistThroughManagerThenFromSavedFile()
	{
		expandsThenLoadsSavedFile(EXPAND, "Radio65603_playlist.json", () -> Radio65603_PlaylistManager.setCurrentPlaylist(null),
				"Tone A", "A short 880 Hz tone", "Station 65603");
	}

	@Test
	public void shuffleAndRepeatComeBackWithTheSavedFile()
	{
		open();
		click(R.id.indicator_shuffle);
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
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void lateBindOnFreshOpenLeavesLaterTrackPlaying()
	{
		// This list plays its second track; the screen opens fresh again and its bind connects after its list is set up.
		open();
		row(1).performClick();
		pump();
		controller.pause().stop().destroy();
		pump();
		// Robolectric connects a bind before the list arrives; here the connection is handed over by hand after it.
		ComponentName name = new ComponentName(app, AudioService.class);
		shadowOf(app).declareComponentUnbindable(name);
		open();
		shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(name, audio.onBind(null));
		pump();
		assertTrue(audio.isPlaying());
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertEquals("Tone A an octave up", audio.getTrackTitle());
	}

	@Test
	public void prevNextAndShuffleRepeatToggles()
	{
		open();
		assertEquals("Tone A", audio.getTrackTitle());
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
		String pm = "com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.", extra = "com.mivorio.dev295341.app366048.PlaylistManager.extra.";
		app.openFileOutput("Radio65603_playlist.json", 0).close();
		manager.onHandleIntent(new Intent(pm + "action.LOAD").putExtra(extra + "FILENAME", "Radio65603_playlist.json"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(pm + "broadcast.PLAYLIST_NOT_LOADED", sent.get(sent.size() - 1).getAction());
		assertEquals("ERROR_LOADING", sent.get(sent.size() - 1).getStringExtra(extra + "STATUS"));
		assertFalse(Radio65603_PlaylistManager.isLoadingOrExpanding(app));
	}
}

package com.mivorio.dev295341.app366048;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio65032 as a user drives it: opened from the home screen, its playlist loaded through
 * Radio65032_PlaylistManager, playing in a real AudioService; a status page on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65032Test extends ScreenDriver<Radio65032>
{
	private static final String MANAGER = "com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.";

	private Radio65032_PlaylistManager manager;

	public Radio65032Test()
	{
		// Every source is a long track that takes 100 ms to prepare; nothing is fetched.
		super(Radio65032.class, 60000, 100);
	}

	@Before
	public void setUp()
	{
		idleMillis = 300;
		manager = Robolectric.buildIntentService(Radio65032_PlaylistManager.class).create().get();
		runManager = manager::onHandleIntent;
		page = "<html><body>5,1,10,100,4,128,Song &amp; Title</body></html>";
		open();
	}

	private List<String> rows()
	{
		RecyclerView recycler = list();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++)
			rows.add(((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		return rows;
	}

	/** Opens track info for a row and waits for its lookup. */
	private void trackInfo(int row) throws Exception
	{
		contextMenu(row, R.string.audio_context_menu_track_info);
		await(screen.trackInfoTask);
	}

	@Test
	public void playlistLoadsThroughManagerAndBackFromSavedFile()
	{
		// No saved file: LOAD finds none, EXPAND builds the list (the station playlist stays a stream entry) and saves it.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), names(handled, MANAGER).subList(0, 2));
		assertEquals(Arrays.asList("First tone", "Second tone", "Station 65032"), rows());
		assertEquals(AudioItem.TrackType.STREAM, item(2).type);
		assertTrue(screen.getFileStreamPath("Radio65032_playlist.json").exists());

		controller.pause().stop().destroy();
		pump();
		handled.clear();
		open();
		assertEquals("LOAD", names(handled, MANAGER).get(0));
		assertFalse(names(handled, MANAGER).contains("EXPAND"));
		assertEquals(Arrays.asList("First tone", "Second tone", "Station 65032"), rows());
	}

	@Test
	public void rowTapAndPlayPauseStopDriveTheService()
	{
		// A fresh launch starts the first track once the list is there.
		assertTrue(audio.isPlaying());
		assertEquals("First tone", text(screen, R.id.track_title));
		rowTapPlayPauseStop("Second tone");
	}

	@Test
	public void prevNextAndShuffleRepeatToggles()
	{
		click(R.id.next);
		assertEquals("Second tone", text(screen, R.id.track_title));
		click(R.id.prev);
		assertEquals("First tone", audio.getTrackTitle());
		shuffleRepeat("Shuffle is on", "Shuffle is off", "Repeating the current song", "Repeating all songs", "Repeat is off");
	}

	@Test
	public void streamTrackInfoShowsStationStatus() throws Exception
	{
		item(2).uri = stream;
		trackInfo(2);
		assertEquals("Station 65032\n\nSong & Title", text(shown(), R.id.title_text));
		assertEquals("Stream is online\nListeners: 5 (4 in total)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				text(shown(), R.id.shoutcast_text));
		assertEquals("The station's live stream", text(shown(), R.id.description_text));
	}

	@Test
	public void failedStatusPageIsRememberedAndSkippedNextTime() throws Exception
	{
		status = 404;
		item(2).uri = stream;
		trackInfo(2);
		assertEquals(1, hits.get());
		// No info dialog follows (Robolectric's removeDialog forgets the progress dialog without closing it).
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		trackInfo(2);
		assertEquals(1, hits.get());
		assertEquals("Station 65032", text(shown(), R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void assetTrackInfoAndItsErrorToast() throws Exception
	{
		trackInfo(0);
		assertEquals("First tone", text(shown(), R.id.title_text));
		assertEquals("A short 440 Hz tone", text(shown(), R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();

		item(1).uri = "missing.wav";
		trackInfo(1);
		assertEquals("Could not get the track info", ShadowToast.getTextOfLatestToast());
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void shareRow()
	{
		shareRow(2, "Listening to Station 65032 http://localhost:8000/radio65032.pls");
	}

	@Test
	public void refreshFromOptionsMenu()
	{
		handled.clear();
		MenuItem refresh = menu().findItem(R.id.refresh);
		assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
		assertTrue(refresh.getActionView() instanceof ProgressBar);

		pump();
		assertEquals("EXPAND", names(handled, MANAGER).get(0));
		assertNull(refresh.getActionView());
		assertEquals(3, rows().size());
	}

	@Test
	public void dialogAndStateSurviveRecreation() throws Exception
	{
		item(2).uri = stream;
		trackInfo(2);
		recreate();

		assertEquals("Station 65032\n\nSong & Title", text(shown(), R.id.title_text));
		assertEquals("First tone", text(screen, R.id.track_title));
		assertTrue(audio.isPlaying());
		assertEquals("First tone", audio.getTrackTitle());
		assertEquals(3, rows().size());
	}

	@Test
	public void assetTrackInfoPendingAcrossRecreationBeforeTheListIsBack()
	{
		// The lookup is held back, so it is still pending when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		contextMenu(0, R.string.audio_context_menu_track_info);
		screen = controller.recreate().get();
		// Android prepares the restored progress dialog again before the list is back from the
		// manager; Robolectric keeps no managed dialogs, so the test shows it as Android would.
		screen.showDialog(3);
		pump();
		assertEquals(3, rows().size());
	}

	@Test
	public void upGoesBackToHome()
	{
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		up();
	}

	@Test
	public void emptyPlaylistFileIsNotLoadedWithLoadError() throws Exception
	{
		emptyPlaylistFileIsLoadError(MANAGER, () -> Radio65032_PlaylistManager.isLoading(app));
	}
}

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio65613 as a user drives it: opened from the home screen, its playlist through its manager, playback
 * in AudioService. Started services are handed to the one AudioService and manager instance of each test.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65613Test extends ScreenDriver<Radio65613>
{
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
		page = "<html><body>5,1,10,100,4,128,Song title</body></html>";
	}

	private Dialog trackInfo(int index) throws Exception
	{
		contextMenu(index, R.string.audio_context_menu_track_info);
		assertNotNull(screen.pendingTask);
		return await(screen.pendingTask);
	}

	@Test
	public void listsPlaylistThroughManagerThenFromSavedFile()
	{
		open();
		assertTrue(handled.contains(EXPAND));
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Low tone", text(row(0), android.R.id.text1));
		assertEquals("A short 660 Hz tone", text(row(1), android.R.id.text2));
		assertEquals("Station 65613", text(row(2), android.R.id.text1));
		assertTrue(screen.getFileStreamPath("Radio65613_playlist.json").exists());

		controller.pause().stop().destroy();
		pump();
		handled.clear();
		Radio65613_PlaylistManager.setCurrentPlaylist(null);
		open();
		assertFalse(handled.contains(EXPAND));
		assertEquals("Station 65613", text(row(2), android.R.id.text1));
	}

	@Test
	public void rowTapAndPlayPauseStopDriveTheService()
	{
		open();
		row(1).performClick();
		pump();
		assertTrue(audio.isPlaying());
		assertEquals("High tone", audio.getTrackTitle());
		assertEquals("High tone", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals("High tone", audio.getTrackTitle());

		click(R.id.stop);
		assertTrue(audio.isStopped());
		assertEquals("", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void prevNextAndShuffleRepeatToggles()
	{
		open();
		assertEquals("Low tone", audio.getTrackTitle());
		click(R.id.next);
		assertEquals("High tone", audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Low tone", audio.getCurrentItem().title);

		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, audio.getShuffleMode());

		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		Playlist.PlaylistRepeatMode[] modes = {Playlist.PlaylistRepeatMode.ONE_TRACK,
				Playlist.PlaylistRepeatMode.ALL_TRACKS, Playlist.PlaylistRepeatMode.OFF};
		for (int i = 0; i < 3; i++)
		{
			click(R.id.indicator_repeat);
			assertEquals(modes[i], audio.getPlaylist().repeatMode);
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatusPage() throws Exception
	{
		open();
		audio.getPlaylist().getItem(2).uri = stream;
		Dialog info = trackInfo(2);
		assertTrue(info.isShowing());
		assertEquals("Station 65613\n\nSong title", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 5 (4 in total)"));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
	}

	@Test
	public void trackInfoOfAStreamWithoutStatusPageShowsItsTitleOnly() throws Exception
	{
		status = 404;
		open();
		audio.getPlaylist().getItem(2).uri = stream;
		Dialog info = trackInfo(2);
		assertEquals("Station 65613", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("The station's live stream", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetShowsTitleAndDescription() throws Exception
	{
		open();
		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals("Low tone", text(info, R.id.title_text));
		assertEquals("A short 330 Hz tone", text(info, R.id.description_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertNull(screen.pendingTask);
	}

	@Test
	public void trackInfoOfAMissingAssetShowsTitleAndDescription() throws Exception
	{
		open();
		audio.getPlaylist().getItem(1).uri = "missing.wav";
		contextMenu(1, R.string.audio_context_menu_track_info);
		assertNull(screen.pendingTask);
		pump();
		Dialog info = shown();
		assertEquals("High tone", text(info, R.id.title_text));
		assertEquals("A short 660 Hz tone", text(info, R.id.description_text));
	}

	@Test
	public void cancelledExpandSendsOneError()
	{
		Radio65613_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Radio65613/list", null).build());
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(new Intent(EXPAND));
		List<String> errors = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ((MANAGER + "broadcast.ERROR").equals(i.getAction()))
				errors.add(i.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS"));
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
	}

	@Test
	public void shareRowSendsItsTitleAndAddress()
	{
		open();
		contextMenu(2, R.string.audio_context_menu_share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Station 65613 http://localhost:8000/radio65613.pls", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshFromOptionsMenuExpandsAgain()
	{
		open();
		handled.clear();
		MenuItem refresh = menu().findItem(R.id.refresh);
		menu().performIdentifierAction(R.id.refresh, 0);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		pump();
		assertTrue(handled.contains(EXPAND));
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(3, list().getAdapter().getItemCount());
	}

	@Test
	public void trackInfoDialogAndTitleSurviveRecreation() throws Exception
	{
		open();
		Radio65613 before = screen;
		trackInfo(0);
		recreate();
		assertNotSame(before, screen);
		Dialog info = shown();
		assertEquals("Low tone", text(info, R.id.title_text));
		assertEquals("Low tone", text(screen, R.id.track_title));
	}

	@Test
	public void upArrowGoesBackToHome()
	{
		open();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				toolbar.getChildAt(i).performClick();
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}
}

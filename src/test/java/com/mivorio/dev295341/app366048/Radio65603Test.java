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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
		page = "<html><body>5,1,10,100,4,128,Song title</body></html>";
	}

	private Dialog trackInfo(int index) throws Exception
	{
		contextMenu(index, R.string.audio_context_menu_track_info);
		assertNotNull(screen.trackInfoTask);
		return await(screen.trackInfoTask);
	}

	@Test
	public void listsPlaylistThroughManagerThenFromSavedFile()
	{
		open();
		assertTrue(handled.contains(EXPAND));
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Tone A", text(row(0), android.R.id.text1));
		assertEquals("A short 880 Hz tone", text(row(1), android.R.id.text2));
		assertEquals("Station 65603", text(row(2), android.R.id.text1));
		assertTrue(screen.getFileStreamPath("Radio65603_playlist.json").exists());

		controller.pause().stop().destroy();
		pump();
		handled.clear();
		Radio65603_PlaylistManager.setCurrentPlaylist(null);
		open();
		assertFalse(handled.contains(EXPAND));
		assertEquals("Station 65603", text(row(2), android.R.id.text1));
	}

	@Test
	public void rowTapAndPlayPauseStopDriveTheService()
	{
		open();
		row(1).performClick();
		pump();
		assertTrue(audio.isPlaying());
		assertEquals("Tone A an octave up", audio.getTrackTitle());
		assertEquals("Tone A an octave up", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals("Tone A an octave up", audio.getTrackTitle());

		click(R.id.stop);
		assertTrue(audio.isStopped());
		assertEquals("", text(screen, R.id.track_title));
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void prevNextAndShuffleRepeatToggles()
	{
		open();
		assertEquals("Tone A", audio.getTrackTitle());
		click(R.id.next);
		assertEquals("Tone A an octave up", audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone A", audio.getCurrentItem().title);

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
		assertEquals("Station 65603\n\nSong title", text(info, R.id.title_text));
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
		assertEquals("Station 65603", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("The station's live stream", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetShowsTitleAndDescription() throws Exception
	{
		open();
		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals("Tone A", text(info, R.id.title_text));
		assertEquals("A short 440 Hz tone", text(info, R.id.description_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void shareRowSendsItsTitleAndAddress()
	{
		open();
		contextMenu(2, R.string.audio_context_menu_share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Station 65603 http://localhost:8000/radio65603.pls", sent.getStringExtra(Intent.EXTRA_TEXT));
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
		Radio65603 before = screen;
		trackInfo(0);
		recreate();
		assertNotSame(before, screen);
		Dialog info = shown();
		assertEquals("Tone A", text(info, R.id.title_text));
		assertEquals("Tone A", text(screen, R.id.track_title));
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

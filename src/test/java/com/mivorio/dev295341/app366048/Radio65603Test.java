package com.mivorio.dev295341.app366048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio65603 as a user drives it: opened from the home screen, its playlist through its manager, playback
 * in AudioService. Started services are handed to the one AudioService and manager instance of each test.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65603Test
{
	private static final String EXPAND = "com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.action.EXPAND";

	private Application app;
	private AudioService audio;
	private Radio65603_PlaylistManager manager;
	private ActivityController<Radio65603> controller;
	private final List<String> handled = new ArrayList<>();
	private HttpServer server;
	private int status = 200;

	@Before
	public void setUp() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Radio65603_PlaylistManager.setCurrentPlaylist(null);
		app = RuntimeEnvironment.getApplication();
		audio = Robolectric.buildService(AudioService.class).create().get();
		manager = Robolectric.buildService(Radio65603_PlaylistManager.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>5,1,10,100,4,128,Song title</body></html>".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/** Runs the main looper and hands every started service intent to its service until nothing is left. */
	private void pump()
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
		{
			handled.add(i.getAction());
			if (i.getComponent().getClassName().equals(AudioService.class.getName()))
				audio.onStartCommand(i, 0, 1);
			else if (i.getComponent().getClassName().equals(Radio65603_PlaylistManager.class.getName()))
				manager.onHandleIntent(i);
		}
	}

	private Radio65603 open()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int at = Arrays.asList(HomeActivity.SCREENS).indexOf(Radio65603.class);
		list.performItemClick(null, at, at);
		controller = Robolectric.buildActivity(Radio65603.class, shadowOf(home).getNextStartedActivity()).setup();
		pump();
		return controller.get();
	}

	private static View row(Radio65603 s, int index)
	{
		return ((RecyclerView) s.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	/** Text of a view in a row, dialog or screen; null when the view is hidden. */
	private static String text(Object in, int id)
	{
		View v = in instanceof Dialog ? ((Dialog) in).findViewById(id)
				: in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id);
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	private static void click(Radio65603 s, int id)
	{
		s.findViewById(id).performClick();
	}

	/** Long-presses a row and picks the context-menu entry with the given title. */
	private static void contextMenu(Radio65603 s, int index, int titleRes)
	{
		row(s, index).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (s.getString(titleRes).equals(items.getItemAtPosition(i).toString()))
				shadowOf(items).performItemClick(i);
	}

	private Dialog trackInfo(Radio65603 s, int index) throws Exception
	{
		contextMenu(s, index, R.string.audio_context_menu_track_info);
		TrackInfoTask task = s.trackInfoTask;
		assertNotNull(task);
		task.get(10, TimeUnit.SECONDS);
		pump();
		return ShadowDialog.getLatestDialog();
	}

	private static MenuItem menuItem(Radio65603 s, int id)
	{
		return ((Toolbar) s.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private String streamAddress()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@Test
	public void listsPlaylistThroughManagerThenFromSavedFile()
	{
		Radio65603 s = open();
		assertTrue(handled.contains(EXPAND));
		assertEquals(3, ((RecyclerView) s.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone A", text(row(s, 0), android.R.id.text1));
		assertEquals("A short 880 Hz tone", text(row(s, 1), android.R.id.text2));
		assertEquals("Station 65603", text(row(s, 2), android.R.id.text1));
		assertTrue(s.getFileStreamPath("Radio65603_playlist.json").exists());

		controller.pause().stop().destroy();
		pump();
		handled.clear();
		Radio65603_PlaylistManager.setCurrentPlaylist(null);
		Radio65603 again = open();
		assertFalse(handled.contains(EXPAND));
		assertEquals("Station 65603", text(row(again, 2), android.R.id.text1));
	}

	@Test
	public void rowTapAndPlayPauseStopDriveTheService()
	{
		Radio65603 s = open();
		row(s, 1).performClick();
		pump();
		assertTrue(audio.isPlaying());
		assertEquals("Tone A an octave up", audio.getTrackTitle());
		assertEquals("Tone A an octave up", text(s, R.id.track_title));
		assertEquals(View.VISIBLE, s.findViewById(R.id.pause).getVisibility());

		click(s, R.id.pause);
		pump();
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, s.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.pause).getVisibility());

		click(s, R.id.play);
		pump();
		assertTrue(audio.isPlaying());
		assertEquals("Tone A an octave up", audio.getTrackTitle());

		click(s, R.id.stop);
		pump();
		assertTrue(audio.isStopped());
		assertEquals("", text(s, R.id.track_title));
		assertEquals("0:00", text(s, R.id.time_current));
	}

	@Test
	public void prevNextAndShuffleRepeatToggles()
	{
		Radio65603 s = open();
		assertEquals("Tone A", audio.getTrackTitle());
		click(s, R.id.next);
		pump();
		assertEquals("Tone A an octave up", audio.getCurrentItem().title);
		click(s, R.id.prev);
		pump();
		assertEquals("Tone A", audio.getCurrentItem().title);

		click(s, R.id.indicator_shuffle);
		assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(s.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(s, R.id.indicator_shuffle);
		assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, audio.getShuffleMode());

		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		Playlist.PlaylistRepeatMode[] modes = {Playlist.PlaylistRepeatMode.ONE_TRACK,
				Playlist.PlaylistRepeatMode.ALL_TRACKS, Playlist.PlaylistRepeatMode.OFF};
		for (int i = 0; i < 3; i++)
		{
			click(s, R.id.indicator_repeat);
			assertEquals(modes[i], audio.getPlaylist().repeatMode);
			assertEquals(s.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void trackInfoOfAStreamShowsItsStatusPage() throws Exception
	{
		Radio65603 s = open();
		audio.getPlaylist().getItem(2).uri = streamAddress();
		Dialog info = trackInfo(s, 2);
		assertTrue(info.isShowing());
		assertEquals("Station 65603\n\nSong title", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 5 (4 in total)"));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
	}

	@Test
	public void trackInfoOfAStreamWithoutStatusPageShowsItsTitleOnly() throws Exception
	{
		status = 404;
		Radio65603 s = open();
		audio.getPlaylist().getItem(2).uri = streamAddress();
		Dialog info = trackInfo(s, 2);
		assertEquals("Station 65603", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("The station's live stream", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetShowsTitleAndDescription() throws Exception
	{
		Radio65603 s = open();
		Dialog info = trackInfo(s, 0);
		assertTrue(info.isShowing());
		assertEquals("Tone A", text(info, R.id.title_text));
		assertEquals("A short 440 Hz tone", text(info, R.id.description_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertNull(s.trackInfoTask);
	}

	@Test
	public void shareRowSendsItsTitleAndAddress()
	{
		Radio65603 s = open();
		contextMenu(s, 2, R.string.audio_context_menu_share);
		Intent sent = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Station 65603 http://localhost:8000/radio65603.pls", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshFromOptionsMenuExpandsAgain()
	{
		Radio65603 s = open();
		handled.clear();
		MenuItem refresh = menuItem(s, R.id.refresh);
		((Toolbar) s.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		pump();
		assertTrue(handled.contains(EXPAND));
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(3, ((RecyclerView) s.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void trackInfoDialogAndTitleSurviveRecreation() throws Exception
	{
		Radio65603 s = open();
		trackInfo(s, 0);
		controller.recreate();
		pump();
		Radio65603 again = controller.get();
		assertNotSame(s, again);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone A", text(info, R.id.title_text));
		assertEquals("Tone A", text(again, R.id.track_title));
	}

	@Test
	public void upArrowGoesBackToHome()
	{
		Radio65603 s = open();
		Toolbar toolbar = (Toolbar) s.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				toolbar.getChildAt(i).performClick();
		Intent up = shadowOf(s).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(s.isFinishing());
	}
}

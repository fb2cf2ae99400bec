package com.mivorio.dev295341.app366048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio65032 as a user drives it: opened from the home screen, its playlist loaded through
 * Radio65032_PlaylistManager, playing in a real AudioService; a status page on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65032Test
{
	private Application app;
	private ServiceController<AudioService> audioController;
	private AudioService audio;
	private Radio65032_PlaylistManager manager;
	private final List<String> managerActions = new ArrayList<>();
	private ActivityController<Radio65032> controller;
	private Radio65032 screen;
	private HttpServer server;
	private String stream;
	private int status = 200;
	private int pageRequests;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Every source is a long track that takes 100 ms to prepare; nothing is fetched.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		audioController = Robolectric.buildService(AudioService.class).create();
		audio = audioController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		manager = Robolectric.buildIntentService(Radio65032_PlaylistManager.class).create().get();

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			pageRequests++;
			byte[] body = "<html><body>5,1,10,100,4,128,Song &amp; Title</body></html>".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		open();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	/** Taps the screen's entry on the home screen and starts the activity it names. */
	private void open()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int position = Arrays.asList(HomeActivity.SCREENS).indexOf(Radio65032.class);
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(home).getNextStartedActivity();
		controller = Robolectric.buildActivity(Radio65032.class, intent).setup();
		screen = controller.get();
		pump();
	}

	/** Delivers the services the app started (manager and player) until none is left. */
	private void pump()
	{
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String action = intent.getAction();
			if (intent.getComponent().getClassName().equals(Radio65032_PlaylistManager.class.getName()))
			{
				managerActions.add(action.substring(action.lastIndexOf('.') + 1));
				manager.onHandleIntent(intent);
			}
			else if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				audioController.withIntent(intent).startCommand(0, 1);
			idle();
		}
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	private RecyclerView recycler()
	{
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 1600);
		return recycler;
	}

	private List<String> rows()
	{
		RecyclerView recycler = recycler();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++)
			rows.add(((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		return rows;
	}

	private AudioItem item(int row)
	{
		return ((PlaylistAdapter) recycler().getAdapter()).getItem(row);
	}

	/** Long-presses a row and chooses the context-menu entry of the given group. */
	private void chooseFromRowMenu(int row, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		recycler().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no entry of group " + group + " for row " + row);
	}

	/** Opens track info for a row and waits for its lookup. */
	private void trackInfo(int row) throws Exception
	{
		chooseFromRowMenu(row, 6);
		TrackInfoTask task = screen.trackInfoTask;
		if (task != null)
			task.get();
		idle();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		pump();
	}

	private String nowPlaying()
	{
		return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
	}

	private String dialogText(int id)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void playlistLoadsThroughManagerAndBackFromSavedFile()
	{
		// No saved file: LOAD finds none, EXPAND builds the list (the station playlist stays a stream entry) and saves it.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions.subList(0, 2));
		assertEquals(Arrays.asList("First tone", "Second tone", "Station 65032"), rows());
		assertEquals(AudioItem.TrackType.STREAM, item(2).type);
		assertTrue(screen.getFileStreamPath("Radio65032_playlist.json").exists());

		controller.pause().stop().destroy();
		pump();
		managerActions.clear();
		open();
		assertEquals("LOAD", managerActions.get(0));
		assertFalse(managerActions.contains("EXPAND"));
		assertEquals(Arrays.asList("First tone", "Second tone", "Station 65032"), rows());
	}

	@Test
	public void rowTapAndPlayPauseStopDriveTheService()
	{
		// A fresh launch starts the first track once the list is there.
		assertTrue(audio.isPlaying());
		assertEquals("First tone", nowPlaying());

		recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
		pump();
		assertTrue(audio.isPlaying());
		assertEquals("Second tone", audio.getTrackTitle());
		assertEquals("Second tone", nowPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals("Second tone", audio.getTrackTitle());

		click(R.id.stop);
		assertTrue(audio.isStopped());
		assertEquals("", nowPlaying());
	}

	@Test
	public void prevNextAndShuffleRepeatToggles()
	{
		click(R.id.next);
		assertEquals("Second tone", nowPlaying());
		click(R.id.prev);
		assertEquals("First tone", audio.getTrackTitle());

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, audio.getShuffleMode());

		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		Playlist.PlaylistRepeatMode[] modes = Playlist.PlaylistRepeatMode.values();
		for (int i = 0; i < 3; i++)
		{
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[(i + 1) % 3], audio.getPlaylist().repeatMode);
		}
	}

	@Test
	public void streamTrackInfoShowsStationStatus() throws Exception
	{
		item(2).uri = stream;
		trackInfo(2);
		assertEquals("Station 65032\n\nSong & Title", dialogText(R.id.title_text));
		assertEquals("Stream is online\nListeners: 5 (4 in total)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				dialogText(R.id.shoutcast_text));
		assertEquals("The station's live stream", dialogText(R.id.description_text));
	}

	@Test
	public void failedStatusPageIsRememberedAndSkippedNextTime() throws Exception
	{
		status = 404;
		item(2).uri = stream;
		trackInfo(2);
		assertEquals(1, pageRequests);
		// No info dialog follows (Robolectric's removeDialog forgets the progress dialog without closing it).
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		trackInfo(2);
		assertEquals(1, pageRequests);
		assertEquals("Station 65032", dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void assetTrackInfoAndItsErrorToast() throws Exception
	{
		trackInfo(0);
		assertEquals("First tone", dialogText(R.id.title_text));
		assertEquals("A short 440 Hz tone", dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();

		item(1).uri = "missing.wav";
		trackInfo(1);
		assertEquals("Could not get the track info", ShadowToast.getTextOfLatestToast());
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void shareRow()
	{
		chooseFromRowMenu(2, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Station 65032 http://localhost:8000/radio65032.pls", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshFromOptionsMenu()
	{
		managerActions.clear();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
		assertTrue(refresh.getActionView() instanceof ProgressBar);

		pump();
		assertEquals("EXPAND", managerActions.get(0));
		assertNull(refresh.getActionView());
		assertEquals(3, rows().size());
	}

	@Test
	public void dialogAndStateSurviveRecreation() throws Exception
	{
		item(2).uri = stream;
		trackInfo(2);
		controller.recreate();
		screen = controller.get();
		pump();

		assertEquals("Station 65032\n\nSong & Title", dialogText(R.id.title_text));
		assertEquals("First tone", nowPlaying());
		assertTrue(audio.isPlaying());
		assertEquals("First tone", audio.getTrackTitle());
		assertEquals(3, rows().size());
	}

	@Test
	public void upGoesBackToHome()
	{
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}

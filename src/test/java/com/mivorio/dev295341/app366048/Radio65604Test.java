package com.mivorio.dev295341.app366048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Radio65604 as a user drives it: opened from the home screen, its services run as Android would run them. */
@RunWith(RobolectricTestRunner.class)
public class Radio65604Test
{
	private static final String STATUS_PAGE = "<html><body>3,1,10,100,5,128,Test Song</body></html>";

	private Application app;
	private HttpServer server;
	private String stream;
	private volatile int statusCode = 200;
	private final AtomicInteger statusHits = new AtomicInteger();
	private ProxySelector systemProxies;
	private AudioService audio;
	private ActivityController<Radio65604> controller;
	private final List<String> handled = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int code = 404;
			String body = "";
			if (path.endsWith(".pls"))
			{
				code = 200;
				body = "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\n";
			}
			else if (path.equals("/7.html"))
			{
				statusHits.incrementAndGet();
				code = statusCode;
				body = STATUS_PAGE;
			}
			byte[] bytes = body.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		// The station playlist named by the track arrays (http://localhost:8000/...) is served by this server.
		systemProxies = ProxySelector.getDefault();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector.setDefault(new ProxySelector()
		{
			@Override
			public List<Proxy> select(URI uri)
			{
				return Collections.singletonList(uri.getPort() == 8000 ? proxy : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e)
			{
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// As Android would, binding AudioService hands the screen its ServiceBinder.
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
	}

	@After
	public void tearDown()
	{
		ProxySelector.setDefault(systemProxies);
		server.stop(0);
	}

	/** Taps the screen's entry on the home screen and opens what it starts. */
	private Radio65604 open()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView entries = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int entry = Arrays.asList(HomeActivity.SCREENS).indexOf(Radio65604.class);
		entries.performItemClick(null, entry, entry);
		controller = Robolectric.buildActivity(Radio65604.class, shadowOf(home).getNextStartedActivity()).setup();
		drain();
		return controller.get();
	}

	/** Runs the services the screen started: the playlist manager's intents, AudioService's commands. */
	private void drain()
	{
		idle();
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle())
		{
			handled.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
			if (next.getComponent().getClassName().equals(AudioService.class.getName()))
				audio.onStartCommand(next, 0, 1);
			else
				Robolectric.buildService(Radio65604_PlaylistManager.class, next).create().get().onHandleIntent(next);
		}
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private RecyclerView list()
	{
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private View row(int position)
	{
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String text(int id)
	{
		return text(controller.get().getWindow().getDecorView(), id);
	}

	private void click(int id)
	{
		controller.get().findViewById(id).performClick();
		drain();
	}

	/** Long-presses a row and picks an entry of its context menu. */
	private void contextMenu(int position, int titleRes)
	{
		row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
		{
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(app.getString(titleRes)))
			{
				shadowOf(menu).clickOnItem(i);
				drain();
				return;
			}
		}
		fail("no context entry " + app.getString(titleRes));
	}

	/** Lets the running lookup finish and returns the track info dialog it opened. */
	private Dialog awaitInfo() throws Exception
	{
		TrackInfoTask task = controller.get().trackInfoTask;
		if (task != null)
			task.get(10, TimeUnit.SECONDS);
		idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	private Menu optionsMenu()
	{
		// The toolbar fills its menu on the next frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
	}

	@Test
	public void listExpandsThroughTheManagerAndComesBackFromTheSavedFile()
	{
		open();
		assertTrue(handled.contains("EXPAND"));
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals("Tone C", text(row(0), android.R.id.text1));
		assertEquals("Station 65604", text(row(2), android.R.id.text1));
		assertEquals(stream, audio.getPlaylist().getItem(2).uri);
		// The first track starts on its own
		assertEquals("Tone C", audio.getCurrentItem().title);

		controller.pause().stop().destroy();
		drain();
		handled.clear();
		open();
		assertTrue(handled.contains("LOAD"));
		assertFalse(handled.contains("EXPAND"));
		assertEquals("A short 659 Hz tone", text(row(1), android.R.id.text2));
		assertEquals(stream, audio.getPlaylist().getItem(2).uri);
	}

	@Test
	public void rowTapPlayPauseAndStopDriveTheServiceAndTheTitle()
	{
		Radio65604 screen = open();
		row(1).performClick();
		drain();
		assertTrue(audio.isPlaying());
		assertEquals("Tone E", audio.getCurrentItem().title);
		assertEquals("Tone E", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals("Tone E", audio.getCurrentItem().title);

		click(R.id.stop);
		assertTrue(audio.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void prevNextAndTheShuffleAndRepeatToggles()
	{
		open();
		click(R.id.next);
		assertEquals("Tone E", audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone C", audio.getCurrentItem().title);

		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, audio.getShuffleMode());
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		Playlist.PlaylistRepeatMode[] modes = {Playlist.PlaylistRepeatMode.ONE_TRACK,
				Playlist.PlaylistRepeatMode.ALL_TRACKS, Playlist.PlaylistRepeatMode.OFF};
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		for (int i = 0; i < modes.length; i++)
		{
			click(R.id.indicator_repeat);
			assertEquals(modes[i], audio.getPlaylist().repeatMode);
			assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void trackInfoOfTheStreamShowsTheStationStatusPage() throws Exception
	{
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		Dialog info = awaitInfo();
		assertEquals("Station 65604\n\nTest Song", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Stream is online\nListeners: 3 (5 in total)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				text(info.getWindow().getDecorView(), R.id.shoutcast_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception
	{
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog info = awaitInfo();
		assertEquals("Tone C", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A short 523 Hz tone", text(info.getWindow().getDecorView(), R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aFailedStatusPageShowsTheTitleOnlyAndIsNotFetchedAgain() throws Exception
	{
		statusCode = 404;
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		Dialog info = awaitInfo();
		assertEquals("Station 65604", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();

		contextMenu(2, R.string.audio_context_menu_track_info);
		assertTrue(awaitInfo().isShowing());
		assertEquals(1, statusHits.get());
	}

	@Test
	public void shareARowSendsItsLabel()
	{
		Radio65604 screen = open();
		contextMenu(2, R.string.audio_context_menu_share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Station 65604 " + stream, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListAgainWithASpinner()
	{
		open();
		handled.clear();
		Menu menu = optionsMenu();
		menu.performIdentifierAction(R.id.refresh, 0);
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		drain();
		assertEquals(Collections.singletonList("EXPAND"), handled);
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(3, list().getAdapter().getItemCount());
	}

	@Test
	public void theInfoDialogAndTheNowPlayingTitleSurviveRecreation() throws Exception
	{
		open();
		contextMenu(2, R.string.audio_context_menu_track_info);
		awaitInfo();
		controller.recreate();
		drain();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Station 65604\n\nTest Song", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Tone C", text(R.id.track_title));
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals(1, statusHits.get());
	}

	@Test
	public void upGoesBackToTheHomeScreen()
	{
		Radio65604 screen = open();
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}

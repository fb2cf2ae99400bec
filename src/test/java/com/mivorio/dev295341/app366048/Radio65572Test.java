package com.mivorio.dev295341.app366048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio65572Test
{
	private static final String MANAGER = "com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.action.";
	private AudioService audio;
	private ActivityController<Radio65572> controller;
	private Radio65572 screen;
	private HttpServer server;
	private int status = 200;

	@Before
	public void setUp()
	{
		// Every data source plays for half a second; the player prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		audio = Robolectric.setupService(AudioService.class);
		shadowOf(audio.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(audio, AudioService.class), audio.onBind(null));
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
	}

	/** Opens the screen through the home screen's entry and runs the services it starts. */
	private List<String> open()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int entry = Arrays.asList(HomeActivity.SCREENS).indexOf(Radio65572.class);
		assertEquals(home.getString(R.string.Radio65572_activity_title), list.getItemAtPosition(entry));
		list.performItemClick(null, entry, entry);
		controller = Robolectric.buildActivity(Radio65572.class, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		return run();
	}

	/** Hands each intent the app started to its service, as Android would; returns their actions. */
	private List<String> run()
	{
		List<String> actions = new ArrayList<>();
		idle();
		Intent intent;
		while ((intent = shadowOf(audio.getApplication()).getNextStartedService()) != null)
		{
			// Robolectric lists the bind intent too; binding is not a start command.
			if (intent.getAction().endsWith("audio.action.START"))
				continue;
			actions.add(intent.getAction());
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				audio.onStartCommand(intent, 0, 1);
			else if (intent.getComponent().getClassName().equals(Radio65572_PlaylistManager.class.getName()))
				Robolectric.buildIntentService(Radio65572_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			idle();
		}
		return actions;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position)
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		run();
	}

	/** Long-presses a row and picks an entry of its context menu (0 = track info, 1 = share). */
	private void contextMenu(int position, int entry)
	{
		assertTrue(row(position).performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		idle();
	}

	private MenuItem menuItem(int id)
	{
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void menu(int id)
	{
		assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
		run();
	}

	/** Waits for the running track-info lookup and returns the dialog the screen then shows. */
	private Dialog trackInfo() throws Exception
	{
		TrackInfoTask task = screen.trackInfoTask;
		if (task != null)
			task.get();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		View v = dialog.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	private String startServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>7,1,20,50,11,128,Band - Song</body></html>".getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@Test
	public void playlistExpandsThroughManagerThenLoadsFromSavedFile()
	{
		List<String> actions = open();
		assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND"), actions.subList(0, 2));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Station 65572", ((TextView) row(2).findViewById(android.R.id.text1)).getText().toString());

		controller.pause().stop().destroy();
		run();
		actions = open();
		assertTrue(actions.contains(MANAGER + "LOAD"));
		assertFalse(actions.contains(MANAGER + "EXPAND"));
		assertEquals("High tone", ((TextView) row(1).findViewById(android.R.id.text1)).getText().toString());
	}

	@Test
	public void rowTapAndTransportButtonsDrivePlayer()
	{
		open();
		// A fresh start plays the first track.
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals("Low tone", text(R.id.track_title));

		row(1).performClick();
		run();
		assertEquals("High tone", audio.getTrackTitle());
		assertEquals("High tone", text(R.id.track_title));
		assertTrue(row(1).isActivated());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals("High tone", audio.getTrackTitle());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void prevNextAndShuffleRepeatToggles()
	{
		open();
		click(R.id.next);
		assertEquals("High tone", audio.getTrackTitle());
		click(R.id.prev);
		assertEquals("Low tone", audio.getTrackTitle());

		Playlist playlist = audio.getPlaylist();
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		click(R.id.indicator_repeat);
		assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, playlist.repeatMode);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, playlist.repeatMode);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.PlaylistRepeatMode.OFF, playlist.repeatMode);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoForStreamShowsStationStatus() throws Exception
	{
		open();
		audio.getPlaylist().getItem(2).uri = startServer();
		contextMenu(2, 0);
		Dialog dialog = trackInfo();
		assertTrue(dialog.isShowing());
		assertEquals("Station 65572\n\nBand - Song", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 7 (11 in total)"));
		assertEquals("The station's live stream", text(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoForAssetShowsTitleAndDescription() throws Exception
	{
		open();
		contextMenu(0, 0);
		Dialog dialog = trackInfo();
		assertEquals("Low tone", text(dialog, R.id.title_text));
		assertEquals("A short 330 Hz tone", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoFailures() throws Exception
	{
		open();
		// A stream whose status page fails still gets the title-only dialog.
		status = 404;
		audio.getPlaylist().getItem(2).uri = startServer();
		contextMenu(2, 0);
		Dialog dialog = trackInfo();
		assertEquals("Station 65572", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		dialog.dismiss();

		// An asset that cannot be opened removes the progress dialog and opens no info dialog.
		audio.getPlaylist().getItem(0).uri = "missing.wav";
		contextMenu(0, 0);
		assertNull(screen.pendingItem);
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
	}

	@Test
	public void shareRowSendsItsText()
	{
		open();
		contextMenu(1, 1);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to High tone", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshFromMenuExpandsAgain()
	{
		open();
		assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
		assertNotNull(menuItem(R.id.refresh).getActionView());
		List<String> actions = run();
		assertEquals(MANAGER + "EXPAND", actions.get(0));
		assertNull(menuItem(R.id.refresh).getActionView());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void trackInfoDialogAndTitleSurviveRecreation() throws Exception
	{
		open();
		click(R.id.indicator_shuffle);
		contextMenu(1, 0);
		trackInfo();
		screen = controller.recreate().get();
		run();
		assertEquals("Low tone", text(R.id.track_title));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		// Android re-shows a managed dialog after recreation; Robolectric's Activity shadow does not, so
		// the test asks for it as Activity.onRestoreInstanceState would.
		assertTrue(screen.showingTrackInfo);
		screen.showDialog(2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("High tone", text(dialog, R.id.title_text));
		assertEquals("A short 660 Hz tone", text(dialog, R.id.description_text));
	}

	@Test
	public void upGoesToHomeScreen()
	{
		open();
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}

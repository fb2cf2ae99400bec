package com.mivorio.dev295341.app366048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio65570Test
{
	private Application app;
	private ServiceController<AudioService> audio;
	private ActivityController<Radio65570> controller;
	private Radio65570 radio;
	private HttpServer server;
	private int status = 200;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Every source is a 3 s track that prepares at once; the bound service is the real AudioService.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.get().onBind(null));
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
	}

	/** Opens the screen from the home screen's list and lets its playlist manager load the list. */
	private List<String> open()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int position = Arrays.asList(HomeActivity.SCREENS).indexOf(Radio65570.class);
		list.performItemClick(null, position, position);
		controller = Robolectric.buildActivity(Radio65570.class, shadowOf(home).getNextStartedActivity()).setup();
		radio = controller.get();
		return deliver();
	}

	/** Hands every intent the app started to its service, as Android would, until none is left. */
	private List<String> deliver()
	{
		List<String> done = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (intent.getAction().endsWith("audio.action.START"))
				continue; // a bind intent, which Robolectric lists too; the binding is set up in setUp
			if (intent.getComponent().getClassName().endsWith("AudioService"))
				audio.withIntent(intent).startCommand(0, 1);
			else
				Robolectric.buildService(Radio65570_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			done.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done;
	}

	private RecyclerView recycler()
	{
		RecyclerView recycler = (RecyclerView) radio.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	private String rowTitle(int row)
	{
		View v = recycler().findViewHolderForAdapterPosition(row).itemView;
		return ((TextView) v.findViewById(android.R.id.text1)).getText().toString();
	}

	private void click(int id)
	{
		radio.findViewById(id).performClick();
		deliver();
	}

	/** Long-presses a row (its context menu is built by the screen) and picks the entry titled titleRes. */
	private void contextMenu(int row, int titleRes)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(radio);
		recycler().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(radio.getString(titleRes)))
				radio.onContextItemSelected(menu.getItem(i));
	}

	private MenuItem menuItem(int id)
	{
		return ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Waits for the running track-info lookup, then lets its results reach the screen. */
	private Dialog awaitInfo() throws Exception
	{
		((AsyncTask<?, ?, ?>) radio.trackInfoTask).get();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private String text(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private String startStatusServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>5,1,9,100,7,128,Night Song</body></html>".getBytes("UTF-8");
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
		// First start: no saved file, so the manager expands the arrays and saves the result.
		assertEquals(Arrays.asList("LOAD", "EXPAND", "PLAY"), open());
		assertEquals(3, recycler().getAdapter().getItemCount());
		assertEquals("Test Tone", rowTitle(0));
		assertEquals("Radio 65570 Live", rowTitle(2));
		assertTrue(app.getFileStreamPath("Radio65570_playlist.json").exists());
		// The first launch plays the first track.
		assertEquals("Test Tone", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());

		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("SAVE"), deliver());
		// Next start: the saved file is fresh, so it is read back and no expansion runs.
		assertEquals(Arrays.asList("LOAD", "SAVE"), open());
		assertEquals("Quiet Moment", rowTitle(1));
	}

	@Test
	public void rowTapAndPlayPauseStopDrivePlayback()
	{
		open();
		recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
		deliver();
		assertTrue(audio.get().isPlaying());
		assertEquals("Quiet Moment", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		assertTrue(audio.get().isPaused());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());

		click(R.id.play);
		assertTrue(audio.get().isPlaying());
		assertEquals(1, audio.get().getPlaylist().getCurrentIndex());

		click(R.id.stop);
		assertTrue(audio.get().isStopped());
		assertEquals("", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void prevNextAndShuffleRepeatToggles()
	{
		open();
		click(R.id.next);
		assertEquals("Quiet Moment", audio.get().getTrackTitle());
		click(R.id.prev);
		assertEquals("Test Tone", audio.get().getTrackTitle());

		click(R.id.indicator_shuffle);
		assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals(radio.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());

		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		Playlist.PlaylistRepeatMode[] modes = {Playlist.PlaylistRepeatMode.ONE_TRACK,
				Playlist.PlaylistRepeatMode.ALL_TRACKS, Playlist.PlaylistRepeatMode.OFF};
		for (int i = 0; i < 3; i++)
		{
			click(R.id.indicator_repeat);
			assertEquals(radio.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], audio.get().getPlaylist().repeatMode);
		}
	}

	@Test
	public void streamTrackInfoShowsStatusPage() throws Exception
	{
		open();
		audio.get().getPlaylist().getItem(2).uri = startStatusServer();
		contextMenu(2, R.string.audio_context_menu_track_info);
		Dialog dialog = awaitInfo();
		assertTrue(dialog.isShowing());
		assertTrue(text(dialog, R.id.title_text).endsWith("Night Song"));
		assertTrue(text(dialog, R.id.shoutcast_text).contains(radio.getString(R.string.metadata_bitrate, 128)));
		assertEquals("The live stream", text(dialog, R.id.description_text));
	}

	@Test
	public void badStatusPageIsRememberedAndNotFetchedAgain() throws Exception
	{
		open();
		String url = startStatusServer();
		audio.get().getPlaylist().getItem(2).uri = url;
		status = 404;
		contextMenu(2, R.string.audio_context_menu_track_info);
		Dialog dialog = awaitInfo();
		assertEquals(url, radio.lastBadHtml);
		assertEquals("Radio 65570 Live", text(dialog, R.id.title_text));
		assertEquals("", text(dialog, R.id.shoutcast_text));

		dialog.dismiss();
		contextMenu(2, R.string.audio_context_menu_track_info);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(radio.trackInfoTask);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void assetTrackInfoAndErrorToast() throws Exception
	{
		open();
		contextMenu(0, R.string.audio_context_menu_track_info);
		Dialog dialog = awaitInfo();
		assertTrue(dialog.isShowing());
		assertEquals("Test Tone", text(dialog, R.id.title_text));
		assertEquals("A short tone", text(dialog, R.id.description_text));
		dialog.dismiss();

		// An asset that cannot be opened ends in a toast instead of the dialog.
		audio.get().getPlaylist().getItem(1).uri = "missing.wav";
		contextMenu(1, R.string.audio_context_menu_track_info);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(radio.getString(R.string.cannot_get_track_info_mobile), ShadowToast.getTextOfLatestToast());
		assertNull(radio.trackInfoTask);
	}

	@Test
	public void shareRowSendsItsTitle()
	{
		open();
		contextMenu(1, R.string.audio_context_menu_share);
		Intent send = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(radio.getString(R.string.listening_to, "Quiet Moment"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshFromOptionsMenuReexpandsWithSpinner()
	{
		open();
		((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertNotNull(menuItem(R.id.refresh).getActionView());
		assertEquals(Arrays.asList("EXPAND"), deliver());
		assertNull(menuItem(R.id.refresh).getActionView());
		assertEquals(3, recycler().getAdapter().getItemCount());
	}

	@Test
	public void trackInfoDialogAndTitleSurviveRecreation() throws Exception
	{
		open();
		contextMenu(1, R.string.audio_context_menu_track_info);
		awaitInfo();
		radio = controller.recreate().get();
		deliver();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Quiet Moment", text(dialog, R.id.title_text));
		assertEquals("Test Tone", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
		assertEquals(3, recycler().getAdapter().getItemCount());
	}

	@Test
	public void upGoesBackHome()
	{
		open();
		shadowOf(radio).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
		assertTrue(radio.isFinishing());
	}
	@Test
	public void cancelledExpandReportsOneError()
	{
		String m = "com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.";
		Intent cancel = new Intent(m + "action.CANCEL", null, app, Radio65570_PlaylistManager.class);
		Intent expand = new Intent(m + "action.EXPAND", null, app, Radio65570_PlaylistManager.class);
		Radio65570_PlaylistManager manager = Robolectric.buildService(Radio65570_PlaylistManager.class).create().get();
		manager.onStartCommand(cancel, 0, 1);
		Radio65570_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Radio65570/list", null).build());
		manager.onHandleIntent(expand);
		List<String> errors = new ArrayList<>();
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (sent.getAction().equals(m + "broadcast.ERROR"))
				errors.add(sent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS"));
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
	}
}

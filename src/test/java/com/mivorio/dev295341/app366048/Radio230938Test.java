package com.mivorio.dev295341.app366048;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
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

@RunWith(RobolectricTestRunner.class)
public class Radio230938Test
{
	private static final String PM = "com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev295341.app366048.PlaylistManager.extra.";

	private Application app;
	private AudioService audio;
	private Radio230938_PlaylistManager manager;
	private final List<String> handled = new ArrayList<>();
	private ActivityController<Radio230938> controller;
	private Radio230938 screen;
	private HttpServer server;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		Radio230938_PlaylistManager.setPlaylist(null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		audio = Robolectric.setupService(AudioService.class);
		manager = Robolectric.setupService(Radio230938_PlaylistManager.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
	}

	/** Opens the screen from the home screen's first entry and runs what it asks the services for. */
	private void open()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, 0, 0);
		controller = Robolectric.buildActivity(Radio230938.class, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		pump();
	}

	/** Hands every started intent to the playlist manager or the player, with their broadcasts, until none is left. */
	private void pump()
	{
		shadowOf(getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String cls = intent.getComponent().getClassName();
			if (cls.equals(Radio230938_PlaylistManager.class.getName()))
			{
				handled.add(intent.getAction().substring(PM.length() + "action.".length()));
				manager.onHandleIntent(intent);
			}
			else if (cls.equals(AudioService.class.getName()))
				audio.onStartCommand(intent, 0, 1);
			shadowOf(getMainLooper()).idle();
		}
	}

	private View row(int position)
	{
		screen.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.recyclerView.layout(0, 0, 480, 800);
		return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowTitle(int position)
	{
		return ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
	}

	private AudioItem item(int position)
	{
		return ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(position);
	}

	/** Long-presses a row and picks the context-menu entry with that title. */
	private void contextItem(int position, int titleRes)
	{
		assertTrue(row(position).performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (screen.getString(titleRes).equals(String.valueOf(items.getItemAtPosition(i))))
				items.performItemClick(null, i, i);
		shadowOf(getMainLooper()).idle();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		pump();
	}

	private String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Runs the running track-info lookup to its end and returns the info dialog it opens. */
	private Dialog trackInfo() throws Exception
	{
		if (screen.trackInfoTask != null)
			screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void playlistExpandsThroughManagerAndReloadsFromSavedFile()
	{
		open();
		assertEquals(Arrays.asList("LOAD", "EXPAND"), handled);
		assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
		assertEquals("Tone", rowTitle(0));
		assertEquals("Station 230938", rowTitle(2));
		assertTrue(app.getFileStreamPath("Radio230938_playlist.json").exists());
		// A fresh launch starts the first track.
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

		controller.pause().stop().destroy();
		pump();
		handled.clear();
		open();
		assertEquals(Arrays.asList("LOAD", "SAVE"), handled);
		assertEquals("Silence", rowTitle(1));
	}

	@Test
	public void rowTapPlayPauseStopDriveTheService()
	{
		open();
		row(1).performClick();
		pump();
		assertEquals("Silence", audio.getTrackTitle());
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals("Silence", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals("Silence", audio.getTrackTitle());

		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
		assertEquals("", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void prevNextShuffleAndRepeat()
	{
		open();
		click(R.id.next);
		assertEquals("Silence", audio.getTrackTitle());
		click(R.id.prev);
		assertEquals("Tone", audio.getTrackTitle());

		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, audio.getShuffleMode());

		click(R.id.indicator_repeat);
		assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.PlaylistRepeatMode.OFF, audio.getPlaylist().repeatMode);
	}

	private String serve(final int status, final String page) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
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
	public void streamTrackInfoShowsStatusPage() throws Exception
	{
		open();
		item(2).uri = serve(200, "<html><body>3,1,10,100,5,128,Song A</body></html>");
		contextItem(2, R.string.audio_context_menu_track_info);
		Dialog dialog = trackInfo();
		assertTrue(text(dialog, R.id.title_text).endsWith("Song A"));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("Live stream", text(dialog, R.id.description_text));
	}

	@Test
	public void failedStatusPageIsNotAskedAgain() throws Exception
	{
		open();
		item(2).uri = serve(404, "gone");
		contextItem(2, R.string.audio_context_menu_track_info);
		assertEquals("Station 230938", text(trackInfo(), R.id.title_text));
		assertEquals(item(2).uri, screen.lastBadHtml);

		ShadowDialog.getLatestDialog().dismiss();
		contextItem(2, R.string.audio_context_menu_track_info);
		assertNull(screen.trackInfoTask);
		trackInfo();
	}

	@Test
	public void assetTrackInfoSurvivesRecreation() throws Exception
	{
		open();
		contextItem(0, R.string.audio_context_menu_track_info);
		Dialog dialog = trackInfo();
		assertEquals("Tone", text(dialog, R.id.title_text));
		assertEquals("A short 440 Hz tone", text(dialog, R.id.description_text));

		controller.recreate();
		screen = controller.get();
		pump();
		assertTrue(screen.showingTrackInfo);
		// Android shows a managed dialog again after a recreation; Robolectric's showDialog keeps
		// its own list, which is not saved, so the test shows it as the framework would.
		screen.showDialog(2);
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotSame(dialog, again);
		assertEquals("Tone", text(again, R.id.title_text));
		assertEquals("A short 440 Hz tone", text(again, R.id.description_text));
		assertEquals("Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void unopenableAssetShowsInfoNotAvailable() throws Exception
	{
		open();
		item(1).uri = "missing.wav";
		contextItem(1, R.string.audio_context_menu_track_info);
		Dialog dialog = trackInfo();
		assertEquals("missing.wav", text(dialog, R.id.title_text));
		assertEquals(screen.getString(R.string.track_info_not_available), text(dialog, R.id.description_text));
	}

	@Test
	public void shareRow()
	{
		open();
		contextItem(2, R.string.audio_context_menu_share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Station 230938 " + item(2).uri),
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshFromOptionsMenuExpandsAgain()
	{
		open();
		handled.clear();
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		pump();
		assertEquals(Arrays.asList("EXPAND"), handled);
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void upGoesHome()
	{
		open();
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	private Intent lastBroadcast()
	{
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void managerTreatsOldFileAsStaleUnlessMaxAgeIsZero() throws Exception
	{
		open();
		File file = app.getFileStreamPath("Radio230938_playlist.json");
		String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
		Intent load = new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", "Radio230938_playlist.json");
		manager.onHandleIntent(load);
		assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		manager.onHandleIntent(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		assertEquals(3, Radio230938_PlaylistManager.getPlaylist().size());
	}

	@Test
	public void cancelledExpandReportsOnce()
	{
		Radio230938_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("Radio230938/x", null).build());
		manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
		int before = shadowOf(app).getBroadcastIntents().size();
		manager.onHandleIntent(new Intent(PM + "action.EXPAND"));
		assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertFalse(Radio230938_PlaylistManager.isLoadingPlaylist(app));
	}
}

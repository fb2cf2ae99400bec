/*
 * Drives AudioService through start commands on a bound instance, with ShadowMediaPlayer faking
 * playback and the main looper's clock advanced by hand. broadcasts() turns the sent broadcasts
 * into short strings such as "Playing:A" and clears them, so each assertion sees only what the
 * last step caused.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String P = "com.mivorio.dev295341.app366048.";
	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Every source is a 3 s track that takes 100 ms to prepare; nothing is fetched.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// The binder holds a reference to the service; tests call its methods directly and also
		// send it intents through the controller.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
		// Two file entries titled A and B; track index 0 is A.
		playlist = new Playlist.PlaylistExpander("Radio/list", null)
				.expand(new String[] { "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3" },
						new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "file", "file" })
				.build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int index)
	{
		Intent intent = new Intent(action, null, app, AudioService.class);
		// -2 means no TRACK_INDEX extra, for actions that work on the current track.
		if(index != -2)
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		controller.withIntent(intent).startCommand(0, 1);
		// 200 ms covers the 100 ms prepare time, so the Playing broadcast is already out when send
		// returns.
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
	}

	private List<String> broadcasts()
	{
		List<String> out = new ArrayList<>();
		for(Intent i : shadowOf(app).getBroadcastIntents())
		{
			String a = i.getAction().substring(P.length());
			if(a.equals("broadcast.STATE_CHANGED"))
			{
				AudioItem item = i.getParcelableExtra(P + "extra.CURRENT_ITEM");
				// E.g. "Playing:A"; just the state name when no item is attached, as for
				// "Stopped".
				a = i.getStringExtra(P + "extra.STATE") + (item == null ? "" : ":" + item.title);
			}
			else if(a.equals("broadcast.NOW_PLAYING_TEXT_CHANGED"))
				a = "text:" + i.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
			else if(a.equals("broadcast.POSITION_CHANGED"))
				continue;
			out.add(a);
		}
		shadowOf(app).clearBroadcastIntents();
		return out;
	}

	@Test
	public void playPauseNextStop()
	{
		send(service.getPlayAction(), 0);
		assertEquals("[Preparing:A, text:A, broadcast.TRACK_CHANGED, Playing:A]", broadcasts().toString());
		assertTrue(service.isPlaying());
		// Position follows the fake clock: one more second of playback gives at least 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
		assertTrue(service.getPosition() >= 1000);

		send(service.getPauseAction(), -2);
		assertEquals("[Paused:A]", broadcasts().toString());
		assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);

		send(service.getNextAction(), -2);
		assertEquals("[Preparing:B, text:B, broadcast.TRACK_CHANGED, Playing:B]", broadcasts().toString());
		assertEquals(1, playlist.getCurrentIndex());

		send(service.getStopAction(), -2);
		assertEquals("[Stopped]", broadcasts().toString());
		assertNull(service.getCurrentItem());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void completionAdvancesByRepeatMode()
	{
		// Repeat off: the first track ends into the second, the second ends playback.
		send(service.getPlayAction(), 0);
		// 3100 ms covers the 3000 ms track after its 100 ms preparation, so completion has fired.
		shadowOf(Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS);
		assertEquals("B", service.getTrackTitle());
		shadowOf(Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS);
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, finishing the last track (index 1) wraps round to index 0, A.
		send(service.getPlayAction(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(3100, TimeUnit.MILLISECONDS);
		assertEquals("A", service.getTrackTitle());
	}

	@Test
	public void playWithoutPlaylistSendsError()
	{
		service.setPlaylist(null);
		// Clears the broadcasts from setup so only those of the play attempt are checked.
		broadcasts();
		send(service.getPlayAction(), 0);
		assertEquals("[broadcast.ERROR]", broadcasts().toString());
	}

	@Test
	public void interstitialHelperRecordsItemOnPendingPause()
	{
		// The receiver reads STATE_CHANGED; as asserted below, it records the item only on pause
		// and only while capturePending is set, and recording clears the flag.
		app.registerReceiver(new InterstitialHelperBase.AudioServiceReceiver(), new IntentFilter(P + "broadcast.STATE_CHANGED"));
		InterstitialHelperBase.currentItem = null;
		InterstitialHelperBase.capturePending = false;
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -2);
		assertNull(InterstitialHelperBase.currentItem);

		InterstitialHelperBase.capturePending = true;
		send(service.getPlayAction(), 0);
		assertNull(InterstitialHelperBase.currentItem);
		send(service.getPauseAction(), -2);
		assertEquals("A", InterstitialHelperBase.currentItem.title);
		assertFalse(InterstitialHelperBase.capturePending);
	}
}

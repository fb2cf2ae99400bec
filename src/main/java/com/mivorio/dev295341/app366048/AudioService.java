/*
 * Plays items of the held Playlist through one MediaPlayer and announces each change as a
 * broadcast. Commands arrive as start intents, which onStartCommand routes to play, pause, stop,
 * previous and next, or as direct calls through the binder. play prepares an item asynchronously,
 * onPrepared starts it, and onCompletion repeats, advances or stops. setState is where every state
 * change goes: it mirrors the state into the playlist and broadcasts it. While the state is
 * Playing, positionUpdater reposts itself every second to broadcast the position.
 */
package com.mivorio.dev295341.app366048;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the held playlist with one MediaPlayer and broadcasts every change of state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.mivorio.dev295341.app366048.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev295341.app366048.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev295341.app366048.audio.action.STOP";
	private static final String ACTION_PREV = "com.mivorio.dev295341.app366048.audio.action.PREV";
	private static final String ACTION_NEXT = "com.mivorio.dev295341.app366048.audio.action.NEXT";

	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev295341.app366048.broadcast.ERROR";

	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev295341.app366048.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev295341.app366048.extra.TRACK_INDEX";
	private static final String EXTRA_STATE = "com.mivorio.dev295341.app366048.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev295341.app366048.extra.CURRENT_ITEM";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev295341.app366048.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev295341.app366048.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE";

	/**
	 * Period between position broadcasts while playing.
	 */
	private static final long POSITION_INTERVAL_MS = 1000;

	/** Kind of screen that owns playback. */
	public int playerType;

	/**
	 * Created on first play and reused through reset(); null after stop, failure or destroy.
	 */
	private MediaPlayer player;
	private Playlist playlist;
	/**
	 * The item loaded in the player; it is cleared whenever playback ends, and play compares it by
	 * reference.
	 */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Set by setAutoPlay; when it is on, setPlaylist starts playback at once.
	 */
	private boolean autoPlay;
	/** Repeat mode asked for while no playlist was held. */
	private Playlist.PlaylistRepeatMode repeatMode;
	/**
	 * Created on the thread that builds the service, so positionUpdater runs there.
	 */
	private final Handler handler = new Handler();

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop ends by not reposting once the state leaves Playing or the player is gone.
			// The removeCallbacks calls elsewhere keep two loops from running at once.
			if(state == PlaybackState.Playing && player != null)
			{
				broadcastPosition(player.getCurrentPosition());
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent == null ? null : intent.getAction();
		// A null intent or one without an action does nothing, and START_NOT_STICKY keeps the
		// system from recreating the service after it is killed.
		if(action == null)
			return START_NOT_STICKY;
		// The player type is updated before the action runs, so the state broadcast that the
		// action triggers already carries the new type.
		if(intent.hasExtra(EXTRA_PLAYER_TYPE))
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if(ACTION_PLAY.equals(action))
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		else if(ACTION_PAUSE.equals(action))
			pause();
		else if(ACTION_STOP.equals(action))
			stop();
		else if(ACTION_PREV.equals(action))
		{
			// PREV and NEXT move the playlist's index first, then play(-1) plays whatever index is
			// now current; without a playlist, play reports "No playlist".
			if(playlist != null)
				playlist.previous();
			play(-1);
		}
		else if(ACTION_NEXT.equals(action))
		{
			if(playlist != null)
				playlist.advance(Playlist.PlaylistAdvanceType.MANUAL);
			play(-1);
		}
		// The START action (bind intent) only carries the player type, read above.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Updates stop before the player is released, so the runnable never touches a released
		// player.
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		super.onDestroy();
	}

	/**
	 * Plays the item at index; an invalid index means the playlist's current item, or the first.
	 */
	private void play(int index)
	{
		if(playlist == null || playlist.size() == 0)
		{
			broadcastError("No playlist");
			return;
		}
		// For example, play(-1) with a valid current index of 3 plays item 3, and with no valid
		// current index it plays item 0.
		if(!playlist.isValidIndex(index))
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		AudioItem item = playlist.getItem(index);
		// The same item while paused resumes from the paused position instead of preparing again.
		if(item == currentItem && state == PlaybackState.Paused)
		{
			player.start();
			setState(PlaybackState.Playing);
			handler.post(positionUpdater);
			return;
		}
		// Computed before currentItem is replaced, so TRACK_CHANGED goes out only when a different
		// item object starts, not on a replay.
		boolean trackChanged = item != currentItem;
		playlist.setCurrentIndex(index);
		handler.removeCallbacks(positionUpdater);
		if(player == null)
		{
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		else
			player.reset();
		currentItem = item;
		try
		{
			if(item.isAsset())
			{
				String folder = playlist.folder;
				// Asset uris are relative to the playlist folder; an empty or null folder means
				// the asset root.
				String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					// Closed in finally, so the descriptor is released even when setDataSource
					// throws.
					afd.close();
				}
			}
			else
				player.setDataSource(item.uri);
			player.prepareAsync();
		}
		catch(IOException e)
		{
			// failed broadcasts the error, releases the player and returns to Stopped, so the next
			// play starts with a new player.
			failed(e.getMessage());
			return;
		}
		// The state becomes Preparing only after prepareAsync was accepted; onPrepared later moves
		// it to Playing.
		setState(PlaybackState.Preparing);
		broadcastNowPlaying(item.title);
		if(trackChanged)
			sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
	}

	private void pause()
	{
		// Pausing is only possible from Playing; in any other state the call is ignored.
		if(state != PlaybackState.Playing)
			return;
		handler.removeCallbacks(positionUpdater);
		player.pause();
		setState(PlaybackState.Paused);
	}

	private void stop()
	{
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		// After the Stopped broadcast, listeners get position 0, and stopSelf ends the started
		// state of the service.
		broadcastPosition(0);
		stopSelf();
	}

	private void failed(String message)
	{
		// The error is broadcast first, then the Stopped state with a null current item.
		broadcastError(message);
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer()
	{
		if(player != null)
		{
			player.release();
			// Setting the player to null makes play build a new one and makes getPosition and
			// resetPlayback skip it.
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
		handler.post(positionUpdater);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// ONE_TRACK replays the same index. Otherwise an AUTOMATIC advance decides whether there
		// is a next track, and when there is none, stop also ends the service.
		if(playlist != null && playlist.repeatMode == Playlist.PlaylistRepeatMode.ONE_TRACK)
			play(playlist.getCurrentIndex());
		else if(playlist != null && playlist.advance(Playlist.PlaylistAdvanceType.AUTOMATIC))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		failed("Playback error (" + what + ", " + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		// Mirrored into the playlist so holders of the playlist can read the state without a
		// service reference.
		if(playlist != null)
			playlist.playbackState = newState;
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// currentItem is null after stop, failure or destroy, so receivers must accept a missing
		// item.
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void broadcastPosition(int position)
	{
		Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		sendBroadcast(intent);
	}

	private void broadcastNowPlaying(String text)
	{
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		sendBroadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Holds the playlist; with auto-play on, also plays its current item (or the first).
	 */
	public void setPlaylist(Playlist p)
	{
		playlist = p;
		// A repeat mode chosen while no playlist was held is applied once, to the next playlist
		// set, and then forgotten.
		if(p != null && repeatMode != null)
		{
			p.repeatMode = repeatMode;
			repeatMode = null;
		}
		// With auto-play on, the playlist's current index is used, and play falls back to item 0
		// when that index is invalid.
		if(autoPlay && p != null)
			play(p.getCurrentIndex());
	}

	public void setAutoPlay(boolean on)
	{
		autoPlay = on;
	}

	/** @return the position in ms while a track is playing or paused, else -1 */
	public int getPosition()
	{
		// Returns -1 while Preparing or Stopped, because the player has no usable position then.
		if(player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
			return player.getCurrentPosition();
		return -1;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** True when a track from the network (not an asset) is loaded. */
	public boolean isStreaming()
	{
		// False whenever no track is loaded; otherwise any non-asset kind counts, including
		// cacheable FILE items.
		return hasTrack() && !currentItem.isAsset();
	}

	public boolean hasTrack()
	{
		// Both checks are needed: currentItem is set before preparing and cleared with each return
		// to Stopped.
		return currentItem != null && state != PlaybackState.Stopped;
	}

	public String getTrackTitle()
	{
		return currentItem == null ? "" : currentItem.title;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public Playlist.PlaylistShuffleMode getShuffleMode()
	{
		// Without a playlist, SEQUENTIAL is reported.
		return playlist == null ? Playlist.PlaylistShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	public void setRepeatMode(Playlist.PlaylistRepeatMode mode)
	{
		// Without a playlist, the mode is kept until setPlaylist applies it.
		if(playlist != null)
			playlist.repeatMode = mode;
		else
			repeatMode = mode;
	}

	/** Rewinds the current track; the playback state stays. */
	public void resetPlayback()
	{
		// Only rewinds while Playing or Paused, and broadcasts 0 at once instead of waiting for
		// the next update.
		if(player == null || (state != PlaybackState.Playing && state != PlaybackState.Paused))
			return;
		player.seekTo(0);
		broadcastPosition(0);
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}
}

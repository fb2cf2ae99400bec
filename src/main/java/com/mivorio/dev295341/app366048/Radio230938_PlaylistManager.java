/*
 * Works through LOAD, EXPAND and SAVE intents one after another on the IntentService worker
 * thread, while CANCEL is handled on the main thread in onStartCommand by setting flags on the
 * running loader or expander. The static currentPlaylist carries playlists between steps and to
 * the screen: LOAD and EXPAND store their result there, EXPAND reads its seed from it, and SAVE
 * writes it to disk. So a screen calls setPlaylist() or runs LOAD before sending EXPAND or SAVE.
 * Every step records its status both in a field and in shared preferences. The static helpers at
 * the end read only the stored preference, so they work without a service instance.
 */
package com.mivorio.dev295341.app366048;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the Radio230938 playlist one intent at a time on a
 * worker thread, reporting each outcome by broadcast and recording its status in shared
 * preferences.
 */
public class Radio230938_PlaylistManager extends IntentService {

	/**
	 * Needs EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional and defaults to one day.
	 */
	public static final String ACTION_LOAD
		= "com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.action.LOAD";

	/**
	 * Writes currentPlaylist to the file named by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE
		= "com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.action.SAVE";

	/**
	 * Needs a seed in currentPlaylist and all four resource-id extras; EXTRA_FILENAME with
	 * EXTRA_SAVE_AFTER_EXPANDING also saves the result.
	 */
	public static final String ACTION_EXPAND
		= "com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.action.EXPAND";

	/**
	 * Still queued by super.onStartCommand, but onHandleIntent matches no branch for it and does
	 * nothing.
	 */
	public static final String ACTION_CANCEL
		= "com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME
		= "com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID
		= "com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID
		= "com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS
		= "com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Holds status.name() on NOT_LOADED and ERROR broadcasts, so receivers can tell NOT_FOUND,
	 * STALE, cancellation and failure apart.
	 */
	public static final String EXTRA_STATUS
		= "com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID
		= "com.mivorio.dev295341.app366048.PlaylistManager.extra.PLAYLIST_ID";

	/* Broadcast messages */

	public static final String BROADCAST_PLAYLIST_LOADED
		= "com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when a load ends without a playlist and without a cancel.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED
		= "com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent for a missing filename or seed, a cancel, or a failed save.
	 */
	public static final String BROADCAST_ERROR
		= "com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.ERROR";

	/* Shared preferences holding the status */

	public static final String SHARED_PREFS_NAME
		= "com.mivorio.dev295341.app366048.Radio230938.PlaylistManager";

	public static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	/**
	 * Mirrors the stored preference; it is volatile because onStartCommand and onDestroy read it
	 * on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Serves both loading and writing; the SAVING checks in onStartCommand and onDestroy keep a
	 * write from being cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread by CANCEL and read on the worker between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * Seed handed over by the screen before EXPAND, the list to write before SAVE, and the result
	 * of LOAD or EXPAND. Written on the worker thread and read on the main thread.
	 */
	private static volatile Playlist currentPlaylist;

	public Radio230938_PlaylistManager() {
		super("Radio230938_PlaylistManager");
	}

	@Override
	public void onDestroy() {
		// Cancels a pending or running load through its stop mode, but never a write in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning() || loader.isPending()) {
				loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The platform may hand over a null intent; there is nothing to do then.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra, a saved file older than one day counts as stale.
			final long maxAgeMillis = intent.getLongExtra
				(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// On a cancel loadPlaylist returns null with the status still LOADING, so the
			// CANCELLED_LOADING status is set here.
			if (cancelled || (loader != null && loader.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Intent bcastIntent = new Intent();
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
			if (playlist != null) {
				currentPlaylist = playlist;
				bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			}
			else {
				bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bcastIntent.putExtra(EXTRA_STATUS, status.name());
			}
			sendBroadcast(bcastIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist seed = currentPlaylist;

			if (seed == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check. With the extra set to true, savePlaylist
			// then rejects it with ERROR_SAVING and an ERROR broadcast.
			final boolean saveAfterExpanding = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, seed.id);
				return;
			}

			// A resource id of 0 from a missing extra makes getStringArray() throw, so callers
			// must supply all four ids.
			final Resources res = getResources();
			final String [] files = res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
			final String [] titles = res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
			final String [] descriptions = res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
			final String [] trackTypes = res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));

			// The expander copies the seed's id, name and metadata; expand() builds the tracks
			// from the four parallel arrays.
			expander = new Playlist.PlaylistExpander(seed.id, seed.name);
			expander.description = seed.description;
			expander.creator = seed.creator;
			expander.image = seed.image;
			expander.info = seed.info;
			expander.category = seed.category;
			final Playlist playlist = expander.expand(files, titles, descriptions, trackTypes).build();

			// Checked before the result because a cancelled expand still returns a playlist,
			// which must not replace currentPlaylist.
			if (expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, seed.id);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			currentPlaylist = playlist;

			final Intent bcastIntent = new Intent();
			bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(bcastIntent);

			// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED before SAVED or
			// the save's ERROR.
			if (saveAfterExpanding) {
				savePlaylist(playlist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Set before savePlaylist so that a CANCEL arriving now leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);

			// When no playlist was handed over, currentPlaylist is null and savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		// ACTION_CANCEL is handled in onStartCommand().
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so the cancel reaches the intent now being handled instead of
		// waiting in the queue behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null && status != PlaylistStatus.SAVING) {
				loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
			}

			if (expander != null) {
				expander.cancel();
			}

			// The service then stops, and onDestroy repeats the stop checks on the loader and
			// expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Lets the screen hand over the seed for EXPAND or the list for SAVE.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, empty, stale, unreadable or cancelled; each case
	 * except cancelled sets its own status first.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A fresh loader for each load, so the cancel check in onHandleIntent sees this run's
		// loader.
		loader = new Playlist.PlaylistLoader();
		try {
			final long timeNow = System.currentTimeMillis();

			loader.open(this, filename);

			// Only a failure gets its own status; on a cancel the status stays LOADING for the
			// caller to replace.
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}

			// A maxAgeMillis of 0 or less disables the age check. A negative age means the
			// timestamp lies in the future, which is treated as stale too.
			final long ageMillis = timeNow - loader.timestamp;
			// With the one-day default of 86400000 ms, a file stamped 25 hours ago has an age of
			// 90000000 and is STALE. A file stamped one minute in the future gives -60000 and is
			// STALE too, while a limit of 0 reads any file.
			if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			final Playlist playlist = loader.readPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			return playlist;
		}
		catch (FileNotFoundException notFoundException) {
			// Caught ahead of IOException, of which it is a subclass, so a missing file gets
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any load loader with one that wraps the playlist to write; the SAVING status
		// set just before keeps a cancel from touching it.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent bcastIntent = new Intent();
			bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(bcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Written with commit() so the status is stored before the next step runs, letting the screen
	 * read it at once through getStatus().
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so broadcastError can report the new status right after this
		// call.
		this.status = status;

		final SharedPreferences.Editor editor
			= getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).edit();
		editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The extra holds the status set just before, such as CANCELLED_EXPANDING or ERROR_SAVING.
		bcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(bcastIntent);
	}

	/**
	 * An empty preferences file yields UNKNOWN.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		final SharedPreferences prefs
			= context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		// valueOf() throws if the stored name is not a PlaylistStatus constant; only setStatus()
		// writes it.
		return PlaylistStatus.valueOf
			(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	static boolean isLoadingPlaylist(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		// EXPANDING counts as loading here and also as saving in isSavingPlaylist, so both checks
		// report busy during an expand.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingPlaylist(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

}

/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist and rejects it when it is older than a maximum age, EXPAND builds a full playlist from
 * four string-array resources plus the current playlist's metadata, and SAVE writes the current
 * playlist to a file. Each outcome is announced by a broadcast, and the shared static
 * currentPlaylist is replaced before the success broadcast goes out. Every status change is also
 * written to private SharedPreferences, which the static isLoading, isSaving and isExpanding
 * checks read from any context. CANCEL is caught in onStartCommand on the main thread, so it can
 * act while the worker is busy.
 */
package com.mivorio.dev295341.app366048;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio65613_PlaylistManager
extends IntentService {

	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile; broadcastError and the not-loaded broadcast copy its name, so setStatus must
	 * run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the most recent load or save; onStartCommand and onDestroy set its
	 * stopMode to cancel it while it runs.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL in onStartCommand and never cleared in this class, so every intent that the
	 * same service instance handles afterwards sees it too.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives one service instance and is shared with other code in the
	 * process; it lives only in memory, not in the preferences.
	 */
	private static Playlist currentPlaylist;
	
	public Radio65613_PlaylistManager() {
		super("Radio65613_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the stored playlist or null, and leaves the reason in status: NOT_FOUND for a
	 * missing file, ERROR_LOADING for a failed open or an IOException, and STALE for an age
	 * outside the limit. A cancelled loader returns null with no new status, and FRESH is set only
	 * after readPlaylist returns.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist loadedPlaylist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null)
			return null;

		try {
			// Taken before open so the age is measured from when loading began, not after a slow
			// read.
			long currentTimeMillis = System.currentTimeMillis();
			playlistStore.open(this, fileName);
			if (playlistStore.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) //Is null if not loaded
				return null;
			long ageMillis = currentTimeMillis - playlistStore.timestamp;
			// A maxAgeMillis of zero or less turns the check off. With the one-day default of
			// 86,400,000 ms, a file stamped 25 hours ago gives 90,000,000 ms and is rejected; a
			// timestamp in the future gives a negative age and is rejected as well.
			if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			loadedPlaylist = playlistStore.readPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// report NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED with the file name. A null
	 * playlist, a null or empty name, or an IOException during the write all end at ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;

			try {
				playlistStore.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);
				// Returning here keeps the success path away from the error status and broadcast
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this one already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev295341.app366048.Radio65613.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS",
						status.name());
				e.commit();
			}
		}
	}

	/**
	 * Receivers learn which step failed or was cancelled from the status name copied here; the
	 * file name and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as well as in isSaving, so both checks are true while an expand runs.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Reads the status persisted by setStatus and gives UNKNOWN when nothing has been stored yet.
	 * valueOf throws IllegalArgumentException if the stored string is not the name of a
	 * PlaylistStatus constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev295341.app366048.Radio65613.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a save is left to finish so the file is not cut short; any
		// other load that is running or pending is told to cancel.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isRunning() || playlistStore.isPending()) {
					playlistStore.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
				}
			}
		}

		// The expander is cancelled whatever the status.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
				// Without this extra, playlists older than one day are treated as stale.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// Checked after loading, because a CANCEL that arrives during the load only
					// sets flags; a cancelled load is reported as an error even if a playlist came
					// back.
					if (cancelled
							|| ((playlistStore != null) && (playlistStore.isCancelled()))
							|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers that call getCurrentPlaylist on
							// this broadcast see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlayList = getCurrentPlaylist();
				if (currentPlayList != null) {
					Playlist playlist = null;

					// Kept so that error broadcasts can name the playlist that failed to expand.
					String playlistId = currentPlayList.id;

					// All four ids must name string-array resources; a missing extra leaves 0,
					// which names no resource.
					int filesResourceId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResourceId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String savedFileName = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");

					// A null file name passes this check and leaves the choice to the
					// SAVE_AFTER_EXPANDING flag, while an empty name disables saving outright. A
					// null name with the flag set reaches savePlaylist, which reports
					// ERROR_SAVING.
					boolean shouldSave = !"".equals(savedFileName);
					if (shouldSave) {
						shouldSave = intent.getBooleanExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						Playlist unexpandedPlaylist = currentPlayList;

						if (unexpandedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Builds the expanded playlist under the same id and name and
								// carries over its description, image, creator and category.
								playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
								if (playlistExpander != null) {
									String[] fileNames = resources.getStringArray(filesResourceId);
									String[] titles = resources.getStringArray(titlesResourceId);
									String[] descriptions = resources.getStringArray(descriptionsResourceId);
									String[] types = resources.getStringArray(typesResourceId);

									playlistExpander.description = unexpandedPlaylist.description;
									playlistExpander.image = unexpandedPlaylist.image;
									playlistExpander.creator = unexpandedPlaylist.creator;
									playlistExpander.category = unexpandedPlaylist.category;
									playlist = playlistExpander.expand(fileNames, titles, descriptions, types).build();
								}
							}
						}
					}

					// A cancel during the expand wins over any result it produced.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving comes after the EXPANDED broadcast, so the status then moves on
						// to SAVING, followed by SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(playlist, savedFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND needs a current playlist to take its metadata from; without one, the
					// error broadcast carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				Playlist currentPlaylist = getCurrentPlaylist();
				String fileName = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, fileName);
			} else if ("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Runs on the main thread before the intent is queued, so a CANCEL takes effect while
			// onHandleIntent is still busy with earlier work; as in onDestroy, a save in progress
			// is not interrupted.
			if ("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null && status != PlaylistStatus.SAVING) {
					playlistStore.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}

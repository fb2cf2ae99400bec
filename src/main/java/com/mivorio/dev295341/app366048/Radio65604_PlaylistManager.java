/*
 * IntentService that loads, expands and saves one shared playlist, handling queued intents one at
 * a time on its worker thread and reporting each outcome as a broadcast. The playlist lives in the
 * static currentPlaylist, so EXPAND and SAVE act on whatever the last LOAD, EXPAND or setPlaylist
 * stored, and callers must order their intents to match. Each phase change goes through setStatus,
 * which also writes the status name to private shared preferences so the static status queries can
 * read it from any context. CANCEL is acted on in onStartCommand, which flags the service and
 * stops the running loader or expander.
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

public class Radio65604_PlaylistManager extends IntentService {
	/**
	 * Replaced only by setPlaylist or by a LOAD or EXPAND that produces a non-null result.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy read them on the main
	 * thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so every later intent this instance
	 * handles sees it.
	 */
	private volatile boolean cancelled = false;
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still reading is told to cancel, but one used for saving is left alone
		// so its write can finish.
		if (status != PlaylistStatus.SAVING
			&& loader != null
				&& (loader.isRunning()
					|| loader.isPending())
		) {
			loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
		}
		
		if (expander != null
				&& (expander.isPending()
					|| expander.isRunning())
		) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	public Radio65604_PlaylistManager() {
		super("Radio65604_PlaylistManager");
	}
	
	/**
	 * Each branch first sets an in-progress status, so other components see it through readStatus
	 * while the work runs. It then ends with a success broadcast, PLAYLIST_NOT_LOADED, or the
	 * shared ERROR broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		long maxAgeMillis;
		Playlist result;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the maximum age defaults to one day. loadPlaylist
				// treats zero or a negative value as no age limit.
				maxAgeMillis = intent.getLongExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					result = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is tested before the result, so a fully loaded playlist is
					// still dropped if CANCEL arrived in the meantime.
					if (cancelled
							|| (loader != null
								&& loader.isCancelled())
							|| (expander != null
								&& expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING. The STATUS extra tells
						// receivers which one, for example STALE for a file older than
						// maxAgeMillis.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveFileAfterExpanding = false;
				// With no playlist loaded, expansion fails with ERROR_EXPANDING and an ERROR
				// broadcast that carries neither a filename nor an id.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = unexpandedPlaylist.id;
					int filesId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
					// A null filename passes this test and is then rejected in savePlaylist, which
					// ends in ERROR_SAVING.
					saveFileAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Resources resources = null;
					
					result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						// The assignment inside the condition stores the new expander in the
						// field, so a CANCEL handled on the main thread can reach it while expand
						// runs.
						if (unexpandedPlaylist != null
							&& (resources = getResources()) != null
							&& (expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name)) != null
						) {
							// Each id must name a string array resource, and the four arrays are
							// handed to expand together.
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							expander.creator = unexpandedPlaylist.creator;
							expander.info = unexpandedPlaylist.info;
							expander.description = unexpandedPlaylist.description;
							expander.image = unexpandedPlaylist.image;
							result = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					
					// Cancellation outranks the result, so even a built playlist is dropped and
					// reported as CANCELLED_EXPANDING.
					if (expander != null
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (result != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.PLAYLIST_ID", result.id);
								sendBroadcast(broadcastIntent);
							}
							// The save starts after the EXPANDED broadcast, so receivers learn of
							// the expansion before PLAYLIST_SAVED or the save error arrives.
							if (saveFileAfterExpanding) {
								savePlaylist(result, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if ("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
				// Saves whichever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The writing loader is kept in the loader field, where the SAVING checks in onDestroy and
	 * onStartCommand keep it from being cancelled. Bad input or an IOException sets ERROR_SAVING
	 * and broadcasts ERROR with the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean result = true;
		if (p == null || filename == null || "".equals(filename)) {
			result = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			}
		}
		if (!result) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null on every path except a successful read, and leaves the status that the LOAD
	 * branch later reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				long age = now - loader.timestamp;
				
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled open returns null without changing the status, leaving LOADING in
				// place for the caller's cancel check to replace.
				if (loader.isCancelled()
					|| loader.hasFailed()
				) {
					return result;
				}
				
				// Example: with maxAgeMillis at 86400000, a file stamped 90000000 ms ago is STALE.
				// A timestamp in the future, giving a negative age, is also STALE.
				if (maxAgeMillis > 0
					&& (age < 0
							|| age > maxAgeMillis)
				) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// value.
				ed.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null, so receivers can test
	 * whether they are present.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager", MODE_PRIVATE);
		if (prefs != null
			&& prefs.contains("STATUS")
		) {
			// Yields UNKNOWN when nothing was ever written. valueOf throws
			// IllegalArgumentException if the stored text is not a PlaylistStatus name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.action.CANCEL".equals(intent.getAction())
		) {
			this.cancelled = true;
			if (loader != null && status != PlaylistStatus.SAVING) {
				loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

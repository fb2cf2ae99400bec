/*
 * Loads, expands and saves playlists on the IntentService worker thread, and keeps the result in a
 * static current playlist that callers read through getCurrentPlaylist. Each step's status is
 * stored both in a field and in SharedPreferences, so the static status checks can read it from
 * any context without a service instance. LOAD reads a file through PlaylistLoader and rejects it
 * when it is too old. EXPAND builds a new playlist from the current one plus four string-array
 * resources through PlaylistExpander, and can then save it; SAVE writes the current playlist.
 * CANCEL is acted on in onStartCommand on the main thread, which sets a volatile flag and stops
 * the loader or expander that the worker thread is running; results and failures go out as
 * broadcasts.
 */
package com.mivorio.dev295341.app366048;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev295341.app366048.Playlist.PlaylistExpander;
import com.mivorio.dev295341.app366048.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio65603_PlaylistManager extends IntentService {
   // -static methods -----------------------------------------------------------------------------

	private static Playlist currentPlaylist = null;

	// a method to get the current playlist
	static Playlist getCurrentPlaylist() {
		// Null until setCurrentPlaylist is called or a LOAD or EXPAND succeeds; because the field
		// is static, it is shared by every caller in the process and outlives each service
		// instance.
		return currentPlaylist;
	}
	
	// a method to set the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the stored status rather than the instance field, so the answer is the last status
	 * written by updateStatus, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Reads the same preferences file and STATUS key that updateStatus writes; a missing key gives
	 * UNKNOWN, and Enum.valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	private static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString(
								"STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

   // -instance fields ----------------------------------------------------------------------------
	private volatile PlaylistLoader loader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a CANCEL intent; it is read in the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	
   // --methods -------------------------------------------------------------------------------------
   public Radio65603_PlaylistManager() {
       super("Radio65603_PlaylistManager");
   }

   @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel can reach a
			// load or expansion that is already running instead of waiting behind it.
			if ("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// A loader made for a save is left alone, so a write that has started is not
				// stopped partway.
				if (loader != null && status != PlaylistStatus.SAVING) {
					loader.stopMode = PlaylistLoader.StopMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
    	// The CANCEL intent is still queued here, and onHandleIntent ignores it when it arrives.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
		// Uses the same save exemption as CANCEL, and only stops a loader or expander that is
		// still running or pending.
		if ((status != PlaylistStatus.SAVING)
			&& (loader != null)
			&& (loader.isRunning() || loader.isPending())) {
			loader.stopMode = PlaylistLoader.StopMode.CANCEL;
		}
        if ((expander != null) 
        	&& (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = 
					intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day; a value of 0 or less turns off the staleness
				// check in loadPlaylist.
				long maxAgeMilliseconds = intent.getLongExtra(
						"com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel can come from the flag, the loader or the expander, and it takes
					// priority over any result that loadPlaylist returned.
					if (cancelled 
						|| (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist == null) {
						// if the playlist wasn't loaded
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whichever of STALE, NOT_FOUND or ERROR_LOADING
						// loadPlaylist left, so receivers can tell why nothing loaded.
						resultIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(resultIntent);
					} else {
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only when a load succeeds; a failed
							// load leaves the previous playlist in place.
							currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(resultIntent);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = 
					currentPlaylist;
				// Expanding needs a playlist that is already loaded or set; without one, the error
				// broadcast carries no filename and no id.
				if (basePlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String currentPlaylistId = (basePlaylist != null) ? basePlaylist.id : null;
				int filesResId = intent.getIntExtra(
						"com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String expandedPlaylistFilename = 
					intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so with the save flag set,
				// savePlaylist(expanded, null) is reached, rejects the null name and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(expandedPlaylistFilename)
					&& intent.getBooleanExtra(
							"com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
							false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (basePlaylist != null) ? basePlaylist.id : null);
					return;
				} else {
					if (basePlaylist != null) {
						Resources r = getResources(); 
						if (r != null) {
							// The expander is kept in the field before expand runs, so
							// onStartCommand and onDestroy can cancel it while it is working.
							expander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] filePaths = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								PlaylistExpander e = expander;
								e.description = basePlaylist.description;
								e.version = basePlaylist.version;
								e.creator = basePlaylist.creator;
								e.image = basePlaylist.image;
								
								expandedPlaylist = e.expand(filePaths, titles, descriptions, trackTypes)
								.build();
							}
						}
					}
				}
				// This is checked after expand returns, because a cancel from the main thread can
				// stop the expansion partway through.
				if ((expander != null) && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (basePlaylist != null) ? basePlaylist.id : null);
					return;
				}
				if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					
					if (expandedPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast is sent, so a receiver
						// that calls getCurrentPlaylist sees the expanded playlist.
						currentPlaylist = expandedPlaylist;
						resultIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(resultIntent);
					}
					
					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, expandedPlaylistFilename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if ("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// If the current playlist is null or the filename is null or empty, savePlaylist
				// reports ERROR_SAVING instead of writing.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
    	}
    }
    
    /**
     * Returns null on a cancel, a failed parse, a stale file, a missing file or an IOException;
     * each of these except a cancel also records a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	
    	Playlist playlist = null;
    	loader = new PlaylistLoader();
        if (loader != null) {
	        try {
	        	// current time millis for determining staleness of loaded file
	        	long currentTime = System.currentTimeMillis();
	
	        	// load the playlist file
	        	loader.open(this, filename);
	        	// A file that cannot be parsed, such as an empty one, is a load error; a cancel
	        	// returns null without a status change and is reported by the caller.
	        	if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
	        	if (loader.isCancelled() || loader.hasFailed()) return playlist;
	        	if (maxAgeMilliseconds > 0) {
		        	// For example, with the one-day default of 86,400,000 ms, a file stamped
		        	// 90,000,000 ms before currentTime is STALE, and so is a timestamp later than
		        	// currentTime, which gives a negative age.
		        	long ageMilliseconds = currentTime - loader.timestamp;
		        	if ((ageMilliseconds < 0) || ageMilliseconds > maxAgeMilliseconds) {
		        		status = PlaylistStatus.STALE;
						updateStatus(status);
		        		return null;
		        	}
	        	}
	        	
	        	playlist = loader.readPlaylist(this);
    			status = PlaylistStatus.FRESH;
				updateStatus(status);
            } catch (FileNotFoundException e) {
            	// FileNotFoundException is caught before IOException because it is a subclass; a
            	// missing file therefore reports NOT_FOUND rather than ERROR_LOADING.
            	status = PlaylistStatus.NOT_FOUND;
				updateStatus(status);
            } catch (IOException e) {
            	e.printStackTrace();
            	status = PlaylistStatus.ERROR_LOADING;
				updateStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Success returns early after the SAVED broadcast; bad input and an IOException both fall
     * through to the ERROR_SAVING report at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) 
        	&& (filename != null) 
        	&& !"".equals(filename)) {
    		updateStatus(PlaylistStatus.SAVING);
    		// Replaces any earlier loader; while the status is SAVING, CANCEL and onDestroy
    		// leave this save's loader running.
    		loader = new PlaylistLoader(playlist);
	        if (loader != null) { 
		        try {
	        		loader.write(this, filename);
	
	        		updateStatus(PlaylistStatus.SAVED);
	
	        		Intent resultIntent = new Intent();
	        		resultIntent.setAction("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		resultIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
	            	sendBroadcast(resultIntent);
	        		return;
	            } catch (IOException e) {
	            	e.printStackTrace();
	            }
	        }
    	}
    	updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so the static status checks see the new value as soon as this
     * returns.
     */
    private void updateStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
    
    // if we fail to load, expand or save a playlist
    private void broadcastError(String filename, String playlistId) {
		// The STATUS extra uses the last status recorded, so callers must call updateStatus before
		// this; FILENAME and PLAYLIST_ID are added only when they are not null.
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(intent);
    }

}

/*
 * An IntentService that loads, expands and saves one shared playlist in response to LOAD, EXPAND,
 * SAVE and CANCEL action intents, and reports each outcome as a broadcast. onHandleIntent runs
 * each queued intent on the worker thread and hands it to loadPlaylist, the inline expansion code
 * or savePlaylist. onStartCommand runs on the main thread and sees CANCEL before it is queued, so
 * it can stop the loader or expander that is still working. The result lives in the static
 * currentPlaylist, which other classes reach through getCurrentPlaylist and setCurrentPlaylist.
 * Every status change is also written to private SharedPreferences, so the static isLoading,
 * isExpanding and isSaving checks can read progress from any context.
 */
package com.mivorio.dev295341.app366048;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio65041_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.mivorio.dev295341.app366048.Radio65041.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Holds the value most recently passed to setStatus; broadcasts copy it, so the worker must
	 * set it before broadcasting, and it is volatile because onStartCommand and onDestroy read it
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader and expander, so the main thread can stop whichever is working;
	 * they stay set after the work ends.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Shared by every instance and by other classes; replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL in onStartCommand, and no code here clears it, so it stays true for the
	 * rest of this service instance's life.
	 */
	private volatile boolean cancelRequested;
	
	public Radio65041_PlaylistManager() {
		super("Radio65041_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}
	
	/**
	 * Opens the source and reads it only when its timestamp is young enough; it returns null when
	 * the source is stale, failed, cancelled, missing or unreadable, and leaves the reason in
	 * status. Example: with maxAge 86,400,000 and a file stamped 25 hours ago, age is 90,000,000,
	 * so the status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(final String intentSrc, final long maxAgeMillisecs) {
		Playlist retVal = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {				
				// Taken before open, so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, intentSrc);
				// A loader that was cancelled without failing matches neither branch, so status
				// stays LOADING and the caller detects the cancel itself.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;										
					// A maxAge of 0 or less turns the age check off; a timestamp in the future
					// (negative age) is treated as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);						
					}
					else {
						retVal = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(retVal);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the file name and returns early. A
	 * null playlist, a null or empty destination, or a write IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String intentDest) {				
		if (playlist != null && intentDest != null && !"".equals(intentDest)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so CANCEL and onDestroy see this save loader, and both
			// leave it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, intentDest);
					setStatus(PlaylistStatus.SAVED);					
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", intentDest);
					sendBroadcast(intent);
					return;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(intentDest, null);		
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				// commit() blocks the worker until the value is written, unlike apply().
				editor.commit();
			}
		}		
	}

	/**
	 * The PlaylistManager sends a broadcast with this signature if one of the
	 * operations fails. It's up to the intended recipient to decide what action
	 * to take.
	 * 
	 * @param intentSrc
	 *            If you're dealing with a file, then pass the src parameter that
	 *            was passed to the PlaylistManager in the Intent, otherwise pass
	 *            null.
	 * @param playlistId
	 *            If you're dealing with expanding or saving a playlist, then this
	 *            should be the playlist id when the operation started, otherwise pass
	 *            null.
	 */
	private void broadcastError(String intentSrc, String playlistId) {
		// The STATUS extra is read from the field, so callers call setStatus first to report the
		// right reason.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS", status.name());
		if (intentSrc != null) {
			intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", intentSrc);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading here.
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here too, because an EXPAND intent ends in a save when
		// SAVE_AFTER_EXPANDING is set.
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when nothing has been stored; Enum.valueOf throws
		// IllegalArgumentException if the stored text is not a constant name.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);  	
	    if (prefs != null && prefs.contains(PREFS_STATUS)) {  	        
	        String value = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());  	        
	        retVal = Enum.valueOf(PlaylistStatus.class, value);
	    }
		return retVal;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; a load that is running or pending is only told to
		// cancel through stopMode.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {		
			String action = intent.getAction();
			
			if ("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);		
				final String intentSrc = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
				// default to 24 hours
				long droidMinute = 60 * 1000;					
				// 60 × 60,000 = 3,600,000 ms per hour, and 24 × that = 86,400,000 ms, used when
				// the intent has no MAX_AGE extra.
				long droidHour = 60 * droidMinute;
				long droidDay = 24 * droidHour;
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", droidDay);
				if (intentSrc != null && !"".equals(intentSrc)) {
					Playlist retVal = loadPlaylist(intentSrc, maxAgeMillisecs);
					// a cancelled load is reported with its own status
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// A playlist read before the cancel took effect is dropped, and
						// currentPlaylist is kept. The expander test looks at whichever expander
						// the last EXPAND created.
						setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(intentSrc, null);						
					}
					else if (retVal != null) {
						if (retVal != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = retVal;
							loadedIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", intentSrc);
							sendBroadcast(loadedIntent);
						}
					}
					else {
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", intentSrc);
						sendBroadcast(notLoadedIntent);						
					}
				}
				else {
					// A null or empty file name is rejected without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(intentSrc, null);
				}
			}
			else if ("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist retVal = null;				
				// A local copy, so one expansion works on a single playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing id extra becomes 0, and that value is passed unchanged to
					// getStringArray.
					int fileRes = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleRes = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descRes = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typeRes = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);					
					String intentDest = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");	
					// A null destination passes this empty-string test; savePlaylist then rejects
					// it with ERROR_SAVING.
					boolean saveAfter = (!"".equals(intentDest) && intent.getBooleanExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel that arrived before any resources were read ends here, with the
					// playlist id in the broadcast.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);						
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] fileArray = resources.getStringArray(fileRes);
								String[] titleArray = resources.getStringArray(titleRes);
								String[] descArray = resources.getStringArray(descRes);
								String[] typeArray = resources.getStringArray(typeRes);
								expander.description = playlist.description;
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.image = playlist.image;
								retVal = expander.expand(fileArray, titleArray, descArray, typeArray).build();
							}
						}
					}
					// Checked after expand, so a cancelled expansion is discarded and no save
					// follows.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
						return;
					}
					if (retVal != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (retVal != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast; the optional save runs after it, so
							// status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							currentPlaylist = retVal;
							expandedIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.PLAYLIST_ID", retVal.id);
							sendBroadcast(expandedIntent);
						}
						if (saveAfter) {
							savePlaylist(retVal, intentDest);							
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				}
				else {
					// There is no current playlist to expand, so the error carries neither file
					// name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				}
			}
			else if ("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.action.SAVE".equals(action)) {				
				setStatus(PlaylistStatus.SAVING);
				String intentDest = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
				// Writes whatever playlist is current; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intentDest);
			}
			else if ("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here, it's all done in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {  
	    if (intent != null) {  
	    	String intentAction = intent.getAction();
	        if ("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.action.CANCEL".equals(intentAction)) {
	        	// Runs on the main thread while the worker may be mid-task: it flags the cancel,
	        	// stops the loader unless a save is under way, cancels the expander and stops the
	        	// service. super still queues the intent, which onHandleIntent then ignores.
	        	cancelRequested = true;
	            if (loader != null && status != PlaylistStatus.SAVING) {
	            	loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
	            stopSelf();  
	        }  
	    }
	    return super.onStartCommand(intent,flags,startId);
	}
}

/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file and rejects stale copies, EXPAND rebuilds the in-memory playlist from four
 * string-array resources and may then save it, SAVE writes the current playlist, and CANCEL stops
 * work in progress. Results go into a process-wide static playlist. Each step's status is kept in
 * a volatile field and in private SharedPreferences, so the static helpers can read it from any
 * context. Outcomes are announced by broadcasts carrying the filename, playlist id or status name
 * as extras.
 */
package com.mivorio.dev295341.app366048;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio65572_PlaylistManager extends IntentService
{
	/**
	 * Shared by the whole process; replaced after a successful load or expansion and read through
	 * getPlaylist.
	 */
	private static Playlist playlist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * sets these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent; checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set, used for broadcast extras and to avoid cancelling the
	 * loader while saving.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio65572_PlaylistManager()
	{
		super("Radio65572_PlaylistManager");
	}

	/**
	 * @return the playlist cached in this process.
	 */
	static Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * @param filename the filename to open
	 * @return the loaded playlist, or null if a playlist couldn't be found (or loaded)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Returns null for stale, missing, failed or cancelled loads, and the status set here
		// tells which; a cancelled load leaves the status at LOADING for the caller to replace.
		Playlist p = null;
		// Also stored in the field, so a CANCEL arriving on the main thread can reach this loader.
		Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Get the current time in millisecs.
				long now = System.currentTimeMillis();

				// Load the playlist's metadata.
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Is the file stale?
					long age = now - loader.timestamp;
					// A maxAge of zero or less turns the check off. With the default one-day limit
					// (86,400,000 ms), a file stamped 90,000,000 ms ago is STALE, and so is one
					// stamped in the future, since its age is negative.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						// Yes, signal that fact and stop
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// No, load it
						p = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Store the specified playlist.
	 *
	 * @param playlist the playlist to store
	 */
	static void setPlaylist(Playlist playlist)
	{
		Radio65572_PlaylistManager.playlist = playlist;
	}

	/**
	 * Save the specified playlist to the specified file.
	 *
	 * @param playlist the playlist to be saved
	 * @param filename the filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the write and falls through to the
		// ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			Playlist.PlaylistLoader loader;

			setStatus(PlaylistStatus.SAVING);
			// Wraps the given playlist for writing and stores the loader in the field, where
			// onDestroy and CANCEL leave it alone while the status is SAVING.
			this.loader = loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				// Save the playlist document
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Send a new intent informing any interested parties that the playlist was saved
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error broadcast below.
				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached on bad input or when write throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Store the specified playlist operation status.
	 *
	 * @param s the operation status
	 */
	private void setStatus(PlaylistStatus s)
	{
		// commit writes synchronously, so a static getStatus call from another component sees the
		// new value once this returns.
		status = s;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor e = sp.edit();
			if (e != null)
			{
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}

	/**
	 * Broadcast the error.
	 *
	 * @param filename   optional filename involved in the error
	 * @param playlistId optional playlist id involved in the error
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before calling this method.
		intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Treats EXPANDING as loading too; isSaving below does the same.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored name goes through valueOf, so it must match
	 * a PlaylistStatus constant.
	 */
	private static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			String s = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}

		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while the status is SAVING, so a write already under way
		// runs to the end. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					// Cancellation is requested by setting stopMode, not by calling a method.
					loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Each action blocks this worker thread until it is done, and later intents wait their
		// turn.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxAge = intent.getLongExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				if (filename != null && !"".equals(filename))
				{
					Playlist p = loadPlaylist(filename, maxAge);

					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (p != null)
						{
							if (p != null)
							{
								Radio65572_PlaylistManager.playlist = p;
								Intent loaded = new Intent();
								loaded.setAction("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								loaded.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loaded);
							}
						}
						else
						{
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist set, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							notLoaded.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoaded);
						}
					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist already in memory; with none loaded it ends
				// at ERROR_EXPANDING with no id.
				Playlist existingPlaylist = playlist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (existingPlaylist != null)
				{
					playlistId = existingPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
					// True only when the extra is set and the filename is not empty. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked once, before the work starts; a CANCEL that arrives during expansion
					// is seen through expander.isCancelled below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					}
					else if (existingPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before expanding, so a CANCEL on the main thread
							// can call cancel on it.
							this.expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Carry the playlist's settings over to the expander
								expander.creator = existingPlaylist.creator;
								expander.image = existingPlaylist.image;
								expander.album = existingPlaylist.album;
								expander.description = existingPlaylist.description;

								expandedPlaylist = expander.expand(files
										, titles
										, descriptions
										, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if a playlist came back.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Radio65572_PlaylistManager.playlist = expandedPlaylist;
							Intent expanded = new Intent();
							expanded.setAction("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							expanded.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expanded);
						}
						// The save runs after the EXPANDED broadcast on this same thread and moves
						// the status on to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist the process currently holds; with none held, the save
				// reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do here.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Handled here on the main thread, before super queues the intent, because the worker
			// thread may still be busy with the job being cancelled; the queued CANCEL later
			// reaches onHandleIntent and does nothing.
			if ("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null && status != PlaylistStatus.SAVING)
				{
					loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which makes its own cancellation pass.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

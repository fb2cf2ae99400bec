/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a cached playlist
 * from a file, expands the current playlist from string-array resources, and saves it. It reports
 * results as broadcasts in the default category: loaded, not loaded, expanded, saved, or a generic
 * error that carries the status name. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which other components read through getCurrentPlaylist. Each step stores its
 * PlaylistStatus both in a field and in private shared preferences, so the static isLoading,
 * isExpanding and isSaving helpers can check it from any context. A CANCEL intent takes effect in
 * onStartCommand, ahead of the work queue.
 */
package com.mivorio.dev295341.app366048;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio65570_PlaylistManager extends IntentService
{
    /**
     * The loader of the current load or save job. Each load and each save replaces it, and
     * cancellation stops it by setting its stopMode.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * The expander created by the last EXPAND job. Cancellation and onDestroy cancel it if it is
     * still pending or running.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset in this instance. Once it is set, a later load result
     * is reported as cancelled, and expansion stops before an expander is created.
     */
    private volatile boolean cancelled;
    /**
     * The last status passed to setStatus. Broadcasts report its name, and the value SAVING keeps
     * cancellation from stopping a write.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist. EXPAND reads it, and LOAD or EXPAND replace it when they succeed.
     */
    private static Playlist currentPlaylist;

    public Radio65570_PlaylistManager()
    {
        // The name passed here names the IntentService worker thread.
        super(Radio65570_PlaylistManager.class.getSimpleName());
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    @Override
    public void onDestroy()
    {
        // cancel ongoing tasks
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Starting point of the Service. Checks the received Intent action and
     * calls the correct private method.
     *
     * @param intent    the intent
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.action.LOAD".equals(action))
            {
                // Load Playlist task
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum cache age defaults to 86400000 ms, which
                // is 24 hours.
                final long maxAge = intent.getLongExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING through
                // an error broadcast.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The result counts only if no CANCEL arrived and neither the loader nor an
                    // earlier expander reports being cancelled. Otherwise the status becomes
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            // Send broadcast that the Playlist has been loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast goes out, so receivers can get it from getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                        else
                        {
                            // Send broadcast that the Playlist has not been loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status left by loadPlaylist, for example STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            broadcast.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist loadedPlaylist = currentPlaylist;  // in case it is changed during Expansion
                if (loadedPlaylist != null)
                {
                    // The id is kept so that the error broadcasts below can name the playlist.
                    String playlistId = loadedPlaylist.id;

                    // These four ids name the string-array resources that hold the files, titles,
                    // descriptions and track types given to the expander.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String outputFilename = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
                    // A save after expansion needs the flag set and an output filename that is not
                    // empty. A null filename still passes this test, and savePlaylist later
                    // rejects it with ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(outputFilename) && intent.getBooleanExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Expand Playlist
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // The expander gets the id and name, and the creator, info,
                                // description and image of the loaded playlist are carried over
                                // onto it.
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                                if (expander != null)
                                {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.creator = loadedPlaylist.creator;
                                    expander.info = loadedPlaylist.info;
                                    expander.description = loadedPlaylist.description;
                                    expander.image = loadedPlaylist.image;
                                    // expand and build run on this worker thread. A CANCEL handled
                                    // in onStartCommand reaches this job through the expander
                                    // field.
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Success or CANCELLED_EXPANDING is decided here by the expander's own
                    // cancelled state, not by the cancelled field.
                    if (expander == null
                            || !expander.isCancelled())
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Send broadcast that the Playlist has been expanded
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one only on success,
                                // and it overwrites any change made to currentPlaylist while the
                                // expansion ran.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(broadcast);
                            }

                            // Save Playlist if required
                            if (saveAfterExpand)
                            {
                                // The save runs in the same job, after the EXPANDED broadcast, so
                                // receivers see the expansion before they see SAVED or a save
                                // error.
                                savePlaylist(playlist, outputFilename);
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
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.action.SAVE".equals(action))
            {
                // Save Playlist task
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME");
                // Saves the playlist that is current at this moment. If there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.action.CANCEL".equals(action))
            {
                // Process Cancel command
                // Not needed - done in onStartCommand()
            }
        }
    }

    /**
     * Opens the cached file with a new loader and reads the playlist only if it is new enough;
     * otherwise it returns null. The reason is left in the status for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null)
        {
            try
            {
                // The time is taken before open, so the age is measured from the start of the
                // load.
                long timeNow = System.currentTimeMillis();
                storage.open(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed())
                {
                    long cacheAge = timeNow - storage.timestamp;
                    // A maxAge of zero or less turns off the age check. A timestamp in the future
                    // gives a negative age, which counts as stale. Example: with the default of
                    // one day, a file written 25 hours ago has an age of 90000000 ms, which is
                    // more than 86400000, so it is STALE.
                    if (maxAgeMillis <= 0 || (cacheAge >= 0 && cacheAge <= maxAgeMillis))
                    {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        // Playlist is out of date
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to the file with a new loader built around it and broadcasts
     * PLAYLIST_SAVED. A missing playlist or filename, or a write that throws, is reported as
     * ERROR_SAVING with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; while the status is SAVING, CANCEL and onDestroy leave
            // this writer running.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null)
            {
                try
                {
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Send broadcast that the Playlist has been saved
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the status in the field of this instance and also in private shared preferences under
     * STATUS, where the static helpers can read it without a service instance.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored value is in place before this thread
                // sends its next broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Sends the generic error broadcast with the current status name. The filename and the
     * playlist id are added only when not null, so receivers tell load, expand and save errors
     * apart by the status.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Send broadcast that an error has occurred
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcast.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * CANCEL is handled here as soon as it is delivered, because onHandleIntent would only see it
     * after the running job finishes. The intent is still passed on to the queue, where
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Process Cancel command
        if (intent != null
            && "com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            // A save in progress is not stopped, the same rule onDestroy follows.
            if (storage != null && status != PlaylistStatus.SAVING)
            {
                storage.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which checks the loader and the expander again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving.
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist last loaded or expanded here, or one set through setCurrentPlaylist. It
     * is null until either happens.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status stored by setStatus and returns UNKNOWN when no entry exists. The stored
     * text goes to valueOf, so it must be the name of a PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null
            && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
}

/*
 * Keeps an in-memory map of audio cache entries, keyed by source URI, and coordinates the
 * background services that download audio files, save the map to a file and load it back. Commands
 * arrive as intents in onStartCommand or as direct calls through the binder. The service starts
 * FileDownloader, AudioCacheSaver or AudioCacheLoader with intents, and its three inner receivers
 * take their result broadcasts, update the map and re-broadcast AudioCache events to the rest of
 * the app. Status changes inside the map are forwarded through a listener to a STATUS_CHANGE
 * broadcast and to one optional registered listener. Switching cache files is sequenced:
 * requestLoad saves the current file first and keeps the requested name in pendingFileName, and
 * the saver receiver starts that load once the save reports success, cancellation or error.
 */
package com.mivorio.dev295341.app366048;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements TrackInfoHelper {

    /**
     * loading and loadingFileName track the load in flight. startLoading refuses a second request
     * for the name held in loadingFileName, and the loader receiver only acts on results whose
     * filename matches it.
     */
    private boolean loading;
    private String loadingFileName;
    /**
     * Name of the file the current map was loaded from. It is set only when a LOADED broadcast is
     * accepted, and requestLoad and onDestroy use it to save the map back. Empty means nothing has
     * been loaded, so requestLoad loads directly without saving first.
     */
    private String cacheFileName = "";
    /**
     * saving and savingFileName mirror the loading pair for the saver: a save for the name in
     * savingFileName is not started twice, and only a reply carrying that name is handled.
     */
    private boolean saving;
    private String savingFileName;
    /**
     * File to load once the save of the current file finishes. Empty means no load is waiting.
     */
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Target of every TrackInfoHelper call. A LOADED broadcast replaces it wholesale, and
     * onDestroy sets it to null, which is why each public accessor checks for null and falls back
     * to a neutral value.
     */
    private TrackInfoHelper cache = new AudioCacheMap();

    /**
     * Stored on the service rather than on the map, so it survives the map being replaced by a
     * load. It is called after the STATUS_CHANGE broadcast has been sent.
     */
    private TrackInfoHelper.StatusListener statusListener;
    // Handler bound to the thread that creates the service
    private final Handler handler = new Handler();

    /**
     * The binder wraps this service, so bound clients can call the TrackInfoHelper and public
     * download and delete methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Clients can bind to this AudioCache
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Ask for onRebind when clients bind again
        return true;
    }
    @Override
    public void onCreate() {
        // Replaces a missing map, or the shared AudioCacheMap.EMPTY instance, with a fresh one so
        // that the listener and later updates go to a map owned by this service.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // The forwarding listener lives on the map itself, so it has to be attached again whenever
        // the map is replaced, as the loader receiver does after LOADED.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                sendStatusBroadcast(fromUri, status);
                if (statusListener != null)
                    statusListener.onStatusChanged(fromUri, status);
            }
        });
        // Each receiver is registered at most once; onDestroy unregisters it and sets the field
        // back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev295341.app366048.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev295341.app366048.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app366048.FileDownloader.broadcast.ERROR");
            // Every broadcast this class sends also carries CATEGORY_DEFAULT, and a filter only
            // matches an intent whose categories it all lists, so the category is added to each
            // filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev295341.app366048.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app366048.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A fresh registration starts with no save in progress, so startSaving will accept
                // any file name.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev295341.app366048.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev295341.app366048.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }
    /**
     * On API 33 and above the receiver is registered as not exported, so broadcasts from other
     * apps are not delivered to it. Older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is dropped, so results that helper services
        // report later are no longer handled here.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Starts one last save of the current map under the name it was loaded from. It must run
        // before cache is set to null, because startSaving needs a map. When no file was ever
        // loaded the name is empty and nothing is saved.
        startSaving(cacheFileName);
        // Detaches the forwarding listener, so status changes on the map no longer call back into
        // this destroyed service.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Actions are matched against fixed strings. START and SET_ITEM do no work beyond starting
        // the service. SAVE_CACHE and LOAD_CACHE fall back to the default file name when the
        // FILENAME extra is missing or empty.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev295341.app366048.AudioCache.action.START")) {
            // Do nothing
        }
        else if (action.equals("com.mivorio.dev295341.app366048.AudioCache.action.SAVE_CACHE")) {
            // Get parameters
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FILENAME");
            // Check parameters
            if (fileName == null || fileName.length() == 0)
                fileName = "com.mivorio.dev295341.app366048_cache.dat";
            // Start the intent service
            startSaving(fileName);
        }
        else if (action.equals("com.mivorio.dev295341.app366048.AudioCache.action.LOAD_CACHE")) {
            // Get parameters
            String fileName = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FILENAME");
            // Check parameters
            if (fileName == null || fileName.length() == 0)
                fileName = "com.mivorio.dev295341.app366048_cache.dat";
            // Start the intent service
            startLoading(fileName);
        }
        else if (action.equals("com.mivorio.dev295341.app366048.AudioCache.action.SET_ITEM")) {
            // Do nothing
        }
        else if (action.equals("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD")) {
            // Get parameters
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when absent. The boolean results of
            // downloadAudio and deleteAudio are ignored here.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev295341.app366048.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", false);
            // Start the download
            downloadAudio(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.mivorio.dev295341.app366048.AudioCache.action.DELETE")) {
            // Get parameters
            String fromUri = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FROM_URI");
            // Delete the cached file
            deleteAudio(fromUri);
        }
        // If the process is killed, the service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    // Public methods
    @Override
    public final boolean containsItem(String fromUri) {
        // Each read delegates to the map and returns a neutral value (false, CacheItem.empty(),
        // NONE or an empty string) once cache is null after onDestroy.
        if (cache != null)
            return cache.containsItem(fromUri);
        return false;
    }
    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null)
            return cache.getItem(fromUri);
        return CacheItem.empty();
    }
    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null)
            return cache.isCached(fromUri);
        return false;
    }
    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        if (cache != null)
            return cache.getStatus(fromUri);
        return CacheItem.CacheState.NONE;
    }
    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null)
            return cache.getFilePath(fromUri);
        return "";
    }
    @Override
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getCacheDirectory();
        return "";
    }
    @Override
    public final String getPartialPath(String fromUri) {
        if (cache != null)
            return cache.getPartialPath(fromUri);
        return "";
    }
    @Override
    public final String generateFilePath(String fromUri) {
        if (cache != null)
            return cache.generateFilePath(fromUri);
        return "";
    }

    @Override
    public final void setListener(TrackInfoHelper.StatusListener listener) {
        statusListener = listener;
    }
    /**
     * Each write delegates to the map and silently does nothing when there is no map.
     */
    @Override
    public final void setPosition(String fromUri, int position) {
        if (cache != null)
            cache.setPosition(fromUri, position);
    }
    @Override
    public final void setPositionWithStatus(String fromUri, int position, CacheItem.CacheState status) {
        if (cache != null)
            cache.setPositionWithStatus(fromUri, position, status);
    }
    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }
    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cache != null)
            cache.setFilePath(fromUri, filePath);
    }
    @Override
    public final void setFinished(String fromUri, boolean finished) {
        if (cache != null)
            cache.setFinished(fromUri, finished);
    }

    /**
     * Ignores an empty name, a missing map and a name already being saved. For example, two
     * SAVE_CACHE requests for "a.dat" sent before SAVED arrives start only one saver. The map
     * itself travels in the intent to AudioCacheSaver.
     */
    private void startSaving(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0
                && cache != null && !cacheFileName.equals(savingFileName)) {
            // Put the parameters into an intent
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast needs cache to be an AudioCacheMap, which holds for both ways this class
            // assigns it: in onCreate and from a LOADED broadcast.
            intent.putExtra("com.mivorio.dev295341.app366048.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.mivorio.dev295341.app366048.extra.FILENAME", cacheFileName);
            // The name is recorded before the saver starts, so repeated requests are refused and
            // the saver receiver can match the reply.
            saving = true;
            savingFileName = cacheFileName;
            startService(intent);
        }
    }
    /**
     * Uses the same guards as startSaving, keyed by loadingFileName. The current map is not sent;
     * the loaded map only replaces it when the LOADED broadcast is accepted.
     */
    final void startLoading(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0
                && cache != null && !cacheFileName.equals(loadingFileName)) {
            // Put the parameters into an intent
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev295341.app366048.extra.FILENAME", cacheFileName);
            loading = true;
            loadingFileName = cacheFileName;
            startService(intent);
            // A load started for the pending name clears it, so the saver receiver will not start
            // the same load again.
            if (cacheFileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }
    /**
     * Three cases. With nothing loaded, requestLoad("b.dat") starts loading at once. With "a.dat"
     * loaded, "b.dat" becomes pending and "a.dat" is saved, and the load begins when the saver
     * reports back. Asking for "a.dat" again only clears any pending name. Empty names are
     * ignored.
     */
    public final void requestLoad(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (this.cacheFileName == null || this.cacheFileName.length() == 0) {
                startLoading(cacheFileName);
            }
            else if (!cacheFileName.equals(this.cacheFileName)) {
                // Save the current cache first, then load the requested one
                this.pendingFileName = cacheFileName;
                // If a save of the current file is already running, startSaving does nothing, and
                // the pending load waits for that running save's result instead.
                startSaving(this.cacheFileName);
            }
            else this.pendingFileName = "";
        }
    }

    /**
     * Returns true when either an ALREADY_IN_CACHE broadcast was sent or a download was started,
     * and false for a missing map, an empty URI or unwritable storage.
     */
    public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay) {
        // Check parameters
        if (cache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        // If this file has already been downloaded then return it, unless overwriting.
        if (!overwrite && cache.isCached(fromUri)) {
            // A cached entry only counts if its file still exists on disk. Otherwise control falls
            // through and the file is downloaded again under a newly generated path.
            String toPath = cache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                // The entry is marked READY before the ALREADY_IN_CACHE broadcast, which carries
                // the stored path and the caller's autoplay flag.
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                // Create the broadcast intent
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev295341.app366048.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev295341.app366048.extra.TO_PATH", toPath);
                intent.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", autoplay);

                // Broadcast the intent
                sendBroadcast(intent);
                return true;
            }
        }
        // Storage is checked only after the cache-hit path, so an existing file can still be
        // reported while storage is read-only.
        if (!CacheSettings.isStorageWritable()) {
            return false;
        }
        // Queue this file for downloading
        // Create a filename to store the file
        // Save the filepath into the CacheMap
        // Start service to download the file asynchronously
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // Make sure the cache directory exists
        File directory = new File(cache.getCacheDirectory());
        // The result of mkdirs is ignored; it returns false both on failure and when the directory
        // already exists.
        directory.mkdirs();
        // A new path is generated for each download and stored in the map before the downloader
        // starts, so the TO_PATH read back below is that new path.
        String filepath = cache.generateFilePath(fromUri);
        cache.setFilePath(fromUri, filepath);
        // Put the parameters into an intent
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev295341.app366048.extra.TO_PATH", cache.getFilePath(fromUri));
        // The downloader is asked for audio and told to reject an HTML response. It always
        // receives OVERWRITE false; the caller's overwrite flag only decides whether the cache
        // check above is skipped.
        intent.putExtra("com.mivorio.dev295341.app366048.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.mivorio.dev295341.app366048.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev295341.app366048.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        startService(intent);
        return true;
    }

    /**
     * Returns false for bad input, unwritable storage or a URI that is not cached, and true
     * otherwise, including when the stored path is empty and nothing is done. When the file
     * exists, the outcome arrives later as a DELETED or ERROR broadcast. When the file is already
     * gone, the entry is reset at once and no broadcast is sent.
     */
    public final boolean deleteAudio(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() == 0
                || !CacheSettings.isStorageWritable()) {
            return false;
        }
        // If the file is not in the cache, do nothing.
        if (cache.isCached(fromUri)) {
            // Get the filepath of the downloaded file
            final String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                final File existingFile = new File(filePath);
                if (existingFile.exists()) {
                    // Delete the file in the background
                    DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        // Runs after the background deletion, by which time the service may have
                        // been destroyed.
                        @Override
                        public void onDeleted(boolean success) {
                            // Broadcast the outcome
                            Intent intent;
                            if (success) {
                                // The service may have been destroyed while the file was deleted.
                                if (cache != null) {
                                    // On success the entry stays in the map, marked unfinished and
                                    // READY, rather than being removed.
                                    cache.setFinished(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                }
                                intent = new Intent();
                                intent.setAction("com.mivorio.dev295341.app366048.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", fromUri);
                                intent.putExtra("com.mivorio.dev295341.app366048.extra.TO_PATH", filePath);
                            } else {
                                // The failure broadcast carries a message formatted with the file
                                // path, and its FILE extra holds the source URI.
                                String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                intent = new Intent();
                                intent.setAction("com.mivorio.dev295341.app366048.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE", errorMessage);
                                intent.putExtra("com.mivorio.dev295341.app366048.extra.FILE", fromUri);
                            }
                            sendBroadcast(intent);
                        };
                    });
                    deleteFileTask.execute(filePath);
                    // Returns as soon as the task is started, before the file has actually been
                    // deleted.
                    return true;
                }
                else {
                    // The file is already missing, so the entry is reset the same way as after a
                    // successful delete, but without a broadcast.
                    cache.setFinished(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            // Clean up and quit
            return true;
        }
        return false;
    }

    /**
     * Only an entry in DOWNLOADING state is cancelled, by sending a CANCEL action to
     * FileDownloader. Its status becomes CANCELLED only when the downloader's CANCELLED broadcast
     * reaches the receiver below.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null) return;
        // Check parameters
        if (fromUri != null && fromUri.length() > 0) {
            // Only a running download can be cancelled
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED) {
                // Queued downloads are left as they are
            }
            else if (status == CacheItem.CacheState.DOWNLOADING) {
                // Create a cancel intent
                Intent intent = new Intent("com.mivorio.dev295341.app366048.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Turns FileDownloader result broadcasts into map updates and AudioCache broadcasts. Results
     * for URIs that are not in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            // Check for downloading intent
            if ("com.mivorio.dev295341.app366048.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Check the URI
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FROM_URI");
                // The DOWNLOADING broadcast passes on the target path reported by the downloader,
                // not the one stored in the map.
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    String filePath = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // Create a downloading intent
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev295341.app366048.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev295341.app366048.extra.TO_PATH", filePath);
                    sendBroadcast(broadcast);
                }
            }
            // Check for downloaded intent
            if ("com.mivorio.dev295341.app366048.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Check the URI
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FROM_URI");
                // Checked with a separate if, not else-if, after the DOWNLOADING branch. The two
                // actions are distinct, so at most one of them matches.
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    // Get the filepath
                    String filePath = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.TO_PATH");
                    // The entry is marked finished and DOWNLOADED. The AUTOPLAY flag comes back
                    // from the downloader, so whoever receives DOWNLOADED can decide whether to
                    // start playback.
                    cache.setFinished(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean isAutoPlay = intent.getBooleanExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", false);

                    // Create the broadcast intent
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev295341.app366048.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev295341.app366048.extra.TO_PATH", filePath);
                    broadcast.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", isAutoPlay);

                    // Broadcast the intent
                    sendBroadcast(broadcast);
                }
            }
            // Check for cancelled intent
            else if ("com.mivorio.dev295341.app366048.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Check the URI
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    // A cancelled download only changes the entry's status; any broadcast about it
                    // comes from the status listener.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            }
            // Check for error intent
            else if ("com.mivorio.dev295341.app366048.FileDownloader.broadcast.ERROR".equals(action)) {
                // Check the URI
                String fromUri = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    // The downloader's error message is forwarded when present; otherwise a
                    // generic ERROR broadcast with an empty FILE extra is sent.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {

                        // Create a broadcast intent with the error message
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev295341.app366048.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE", errorMessage);
                        sendBroadcast(broadcast);
                    }
                    else {
                        sendErrorBroadcast();
                    }
                }
            }
        }
    }
    /**
     * Handles only the reply for the name in savingFileName. All three outcomes clear the saving
     * state and then start any pending load, so a cancelled or failed save still leads to loading
     * the requested file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            // Check for completed intent
            if ("com.mivorio.dev295341.app366048.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Check the filename
                String cacheFileName = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {

                    // Create the broadcast intent
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev295341.app366048.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev295341.app366048.extra.FILENAME", cacheFileName);
                    sendBroadcast(broadcast);

                    saving = false;
                    savingFileName = "";
                    // Start loading the pending cache file
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // The pending name is cleared here in any case, including when
                        // startLoading refused because that file was already loading.
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            // Check for cancelled intent
            else if ("com.mivorio.dev295341.app366048.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Check the filename
                String cacheFileName = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // A cancelled save is reported with its file name in an AudioCache CANCELLED
                    // broadcast.
                    sendCancelledBroadcast(cacheFileName);
                    saving = false;
                    savingFileName = "";
                    // Start loading the pending cache file
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            // Check for error intent
            else if ("com.mivorio.dev295341.app366048.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Check the filename
                String cacheFileName = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // A failed save is reported only as a generic error, without the file name.
                    sendErrorBroadcast();
                    saving = false;
                    savingFileName = "";
                    // Start loading the pending cache file
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles only the reply for the name in loadingFileName. Only LOADED changes the map;
     * CANCELLED and ERROR leave the current map and cacheFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            String action = intent.getAction();

            // Check for loaded intent
            if ("com.mivorio.dev295341.app366048.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Check the filename
                String cacheFileName = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    // The map delivered in the broadcast becomes the current map, and its file
                    // name becomes the one that requestLoad and onDestroy will save to. The cast
                    // expects the extra to hold an AudioCacheMap.
                    AudioCacheService.this.cacheFileName = cacheFileName;
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev295341.app366048.extra.AUDIO_CACHE");
                    // The pending cache file has now been loaded
                    if (cacheFileName.equals(pendingFileName))
                        pendingFileName = "";
                    // Attaches to the replacement map the same forwarding listener as onCreate, so
                    // its status changes still produce STATUS_CHANGE broadcasts and reach
                    // statusListener.
                    cache.setListener(new TrackInfoHelper.StatusListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            sendStatusBroadcast(fromUri, status);
                            if (statusListener != null)
                                statusListener.onStatusChanged(fromUri, status);
                        }
                    });

                    // Create the broadcast intent
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev295341.app366048.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev295341.app366048.extra.FILENAME", cacheFileName);
                    sendBroadcast(broadcast);

                    // Loading state is cleared only after the LOADED broadcast, so a request for
                    // the same file made before that point is still refused.
                    loading = false;
                    loadingFileName = "";
                }
            }
            // Check for cancelled intent
            else if ("com.mivorio.dev295341.app366048.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Check the filename
                String cacheFileName = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    sendCancelledBroadcast(cacheFileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            // Check for error intent
            else if ("com.mivorio.dev295341.app366048.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Check the filename
                String cacheFileName = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Used for cancelled saves and cancelled loads alike; the broadcast carries only the file
     * name.
     */
    final void sendCancelledBroadcast(String filename) {
        // Create a broadcast intent with the filename
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app366048.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev295341.app366048.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    /**
     * The status is sent as its enum constant name, so a receiver can turn it back with
     * CacheState.valueOf. The URI goes in the FILE extra.
     */
    final void sendStatusBroadcast(String fromUri, CacheItem.CacheState status) {
        // Create a broadcast intent with the file and its status
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app366048.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev295341.app366048.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev295341.app366048.extra.FILE", fromUri);
        sendBroadcast(intent);
    }
    /**
     * Generic error broadcast used when no message is available. Its FILE extra is an empty
     * string.
     */
    final void sendErrorBroadcast() {
        // Create an error broadcast intent with an empty file
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app366048.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev295341.app366048.extra.FILE", "");
        sendBroadcast(intent);
    }
}

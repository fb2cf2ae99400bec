/*
 * Drives a radio screen: a RecyclerView shows a playlist of audio items, and a player bar with
 * play, pause and stop buttons controls a separately running AudioService. The service is bound in
 * onStart and unbound in onStop. The list is either built at once from resource arrays or, when
 * expandable, requested from Radio65604_PlaylistManager, whose PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast hands a list back through a static holder. The activity and the
 * service each hold a playlist, and service broadcasts update the buttons, time label and
 * paused-state blinker only when isPlayingThisPlaylist finds the two lists the same. Per-row
 * context menus set system sounds after a two-step permission flow, share a track, manage cached
 * downloads and open a track info dialog filled by background tasks.
 */
package com.mivorio.dev295341.app366048;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own player-button click listener, track-click listener and row context-menu builder,
 * which is why setupList passes this three times to the PlaylistAdapter constructor.
 */
public class Radio65604
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Resource id of the application label, resolved lazily in onCreate; -1 means it is not
     * resolved yet. The share actions use the app name from it as fallback text when no track
     * label can be built.
     */
    int appLabelResId = -1;

    /**
     * Name of the shared preferences file where setPlaylistMode and setRepeatMode store the chosen
     * modes under the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private static final String AUDIO_PREFERENCES = "com.mivorio.dev295341.app366048.AudioActivity";

    /**
     * Cached views that setCurrentTime and setTrackTitle look up again whenever they are null.
     * trackTitleView is cleared in onStop and in playTrack, so the next lookup finds the current
     * view.
     */
    private TextView currentTimeView, trackTitleView;
    /**
     * Assigned only in the Stopped branch of AudioServiceReceiver and cleared in onStop, so
     * position updates take their no-seek-bar branch until a Stopped broadcast has arrived.
     */
    private SeekBar seekBar;
    /**
     * Looked up in onCreate and again lazily in updatePlayPauseButtons; play and pause are shown
     * alternately, one GONE while the other is VISIBLE.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Sound type and track index held while a write-settings or storage permission prompt is
     * outstanding; -1 in both means nothing is pending. Each denial, cancel and completion path
     * resets both to -1.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private static boolean firstRun = true;

    /**
     * Refreshed from PodcastPreferences in every onStart; it is STREAM until the first refresh.
     */
    private PlayerMode streamType = PlayerMode.STREAM;

    /**
     * Created on the first showToast call and reused afterwards, so repeated messages reuse one
     * Toast object instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * ARGB colors with alpha 0xDF over white, replaced by applyColorTheme at the end of onCreate
     * and again when the toolbar swatch arrives.
     */
    private int textColor = 0xDfffffff;
    private int accentColor = 0xDfffffff;

    /**
     * Last text given to setTrackTitle; it is saved in onSaveInstanceState and restored in
     * onCreate. The Stopped handling compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    private boolean cacheBound;
    /**
     * Set only by cacheConnection. While it is null, the download and delete menu actions fall
     * back to sending intents that start AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. serviceStarting
     * records that a bind call was made: it stops a second bind in onStart and tells onStop that
     * an unbind is due.
     */
    private boolean serviceBound = false, serviceStarting = false;
    /**
     * Playback service obtained through the binder. Nearly every player action tests it for null,
     * because it exists only after the asynchronous bind completes, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each receiver is registered in onStart only while its field is null, then unregistered and
     * nulled in onStop, so registrations pair up across each start and stop cycle.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The activity's own list. It is built from resources in onCreate or replaced when the
     * playlist manager reports a load or an expansion. The service may hold this very object, an
     * equal list or a different one.
     */
    private Playlist playlist;
    private TrackInfoHelper cacheMap;

    /**
     * playlistExpandable means the manager service must build the list rather than the resources
     * directly; pendingInitialPlay asks for track 0 to play after a fresh create;
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean playlistExpandable, pendingInitialPlay, retainingInstance;
    /**
     * startProgressWhenReady defers the refresh spinner until the options menu exists;
     * needRefreshAction decides whether the refresh item is kept in the menu. Both are carried
     * across recreation in the saved state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * Set in onCreateOptionsMenu when a refresh action is needed, otherwise null. While it is
     * null, starting the spinner only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Background cache-state sync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Shared by all instances; isParentReachable asks it whether this activity's theme matches
     * material.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Gates for the context menu: the ringtone, notification and alarm entries are added and
     * handled only when their flag is true. Share is the one entry enabled by default.
     */
    private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false, shareEnabled = true;
    /**
     * When true the share item is kept in the options menu as an always-shown action; when false
     * it is removed.
     */
    private boolean shareShown = true;

    private int toolbarColor;

    // Visibility state of the blinking time display
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that constructs it. Task callbacks use
     * it to remove the progress dialog and to show the info dialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to the audio service, bound while the activity is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is read through the binder's serviceRef; the null checks on
            // audioService below cover get() yielding null.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // save a reference to the service object
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Force an update of views with information in the audio service
            updatePlayerUi();

            // When the activity reconnects while this list is paused in the service, the blinker
            // restarts at once instead of waiting for a STATE_CHANGED broadcast.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (trackBlinker != null) {
                    trackBlinker.start();
                }
            }

            // Reconciles the two lists. An empty or missing service list is loaded with the
            // activity's list. A list that isSameAs the activity's replaces it, so both sides
            // share one object. A different non-empty list is left in the service untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // The service does not have our playlist, so load it
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the value this activity uses everywhere it hands a list to
                    // the service. Autoplay is switched off here, and playback is requested
                    // explicitly through play intents.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Update the UI with the playlist from the service and the
                    // current track
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is null while setupList has not run yet, for example while the
                    // manager is still loading, so the list swap is skipped then.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An initial play is only requested on a fresh create, when there is no saved
                // state, and starts track 0 only if the player is idle or paused on some other
                // list. It is cleared once consumed so that rebinding in a later onStart does not
                // restart track 0.
                if (pendingInitialPlay) {
                    // Example: service stopped gives play track 0; service paused on a different
                    // list gives play track 0; service playing, or paused on this list, starts
                    // nothing.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(0);
                    }
                    pendingInitialPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // save a reference to the service object
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            // A bound cache service takes over the download, delete and cancel actions that
            // otherwise go through intents.
            cacheBound = true;

            // Asks the cache service to load this activity's cache file, Radio65604_cache.dat, as
            // soon as the connection exists.
            audioCacheService.requestLoad("Radio65604" + "_cache" + ".dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache map is dropped together with the cache service it depended on.
            cacheMap = null;
        }
    };

    /**
     * Blinker to blink the player control. It toggles the visibility of the current time
     * while the playback is paused.
     */
    private BlinkHelper trackBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick hides the time and the next shows it
            // again. Without a found time view a tick does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once per second while playing.
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 shows as 0:00 and also puts the seek bar at -1; any other
                    // value is formatted by TimeFormatter.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable re-posts itself every 1000 ms only while the service is
                    // playing, so the loop ends by itself after pause or stop and updatePlayerUi
                    // restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the label is updated, and the loop posts on the time
                    // view that setCurrentTime has just tried to find.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    // Broadcast receiver for receiving status updates from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service holds the same list as this activity, so
            // playback started on another screen does not change this player.
            if (!isPlayingThisPlaylist()) {
                // We are not the player, ignore
                return;
            }

            if ("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name. valueOf throws if the extra is absent or is
                // not a PlaybackState name.
                String playerStateStr = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playerStateStr)) {
                    // Preparing resets the display for a new track: title from the service, pause
                    // button shown, blinker stopped with the time visible, and position 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if ((trackBlinker != null) && (currentTimeView != null)) {
                            trackBlinker.stop();
                            // Stopping the blinker mid-cycle could leave the time hidden, so
                            // visibility is restored explicitly after each stop.
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes title, time and the position loop through updatePlayerUi,
                    // then shows the pause button.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if ((trackBlinker != null) && (currentTimeView != null)) {
                            trackBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (trackBlinker != null) {
                            trackBlinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped is the only place that looks up the seek bar, then rewinds it to
                        // 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((trackBlinker != null) && (currentTimeView != null)) {
                            trackBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no_track
                        // message, which is kept.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change all rows are rebound so they pick up the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED".equals(action)) {
                // This is where we should update the time
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is absent.
                    int position = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track message. Non-empty text that arrives
                // while the service is stopped is replaced by an empty title, unless the title
                // currently shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update when the track changes
            } else if ("com.mivorio.dev295341.app366048.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorText = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }

            }
        }
    }

    // Broadcast receiver for receiving status updates from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Broadcast receiver for receiving status updates from the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev295341.app366048.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Broadcast receiver for receiving status updates from the Playlist Manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A saved list was loaded by the manager. The list is taken from the manager's static
            // holder, not from the intent.
            if ("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // updateService is decided against the old list before it is replaced: the service
                // is reloaded only when it has no list, or holds the list this activity is about
                // to replace.
                boolean updateService;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
                } else {
                    updateService = false;
                }
                // The loaded list keeps the repeat and shuffle modes saved with it.
                Playlist plist = Radio65604_PlaylistManager.getPlaylist();
                // A null list from the manager leaves both the activity's list and the service
                // unchanged.
                if (plist != null) {
                    playlist = plist;

                    // applyServiceState carries the service's current index and state into the new
                    // list before setupList binds it, so the adapter first sees a list that
                    // already matches the player.
                    applyServiceState(playlist);
                    setupList();

                    // Save the playlist for next time
                    savePlaylist();

                    // applyServiceState has already handed the list over unless it returned early;
                    // this hands it over again whenever the old lists matched.
                    if (updateService) {
                        // Playlist for activity and service are identical, load the service with
                        // the activity's version.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    // Mirrors the connection callback: a paused player on this list restarts the
                    // blinker.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (trackBlinker != null) {
                            trackBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports no loaded list, an expansion from the resource arrays
                // is started instead.
                expandPlaylist();
            } else if ("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
                } else {
                    updateService = false;
                }
                // Unlike a loaded list, an expanded one always gets repeat OFF and the shuffle
                // mode from getPlaylistMode. That call runs before playlist is replaced, so it
                // reads the previous list's mode.
                Playlist.PlaylistRepeatMode repeatMode = Playlist.PlaylistRepeatMode.OFF;
                Playlist.PlaylistShuffleMode shuffleMode = getPlaylistMode();
                Playlist plist = Radio65604_PlaylistManager.getPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServiceState(playlist);
                    setupList();

                    if (updateService) {
                        // Playlist for activity and service are identical, load the service with
                        // the activity's version.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name. Only ERROR_EXPANDING has an effect: it stops the
                // spinner that expandPlaylist started.
                String statusString = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Turn off the refresh animation
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio65604_activity_title);

        boolean hasTrackInfo = false;

        ViewStub stub;

        // Set up the player and its controls
        stub = (ViewStub) findViewById(R.id.music_controls);
        // The player controls are inflated from radio_controls. setInflatedId(NO_ID) lets the
        // inflated root keep its own layout id, and the stub is hidden if inflation yields no
        // view.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View main = stub.inflate();
            if (main == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button lookups rely on the controls having been inflated just above; each found
        // button routes its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that its own size does not depend on the adapter
        // contents, so it skips re-measuring itself when the rows change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 is the unresolved marker.
        if (appLabelResId == -1) {
            appLabelResId = ActivityUtils.getAppLabelResId(this);
        }

        // After recreation, restores the track info dialog content and the player text. A pending
        // track item means an info request was still running, which also counts as having track
        // info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            hasTrackInfo = showingTrackInfo;
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll offset is 0 when none was saved, which is the case whenever the info
            // dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags must be restored before the options menu is built, since
            // onCreateOptionsMenu reads them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True only for a fresh create. It is consumed by whichever runs first with both a list
        // and a bound service: setupList or the audio connection callback.
        pendingInitialPlay = !(savedInstanceState != null);

        // While the manager is already loading or expanding, no new request is sent; its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the list.
        if (Radio65604_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh create there is no saved value, so the expandable flag is computed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio65604_track_types, R.array.Radio65604_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Radio65604_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // isExpandable decides from the track type and file arrays whether the manager service
            // has to build the list.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio65604_track_types, R.array.Radio65604_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // After the playlist manager loads the playlist, the receiver sets up the list.
                long  maxAge = (showingTrackInfo || hasTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                Intent playlistIntent = new Intent("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.action.LOAD", null,
                        this, Radio65604_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65604_playlist.json");
                playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(playlistIntent);
            } else {
                // Create the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Radio65604/radio_playlist_366048_295341_65604";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio65604_track_files,
                        R.array.Radio65604_track_titles, R.array.Radio65604_track_descriptions,
                        R.array.Radio65604_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Here playlist is still null, and on a fresh instance the service is not bound
                // yet because binding happens in onStart, so the mode resolves to SEQUENTIAL.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.PlaylistRepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                setupList();
            }
        }


        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can be null, in which case lastRotation stays -1.
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }
        // 0xffffffff is the value applyColorTheme treats as "use the toolbar theme's primary
        // color".
        applyColorTheme(0xffffffff);
    }

    /**
     * Builds "title (artist, album, year) uri" from whichever parts are non-empty, then inserts
     * that text into the listening_to string. Example: title A, artist B, year Y, no album, no URI
     * gives "A (B, Y)". Without a title the URI is used alone; with neither, the template receives
     * an empty string.
     */
    private String getTrackLabel(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && title.length() > 0) {
                trackTitle = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Inside the parentheses the parts are joined by ", " in the order artist, album,
                // year, starting from the first one present.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // A URI is appended after the parenthesised part, separated by a single space.
                if (item.hasUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // See if the item has a URI
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The parent screen is reachable only when the shared theme checker matches this activity
     * against material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.matches(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names from the activity_000_classes array, returned for the base activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag set here is cleared again in the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The write-settings screen returned. The grant is re-checked with canWriteSettings rather
        // than read from resultCode; if it is granted and a request is pending, the sound flow
        // resumes with the saved type and index, otherwise the pending pair is cleared.
        if (requestCode == PERMISSION_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // The item id is the playlist position and the group id selects the action, as
        // onCreateItemContextMenu assigns them; -1 marks a submenu root.
        int position = item.getItemId();
        if (position == -1) {
            // This is a root item for the sub menu
            return super.onContextItemSelected(item);
        }

        // This is one of the children of the sub menus
        Intent intent = null;
        // Groups 1 to 3 set a system sound and need the write-settings permission first; without
        // it the request is remembered and the user is asked to grant it.
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and
                        // travel with the position through the whole permission flow.
                        setSoundWithPermission(PERMISSION_REQUEST_CODE_WRITE_SETTINGS_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_CODE_WRITE_SETTINGS_RINGTONE, position);
                    }
                }
                // Returns true even when the feature is disabled, so a disabled entry is consumed
                // without any effect.
                return true;
            }
            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_CODE_WRITE_SETTINGS_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_CODE_WRITE_SETTINGS_ALARM_SOUND, position);
                    }
                }
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    String currentTrack = "";
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            currentTrack = getTrackLabel(trackItem);
                            // An empty label falls back to listening_to with the app name.
                            if (currentTrack.length() == 0) {
                                currentTrack = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                // break reaches the final return true, so a failed share is still reported as
                // handled.
                break;
            }
            case 6: {
                // Info action
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLive();
                        // The item is parked in pendingTrackItem; onPrepareDialog reads it and
                        // starts the lookup when the progress dialog is shown.
                        pendingTrackItem = trackItem;
                        showDialog(Key_Get_Track_Info);
                    }
                }
                return true;
            }
            case 11: {
                // Start download/cache and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Only cacheable, non-live items are downloaded. The bound cache service is
                    // called directly; otherwise the same request goes out as an intent that
                    // starts the service.
                    if ((trackItem != null) && trackItem.isCacheable()) {
                        if (!trackItem.type.isLive()) {
                            if (audioCacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the intent
                                // path: true here, so playback follows the download.
                                audioCacheService.downloadAudio(trackItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio65604");
                            return true;
                        }
                    }
                }
                // Live or non-cacheable items fall through to break and then to the final return
                // true.
                break;
            }
            case 12: {
                // Start download/cache only
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if ((trackItem != null) && trackItem.isCacheable()) {
                        if (!trackItem.type.isLive()) {
                            if (audioCacheService != null) {
                                // Same as group 11 but with autoplay off, so the item is only
                                // downloaded.
                                audioCacheService.downloadAudio(trackItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null) {
                    // Cancelling needs a bound cache service; without one this falls through to
                    // break.
                    if (audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Delete uses the bound cache service when there is one, otherwise a
                        // DELETE intent that starts it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteAudio(trackItem.uri);
                            return true;
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", trackItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio65604");
                return true;
            }
            case 17: {
                // Stop
                if ((audioService != null) && (playlist != null)) {
                    // Stop, pause and reset act only when the service holds this list and the
                    // chosen row is its current track; other rows fall through to break.
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The request is sent as an intent to the service's own class, using the
                        // action name the service provides.
                        Intent audioIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                break;
            }
            case 16: {
                // Pause
                if ((audioService != null) && (playlist != null)) {
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                break;
            }
            case 18: {
                // Reset position
                if ((audioService != null) && (playlist != null)) {
                    // For the current track the service rewinds and, with a bound cache service,
                    // the stored position becomes 0. For any other row only the stored position is
                    // zeroed, and only when the cache service is bound.
                    boolean isActive = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    boolean updated = false;
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        updated = true;
                    }
                    // Rows are redrawn only after an actual change and when an adapter exists.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups go to the superclass; known groups that break out end at the
                // return true below.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions or a missing list leave the menu empty. Every entry uses the row
        // position as its item id so onContextItemSelected can find the track.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Add the info menu
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone; setRingtone checks this again before acting.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Some devices do not have a phone (e.g., tablets with Wifi-only networking).
     *
     * @return true if the device has a phone, false if not. Returns true if unable
     * to determine whether the device has a phone.
     */
    private boolean hasPhone() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // PHONE_TYPE_NONE reports a device without a telephony radio. The javadoc's
            // true-when-unknown case is the missing TelephonyManager branch below.
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }


    /**
     * Request code for the write-settings screen, kept apart from 1 to 3, which serve as both
     * sound types and runtime-permission request codes.
     */
    final static private int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;
    final static private int PERMISSION_REQUEST_CODE_WRITE_SETTINGS_RINGTONE = 1;
    final static private int PERMISSION_REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION_SOUND = 2;
    final static private int PERMISSION_REQUEST_CODE_WRITE_SETTINGS_ALARM_SOUND = 3;

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package, and its answer arrives in onActivityResult with code 50. Cancel, back or
     * any other button clears the pending pair.
     */
    private void requestWriteSettings(final int ringtoneType, final int position) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI targets this app's own entry on the settings
                                // screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev295341.app366048"));
                                startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second gate: WRITE_EXTERNAL_STORAGE. When it is granted the sound is set at once and the
     * pending pair cleared. Otherwise the permission is requested with the sound type as request
     * code, so onRequestPermissionsResult knows which sound to set. A rationale dialog comes first
     * when the system says one should be shown.
     */
    private void setSoundWithPermission(int soundType, int position) {
        pendingRequestCode = soundType;
        pendingTrackIndex = position;
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode was set at the top of this method, so
                                        // it equals soundType here.
                                        ActivityCompat.requestPermissions(Radio65604.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Permission is granted. Proceed with setting the ringtone
            switch (soundType) {
                case PERMISSION_REQUEST_CODE_WRITE_SETTINGS_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_WRITE_SETTINGS_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after use so that a later permission or settings result cannot replay it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the ringtone service to set the selected track as the given sound type.
     */
    private void setRingtone(int position, int type) {
        // First, check to see if external storage is available
        String state = Environment.getExternalStorageState();
        boolean externalMediaAvailable;
        // The sound file is handled through external storage, so anything other than MEDIA_MOUNTED
        // stops here with a message naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalMediaAvailable = true;
        } else {
            externalMediaAvailable = false;
        }

        if (externalMediaAvailable) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // An out-of-range position is treated like a missing item.
                final AudioItem selectedItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (selectedItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (selectedItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    // A device without a phone cannot have a ringtone
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Invoke the service to process this. The service will notify the
                    // broadcast receiver upon completion.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist's folder and the RingtoneManager
                    // type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
                    intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        } else {
            // Notify user external storage is unavailable
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; the callers in this class pass only the three types handled here.
     */
    private String getSoundTypeName(int type) {
        int soundNameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundNameResId);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored; any other click plays that track and logs a Play event.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Submit to analytics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio65604");
    }

    /**
     * Handler for button clicks in the player.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // The service is switched to this activity's list before the play intent, which
            // carries the list's current index (0 without a list) and player type 3.
            if (audioService != null) {
                // Ensure that we are playing our playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                audioIntent.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);
                startService(audioIntent);

                // Submit to analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio65604");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this list, the service moves back a track. Otherwise only the
            // activity's own current index moves and the rows are redrawn; nothing plays.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // All we are doing is moving up the list by one place
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Mirrors prev: the service advances when it holds this list; otherwise the list
            // advances with MANUAL and nothing plays.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                // All we are doing is moving down the list by one place
                playlist.advance(Playlist.PlaylistAdvanceType.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // This only acts as a toggle (visible indicator) on the player
            Playlist.PlaylistShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // This only acts as a toggle (visible indicator) on the player
            Playlist.PlaylistRepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Define the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with a share icon; when shareShown is false it
        // is removed.
        if (shareShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here because the spinner can only be attached once the menu
        // exists. A spinner requested earlier through startProgressWhenReady starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads resume on restart only for expandable lists.
        if (playlistExpandable) {
            AdHelper.resume();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to both the activity's and the service's list objects, which may be the
     * same object, and stores its name with commit, a synchronous write. Null or empty toast text
     * shows nothing, which is how the menu entries change the mode silently.
     */
    private void setPlaylistMode(Playlist.PlaylistShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String toastText) {
        // Unlike shuffle, repeat is pushed to the service through setRepeatMode rather than by
        // editing the service's list.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            // The Toast is created once with empty text, then only its text is replaced and shown
            // again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }


    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by which (BUTTON_POSITIVE
        // or BUTTON_NEGATIVE); back or a touch outside goes to the cancel listener instead.
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }


    /**
     * Handles the options menu actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        final int viewId = item.getItemId();
        if (viewId == R.id.refresh) {
            // Saves the scroll position first so that setupList can restore it when the expanded
            // list arrives.
            saveListState();
            expandPlaylist();

            // Submit to analytics
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio65604");
            Analytics.trackEvent("Radio", "Refresh", null);
            result = true;
        } else if (viewId == R.id.goto_current_track) {
            // Only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (viewId == R.id.share) {
            String currentTrack = "";
            // Prefers the service's track title, skipping the no_track placeholder, plus its URI.
            // This uses the service's track even when it plays another list. Next comes the
            // activity's current item through getTrackLabel, and finally the app name.
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    currentTrack = getString(R.string.listening_to, trackTitle);
                }
                // Append the URL if it exists
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.hasUri()) {
                    String uri = currentItem.uri;
                    if (currentTrack.length() > 0) {
                        currentTrack += " ";
                    }
                    currentTrack += uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem currentItem = playlist.getCurrentItem();
                currentTrack = getTrackLabel(currentItem);
            }
            if (currentTrack.length() == 0) {
                currentTrack = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
            startActivity(shareIntent);
            result = true;
        } else if (viewId == R.id.stop) {
            // Reported as handled whether or not a service is bound.
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
                result = true;
            }
            result = true;
        } else if (viewId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
        } else if (viewId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
        } else if (viewId == R.id.repeat_mode_off) {
            // Repeat entries act only when a list exists; otherwise they fall through to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                result = true;
            }
        } else if (viewId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (viewId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                result = true;
            }
        }

        if (result) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the list position
        saveListState();
        // Clears the flag that onRetainCustomNonConfigurationInstance may have set earlier.
        retainingInstance = false;
    }

    /**
     * Writes to the activity's private preferences the first fully visible row, or 0 when none is
     * fully visible, together with the list's playback state name and current index. setupList
     * later scrolls back to listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Start playing the track at the given position in the list.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            // The position becomes current in the activity's list first, so the selection moves
            // even without a service. Playback is requested only if the adapter has an item there
            // and the service is bound.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? adapter.getItem(position) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the title view makes updatePlayerUi, which sets the title only while this
            // field is null, fetch the new track's title from the service.
            trackTitleView = null;
            // If the connection has dropped, the activity binds again with the play intent.
            // onServiceConnected then refreshes the UI, so the immediate refresh is skipped.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }


    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded in statusText even when the view cannot be found, so it is still
        // saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner later. With one, the item's view is replaced by the
     * refresh_progress layout.
     */
    private void startRefreshAnimation() {
        boolean setPendingStart;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            setPendingStart = false;
        } else {
            setPendingStart = true;
        }
        startProgressWhenReady = setPendingStart;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Removes the spinner view and any pending start request.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void setupList()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its list, so row views and listeners
        // stay in place.
        if (recyclerView.getAdapter() == null) {
            // Create a new adapter with the list of tracks, and bind it to the list view.
            PlaylistAdapter arrayAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio65604);

            recyclerView.setAdapter(arrayAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last saved position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex defaults to 0 and is written by saveListState.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same rule as in the connection callback; whichever of the two runs first with both a
        // list and a service consumes the flag.
        if (pendingInitialPlay && (playlist != null) && (audioService != null)) {
            boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(0);
            }
            pendingInitialPlay = false;
        }
    }

    /**
     * Carries the service's current track and playback state over to the given playlist and
     * hands it to the service.
     */
    private void applyServiceState(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's list equals the activity's current list, only the playback
                // state is copied. Otherwise the new list must at least be the same list
                // (isSameAs), or the method returns without handing it to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's stored index is trusted only while it points at the item the
                    // service is actually on. Otherwise the current item is searched in the new
                    // list, first by item and then by URI. Example: stored index -1, current item
                    // found at 5, gives 5; an item found nowhere gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; for -1 the new list keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service has a list, including the equal-list
                // case.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no list at all; the new list is then simply handed
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service maps that URI to.
     */
    private boolean isCachedFileAvailable(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Resolution order: the activity's list, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaylistShuffleMode getPlaylistMode() {
        Playlist.PlaylistShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        // The screen layout is audio_main.
        setContentView(R.layout.audio_main);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // The player mode preference is re-read on every start, so changes made elsewhere apply on
        // return.
        streamType = PodcastPreferences.getPlayerMode(this);

        // serviceStarting stops a second bind while the first is pending. onStop clears it after
        // unbinding, and playTrack can also set it.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // The bind intent carries the START action and player type 3.
            Intent playIntent = new Intent("com.mivorio.dev295341.app366048.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);
            // Context.BIND_AUTO_CREATE creates the service if it is not
            // running.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers exist only between onStart and onStop, so broadcasts sent while stopped are
        // missed; updatePlayerUi at the end catches up on the current state.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app366048.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app366048.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes at once if the service is still bound; otherwise onServiceConnected does it
        // after binding.
        updatePlayerUi();
    }


    /**
     * When the user leaves the activity, ensure that the playlist is saved and
     * the service and receivers are released.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable lists are saved on stop, except while the manager reports a save or expansion
        // in progress.
        if (playlistExpandable && !Radio65604_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // Cancelling with true also interrupts the task if it is running.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceStarting) {
            // Detach our existing connection, even one still pending or disconnected.
            unbindService(audioConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;

        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release interface elements
        trackTitleView = null;
        // Views are released so that the lazy lookups find them afresh after a restart.
        seekBar = null;

        // Drops the spinner and any pending start; onCreate or the next expansion starts it again.
        stopRefreshAnimation();
    }

    private void savePlaylist() {
        // Only the file name travels in the intent; the list itself goes through the manager's
        // static setter, called before startService so the holder is filled when the request is
        // sent.
        Intent playlistIntent = new Intent("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.action.SAVE", null, this,
                Radio65604_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65604_playlist.json");
        Radio65604_PlaylistManager.setPlaylist(playlist);
        startService(playlistIntent);
    }


    /**
     * Seeds the manager with a list built from the builder's settings alone: id, source, current
     * shuffle mode, repeat OFF and class name. The intent then sends the four resource array ids
     * and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.mivorio.dev295341.app366048.Radio65604.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio65604_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Radio65604/radio_playlist_366048_295341_65604";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.PlaylistRepeatMode.OFF;
        builder.className = getClass().getName();

        // Construct the new playlist
        Radio65604_PlaylistManager.setPlaylist(builder.build());

        playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio65604_track_files);
        playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio65604_track_titles);
        playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio65604_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio65604_track_types);
        playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65604_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
        startRefreshAnimation();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string as the toolbar title.
        return getString(R.string.Radio65604_activity_title);
    }

    //
    // Track info support
    //

    static final int Key_Track_Info = 2;
    /**
     * Dialog ids for showDialog: 2 shows the info, 3 a progress dialog while the info is fetched.
     */
    static final int Key_Get_Track_Info = 3;

    /**
     * Info dialog state kept in fields and saved in onSaveInstanceState, so the dialog can be
     * refilled after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null from the menu choice until showTrackInfo, a
     * cancel or an open failure clears it.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup failed, written by the task's error callback;
     * differsFromLastBad uses it to skip a repeated request.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState.
     */
    int trackInfoScrollY;


    /**
     * With the managed dialog API, onCreateDialog runs once per id until removeDialog is called,
     * and onPrepareDialog runs before every show, so content is filled there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case Key_Track_Info:
                // The inflated view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case Key_Get_Track_Info:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running lookup and removes the
                        // dialog, so the next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(Key_Get_Track_Info);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == Key_Track_Info) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title is replaced by the track_has_no_title string.
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional section (artist, album, year, stream info, description) is shown
                // with its heading and separator line only when its text is non-empty; otherwise
                // all three views are GONE.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out,
                            // restoring the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == Key_Get_Track_Info) {
            // Showing the progress dialog starts the lookup. Live streams use BadHtmlTask unless
            // the same URI failed last time, in which case empty info is shown at once. Assets use
            // AssetTrackInfoTask on a file descriptor; everything else uses HttpInfoTask.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        BadHtmlTask.ItemCallback infoListener = new BadHtmlTask.ItemCallback() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int error) {
                                // Remembering the failed URI makes the next request for it show
                                // empty info without a network call.
                                lastBadHtml = item.uri;
                            }
                        };
                        BadHtmlTask task = new BadHtmlTask(infoListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackMetadata info) {
                            // The metadata passed in is not used; the dialog shows the item's own
                            // title and description.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(infoListener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetFilePath = fileName;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens the URI as it is.
                            if ((assetFolder != null) && !"".equals(assetFolder)) {
                                assetFilePath = assetFolder + "/" + assetFilePath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetFilePath);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On an open failure the request is dropped and the dialog removal is
                            // posted, since this code runs while that very dialog is being
                            // prepared.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Key_Get_Track_Info);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpInfoTask task = new HttpInfoTask(infoListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog removal is
                // posted and an error event is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(Key_Get_Track_Info);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }

    }

    /**
     * The request code is the sound type chosen in setSoundWithPermission; a grant sets that sound
     * for pendingTrackIndex. The pending pair is cleared afterwards on every path, including
     * denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_WRITE_SETTINGS_RINGTONE: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_CODE_WRITE_SETTINGS_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_CODE_WRITE_SETTINGS_ALARM_SOUND: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean differsFromLastBad(String url) {
        // False for a null URL, so a live item without a URI shows empty info instead of starting
        // a lookup.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Called from task callbacks. Clears the task references at once, then posts to the handler's
     * thread to swap the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Don't reference the instance variable after this method is invoked
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Key_Get_Track_Info);
                    String itemTitle = "";
                    String shoutcastInfo = "";
                    // Stream details are built only for info that is not ShoutcastInfo.empty(),
                    // compared by reference.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song title.
                        itemTitle = (info.getSongTitle().length() > 0) ?
                                item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // A non-zero online value selects the online status string; the listener
                        // counts and bitrate follow, one per line.
                        shoutcastInfo = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        itemTitle = item.title;
                    }
                    trackInfoTitle = itemTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are set empty, so those sections are hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Key_Track_Info);

                    // The event records whether the item's URI is the last one that failed.
                    String errorFlag = differsFromLastBad(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", errorFlag);
                }
            });
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels an info lookup still running and drops the service reference; unbinding has
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no TrackInfoScrollY entry is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int textColor) {
        // A primary dark color of 0xFFFFFFFF leaves the control background as it is; the text
        // color is applied either way.
        if (primaryDarkColor != 0xFFFFFFFF) {
            toolbarColor = primaryDarkColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * 0xFFFFFFFF asks for the toolbar theme's primary color, and any other value is used as is.
     * The accent color falls back to the text color when no toolbar theme resolves. Play, pause
     * and stop are tinted with SRC_IN, which keeps each icon's shape and replaces its color.
     */
    private void applyColorTheme(int themeTextColor) {
        if (themeTextColor == 0xFFFFFFFF) {
            // Use the color of the toolbar theme
            int themeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, themeId));
            }
        } else {
            textColor = themeTextColor;
        }

        accentColor = textColor;
        int appTheme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (appTheme != 0) {
            accentColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeStyle(this, appTheme), textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Updates the player views with the state of the audio service when it plays this playlist.
     */
    private void updatePlayerUi() {
        // Nothing is updated unless the service holds this activity's list.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only while trackTitleView is null, which is
                // the case after playTrack or onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                String time = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setCurrentTime(time);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Starts the one-second position loop; positionUpdater keeps re-posting
                        // itself while the service plays.
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * Compares with isSameAs: it tells whether the service holds this activity's list, not whether
     * audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSameAs(servicePlaylist);
        }
        return false;
    }


    /**
     * Update the play and pause buttons on the player.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The playing look is shown only for this activity's list; for any other list the play
        // button stays visible.
        playing = playing && (isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the main thread and reads the activity's fields directly. For each track in the
         * cache, a finished entry is marked unfinished when caching is disabled or its file is
         * gone. With auto-download on, queued cacheable non-live entries are downloaded, and a
         * PLAYING or STREAMING entry that is not this list's current track becomes STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (audioCacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.shouldAutoDownload();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another list the current item is AudioItem.empty(),
                    // and isCurrent is only acted on together with playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.finished && !(cachingEnabled && isCachedFileAvailable(uri))) {
                                    audioCacheService.setFinished(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLive()) {
                                        audioCacheService.downloadAudio(trackItem.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track whose player is neither playing nor paused
                                    // is skipped with continue and keeps its cache state.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the finished flags are checked against the
                    // files on disk.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (audioCacheService.containsItem(uri) && audioCacheService.getItem(uri).finished
                                    && !(cachingEnabled && isCachedFileAvailable(uri))) {
                                audioCacheService.setFinished(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // The result tells whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

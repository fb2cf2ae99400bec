/*
 * Runs one radio screen. It builds or loads a playlist of tracks and streams, shows it in a
 * RecyclerView, and drives playback in a bound AudioService by sending start-service intents built
 * from the action names the service exposes. Loading, expanding and saving the playlist happen in
 * Radio65041_PlaylistManager, which reports back through broadcasts that PlaylistManagerReceiver
 * handles. AudioServiceReceiver keeps the title, time, seek bar and play/pause buttons in step
 * with playback, but only while the service plays this screen's playlist. Binding and all three
 * receivers are set up in onStart and torn down in onStop, so every path that uses the service
 * must cope with audioService being null. Setting a row as a ringtone, notification or alarm sound
 * first checks write-settings access and then storage permission; while those answers are pending,
 * the request waits in pendingPermissionType and pendingPermissionItem.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio65041 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Last text passed to setTrackTitle. It is saved and restored across recreation, and is
     * compared with the no_track string to decide whether a stop or a late title broadcast should
     * blank the title.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. It is null until
     * binding completes, so every user checks it first or goes through isPlayingOurPlaylist.
     */
    private AudioService audioService;
    /**
     * Each of the three receiver fields is non-null only between onStart and onStop. The null
     * check in onStart keeps a receiver from being registered twice, and onStop sets the field
     * back to null after unregistering it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * Filled only by cacheConnection. While it is null, the context menu sends download and delete
     * requests to AudioCacheService as start-service intents, and reset does nothing for rows that
     * are not playing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop, so no cache pass outlives the visible screen.
     */
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * True when the track resource arrays need expansion through the playlist manager instead of
     * being built directly. It also decides whether onStop saves the playlist and whether
     * onRestart resumes ads. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start (no saved state). Whichever of refreshPlaylistAdapter and
     * onServiceConnected first sees both a playlist and a bound service consumes it, so the
     * automatic start of a track happens at most once per launch.
     */
    private boolean startPlaylistPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false on every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu. It is null before the menu is created and after
     * onCreateOptionsMenu removes refresh, in which case showRefreshProgress only records
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
     * can repeat it once the item exists. It is saved across recreation so a refresh that was
     * running is shown again.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu when true. onCreate derives it from
     * playlistExpandable, and it is restored from saved state on recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be showing. The dialog's button or a cancel clears
     * it. While it is true, onSaveInstanceState captures the dialog's scroll offset and
     * onPrepareDialog fills the dialog view.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoHelper cacheMap;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it after the description is set, and each new lookup result resets
     * it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings hold what the info dialog shows. A null or empty value hides that section's
     * heading, divider and text in onPrepareDialog. All of them are saved and restored so a
     * recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. It is set before
     * showDialog(LOADING_TRACK_INFO_DIALOG_ID), read by onPrepareDialog, and cleared when the
     * lookup finishes, fails or is cancelled. It is saved only while non-null, and a restored
     * value keeps the playlist load in onCreate at a zero MAX_AGE_MILLISECS.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, whichever of the three task types it is. It is cancelled when the
     * loading dialog is cancelled or the activity is destroyed, and set to null when a result
     * arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last stream whose detail lookup returned null. differsFromLastBad refuses to query
     * that exact address again, and the value is saved across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Background colour taken from the toolbar swatch and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * The -1 initialiser marks the id as not yet resolved. onCreate fills it from
     * ActivityUtils, and it is passed to getAppName when building the fallback share text.
     */
    int appLabelResId = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The same title string resource is used for the toolbar title in onCreate.
        return getString(R.string.Radio65041_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Parent navigation is reachable only when the shared ThemeChecker answers true for
     * "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.matches(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Handles the return from the system write-settings screen. If access is now granted, the
     * waiting sound request continues with its storage permission check. If it is still denied,
     * the waiting request is dropped. Every request code, handled or not, is also passed to the
     * base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
            {
                if (canWriteSettings())
                {
                    // Both fields must still describe a request. A dialog cancel or a negative
                    // answer in the meantime will have reset them to -1, and then nothing is
                    // resumed.
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                    {
                        checkPermissionAndSetRingtone(pendingPermissionType, pendingPermissionItem);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            } break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Second stage of setting a sound. type is one of the three *_REQUEST_CODE values and item is
     * a playlist index. The pair is stored first because the permission callback only receives the
     * request code and must find the item in pendingPermissionItem. If storage permission is
     * already granted the sound is set at once; otherwise a rationale dialog or a direct request
     * follows, and onRequestPermissionsResult finishes the work.
     */
    private void checkPermissionAndSetRingtone(final int type, final int item)
    {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is used as the request code, so
                                        // onRequestPermissionsResult can map 1, 2 or 3 back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Radio65041.this, new String[]{permission},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Any outcome other than the positive button, including the
                                    // negative button, drops the waiting request.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else
            {
                // The type doubles as the permission request code here as well, matching the cases
                // handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
                // Callback will do the work
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                case AUDIO_CONTEXT_MENU_RINGTONE_REQUEST_CODE:
                    setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE);
                    break;

                case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_REQUEST_CODE:
                    setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case AUDIO_CONTEXT_MENU_ALARM_SOUND_REQUEST_CODE:
                    setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // On the immediate path the request is complete, so the fields are reset and a later
            // permission result cannot reuse this item.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Both callers pass a click handler that switches on DialogInterface.BUTTON_POSITIVE and
     * treats every other button as giving up, plus a cancel handler that resets
     * pendingPermissionType and pendingPermissionItem to -1. The caller must store the pending
     * request before calling this.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener clickHandler,
                                      DialogInterface.OnCancelListener cancelHandler)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text)
            .setPositiveButton(android.R.string.ok, clickHandler)
            .setNegativeButton(android.R.string.cancel, clickHandler)
            .setOnCancelListener(cancelHandler);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Dispatches the transport buttons and the mode indicators by view id. Play, pause and stop
     * send start-service intents built from the action names the service exposes, so they do
     * nothing until the service is bound. A null view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this screen's playlist before the play intent, so the
                    // TRACK_INDEX extra refers to it. Player type 3 is the same value onStart
                    // sends when binding.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio65041");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays another list, prev and next only move the local cursor
                // and redraw the rows; playback is not touched. Without a playlist a toast reports
                // it.
                if (isPlayingOurPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Same split as prev: the service advances only when it plays this list; otherwise
                // the local playlist records a manual advance and the rows redraw.
                if (isPlayingOurPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Mark it as a manual advance
                        playlist.advance(Playlist.PlaylistAdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                // Switches between the two shuffle modes. setPlaylistMode applies the new mode to
                // both playlists, stores it and shows the toast text passed here.
                if (currentPlaylistMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.PlaylistRepeatMode mode = playlist != null
                        ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.PlaylistRepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons, sets up the list, and restores
     * the info dialog and refresh state. It then obtains the playlist in one of three ways: asking
     * the playlist manager to load the saved JSON (expandable resources), building it directly
     * from the resource arrays, or, when the manager already holds it, only restoring the spinner.
     * Playback setup waits for onStart to bind the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio65041_activity_title);

        ViewStub moreControls = (ViewStub) findViewById(R.id.music_controls);
        if (moreControls != null)
        {
            moreControls.setLayoutResource(R.layout.radio_controls);
            moreControls.setInflatedId(View.NO_ID);
            View controls = moreControls.inflate();
            // If inflation yields no view, the stub is hidden so the controls area takes no space.
            if (controls == null)
            {
                moreControls.setVisibility(View.GONE);
            }
        }

        // Button fields may already be filled by updatePlayPauseButtons, so each is looked up only
        // while still null, and a layout without the button simply has no listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use setHasFixedSize to improve performance since changes in content do not
        // change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 is the unset marker given in the field initialiser.
        if (appLabelResId == -1)
        {
            appLabelResId = ActivityUtils.getAppLabelResId(this);
        }

        boolean lookupRestored = false;

        // Restores exactly what onSaveInstanceState wrote. The keys must match there, including
        // the spelling "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored lookup item means a lookup was in progress. lookupRestored then keeps
            // maxAge at 0 in the load request below.
            if (trackInfoItem != null)
            {
                lookupRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Shows the restored title right away. The service connection may replace it later
                // through updateNowPlayingUi or a broadcast.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Always attempt to start the playlist on a fresh start
        startPlaylistPending = savedInstanceState == null;

        // The playlist manager keeps its state beyond this instance. Only when it has nothing
        // loaded does this instance create or request a playlist.
        if (!Radio65041_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio65041_track_types,
                    R.array.Radio65041_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Sent as the MAX_AGE_MILLISECS extra. It is DateUtils.DAY_IN_MILLIS (86,400,000)
                // when neither the info dialog nor a lookup is active, and 0 otherwise.
                long maxAge = 0;
                if (!showingTrackInfo && !lookupRestored)
                {
                    // Refresh, if needed, if the dialog is not showing.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                // Asynchronous. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
                // which makes PlaylistManagerReceiver start an expansion from the resource arrays.
                Intent intent = new Intent("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.action.LOAD",
                        null, this, Radio65041_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME",
                        "Radio65041_playlist.json"); // No directory
                intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else
            {
                // Resources that need no expansion are built into the playlist synchronously here,
                // and the adapter is attached at once. The playlist id is the same one
                // loadPlaylistFromResources uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Radio65041/radio_playlist_366048_295341_65041";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio65041_track_files,
                        R.array.Radio65041_track_titles,
                        R.array.Radio65041_track_descriptions,
                        R.array.Radio65041_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = currentPlaylistMode();
                resourceExpander.repeatMode = Playlist.PlaylistRepeatMode.OFF;
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On recreation these flags came from the saved state; only a fresh start recomputes
            // them from the resource arrays.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio65041_track_types,
                        R.array.Radio65041_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion started earlier is still running, so the spinner is shown now or
            // deferred until the menu exists.
            if (Radio65041_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // displayRotation keeps -1 if no default display is returned.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs. The framework keeps each created dialog until removeDialog
     * is called, and onPrepareDialog fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder infoBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Closing the dialog with its button clears showingTrackInfo,
                                    // so a later save no longer records it as showing and skips
                                    // the scroll capture.
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                        );
                return infoBuilder.create();

            case LOADING_TRACK_INFO_DIALOG_ID:
            {
                // Indeterminate spinner shown while a lookup runs. Cancelling it aborts the
                // lookup, forgets the item and removes the dialog so the next show creates a fresh
                // one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    removeDialog(LOADING_TRACK_INFO_DIALOG_ID);
                                }
                            }
                        }
                );
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the menu from radio_list_options_menu, then removes the share or refresh entry when
     * it is not wanted. The refresh item is stored here, which is the point where a spinner
     * request deferred by showRefreshProgress can finally be applied.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null)
            {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (itemShare != null)
                {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction comes from playlistExpandable in onCreate or from saved state, so only
        // expandable playlists offer refresh.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Shows the banner again once delayed ads are ready, as onCreate does.
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running info lookup and forgets its item, then drops the service reference.
     * Unbinding from the service happens in onStop, not here.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * For the loading dialog this starts the lookup whose result later replaces it with the info
     * dialog. For the info dialog it copies the trackInfo* fields into the view. Streams use
     * BadHtmlTask, bundled assets AssetTrackInfoTask and other addresses HttpInfoTask, and each
     * listener posts its result to the main thread.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == LOADING_TRACK_INFO_DIALOG_ID)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLive())
                {
                    // Only fetch stream details from an address that has not failed before
                    if (differsFromLastBad(item.uri))
                    {
                        this.trackInfoItem = item;

                        // The listener records a failing address in lastBadHtml before showing
                        // whatever details it got.
                        final RadioTrackLoadListener listener = new RadioTrackLoadListener(item);
                        BadHtmlTask task = new BadHtmlTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Short circuit and show the dialog without stream details
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    this.trackInfoItem = item;
                    final RadioTrackInfoCallback callback = new RadioTrackInfoCallback(item);
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;

                        try
                        {
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3", while a null or empty
                            // folder opens the uri unchanged.
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still ends in the info dialog with
                            // the item's own title and description. The task state is cleared
                            // first, then the error task is posted to the main handler.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new RadioTrackInfoErrorTask(item));
                            }
                        }
                    }
                    else
                    {
                        // Every item that is neither a stream nor an asset is read over HTTP from
                        // its uri.
                        HttpInfoTask task = new HttpInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // No item was stored for the lookup. The posted task removes the loading dialog
                // and shows an error toast, and the failure is logged to analytics.
                if (mainHandler != null)
                {
                    mainHandler.post(new RadioUnableToGetInfoTask());
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == TRACK_INFO_DIALOG_ID)
        {
            // Each of the five sections below follows one rule. A non-empty value shows its
            // heading, divider and text; a null or empty value hides all three with GONE so no
            // blank gap remains. Only the title row is always shown, falling back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text.setText(trackInfoTitle);
                    }
                    else
                    {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Wait for the text to show up before scrolling
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // trackInfoScrollY is 0 for a freshly fetched track
                                            // and the saved offset after recreation. Posting waits
                                            // until the text has been laid out, so the offset can
                                            // be reached.
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null)
                    {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads resume on restart only for expandable playlists.
        if (playlistExpandable)
        {
            AdHelper.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Sets a flag indicating that the instance will be retained.
     *
     * @return the result of super.onRetainCustomNonConfigurationInstance().
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores. trackInfoItem is written only while a lookup is
     * pending, so its absence on restore means none was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise
        // nothing is written under that key and onCreate restores it as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Static, so one checker serves all instances of this activity.
     */
    private static MivorioActivity.ThemeChecker sharedHelper = new MivorioActivity.ThemeChecker();
    /**
     * Phase of the time blink. The blink runnable shows the time when this is true, hides it when
     * false, then flips it, so the time toggles on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor on the thread that creates the activity, so its posts
     * run on the main thread. The lookup callbacks use it to touch dialogs and fields.
     */
    private final Handler mainHandler = new Handler();
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * Every start reads the player mode, binds to AudioService once, registers the three
     * receivers, and refreshes the now-playing UI; onStop reverses each step. The refresh here
     * does nothing until the connection callback has set audioService, and that callback calls
     * updateNowPlayingUi again itself.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamSetting = PodcastPreferences.getPlayerMode(this);

        // serviceBindRequested stops a second bind while the first is still pending. Both flags
        // are reset in onStop after unbinding, and playTrack also sets the request flag when it
        // rebinds.
        if (!serviceConnected && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent start = new Intent("com.mivorio.dev295341.app366048.audio.action.START",
                    null, this, AudioService.class);
            start.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if needed. playerConnection then sets
            // audioService, syncs playlists and may start the first track.
            bindService(start, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // State, title, position, track-change and error broadcasts from AudioService all go
            // to AudioServiceReceiver, which ignores them while another playlist is playing.
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app366048.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app366048.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Load, not-loaded, save, expand and error results of the playlist manager for this
        // screen's playlist file.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds from the service, and unregisters the receivers. The title view and seek bar
     * references are dropped so they are looked up again, and the spinner is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio65041_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // A null trackTitleView makes updateNowPlayingUi refill the title from the service on the
        // next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bkgdColor, int textColor)
    {
        // -1 means the swatch gave no background colour. The text colour is applied either way,
        // and -1 there means use the toolbar theme's colour.
        if (bkgdColor != -1)
        {
            toolbarColor = bkgdColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored; any other row is played and logged as a play event.
        if (position >= 0)
        {
            playTrack(position);

            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio65041");
        }
    }

    /**
     * Item ids in this menu carry the playlist index and group ids choose the action;
     * onContextItemSelected reads both back. The sound entries depend on the *Allowed flags, and
     * the ringtone entry also needs a phone radio. An invalid index gets no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP,
                    index, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                contextMenu.add(AUDIO_CONTEXT_MENU_RINGTONE_GROUP,
                    index,
                    0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                contextMenu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                contextMenu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                contextMenu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the playlist position set in onCreateItemContextMenu. -1 means the item
     * did not come from that menu and goes to the base class. Unknown groups also go to the base
     * class and its answer is returned; every group handled here reports true, even when nothing
     * could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean eventProcessed = true;

        switch (item.getGroupId())
        {
            // Stores the item and opens the loading dialog; onPrepareDialog then starts the lookup
            // for it.
            case AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLive();
                        trackInfoItem = audioItem;
                        showDialog(LOADING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            // Each sound group works in two steps: write-settings access first (asked for on the
            // system screen if missing), then storage permission in checkPermissionAndSetRingtone.
            case AUDIO_CONTEXT_MENU_RINGTONE_GROUP:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetRingtone(AUDIO_CONTEXT_MENU_RINGTONE_REQUEST_CODE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_RINGTONE_REQUEST_CODE,
                                position);
                    }
                }
            } break;

            case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetRingtone(
                                AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_REQUEST_CODE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                                AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_REQUEST_CODE, position);
                    }
                }
            } break;

            case AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetRingtone(AUDIO_CONTEXT_MENU_ALARM_SOUND_REQUEST_CODE,
                                position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(
                                AUDIO_CONTEXT_MENU_ALARM_SOUND_REQUEST_CODE, position);
                    }
                }
            } break;

            case AUDIO_CONTEXT_MENU_SHARE_GROUP:
            {
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        ActivityUtils.getAppName(this, appLabelResId));
                            }

                            // Shares plain text through any app that accepts ACTION_SEND.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        // Without a playlist no intent is built, so sharing ends after the toast.
                        break;
                    }

                    if (intent == null)
                    {
                        break;
                    }
                    else
                    {
                        startActivity(intent);
                    }
                }
            } break;

            case AUDIO_CONTEXT_MENU_PLAY_GROUP: // through to play
            case AUDIO_CONTEXT_MENU_PLAY_LOCAL_GROUP:
                playTrack(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio65041");
                break;

            case AUDIO_CONTEXT_MENU_PAUSE_GROUP:
                if (audioService != null && playlist != null)
                {
                    // Pause, stop and reset act on playback only when the service plays this
                    // playlist and the chosen row is its playing track; other rows are left alone.
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_STOP_GROUP:
                if (audioService != null && playlist != null)
                {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_RESET_GROUP:
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());

                    if (playing && playlist.isCurrentIndex(position))
                    {
                        // The track is playing so jump back to the start
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Reset on the playing row both rewinds live playback and zeroes the
                        // cached position. On any other row only the cached position is zeroed,
                        // and only while the cache service is bound. The rows redraw only if
                        // something changed.
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // The track is not playing so just reset its position to the start
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_FETCH_GROUP:
            case AUDIO_CONTEXT_MENU_FETCH_ONLY_GROUP:
                // FETCH queues playback after the download and FETCH_ONLY only downloads. Streams
                // and items that are not cacheable are never downloaded, and only a queued play is
                // logged.
                boolean queuePlayback = item.getGroupId() == AUDIO_CONTEXT_MENU_FETCH_GROUP;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            // With the cache service bound the call is direct. Otherwise a
                            // DOWNLOAD intent carries the same uri and autoplay flag to
                            // AudioCacheService.
                            audioCacheService.downloadAudio(audioItem.uri, false, queuePlayback);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", queuePlayback);
                            startService(intent);
                        }

                        if (queuePlayback)
                        {
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio65041");
                        }
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_CANCEL_FETCH_GROUP:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            } break;

            case AUDIO_CONTEXT_MENU_DELETE_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // Same split as fetch: a direct call when bound, otherwise a DELETE
                            // intent for the item's uri.
                            audioCacheService.deleteAudio(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            } break;

            default:
                eventProcessed = super.onContextItemSelected(item);
                break;
        }

        return eventProcessed;
    }

    /**
     * Handles share, repeat, shuffle, refresh, go-to-track and stop. Anything not marked handled,
     * including the shuffle entries, goes to the base class, and false is returned only when the
     * base class also declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String text = "";
                // Sharing prefers the service's now-playing title plus a shareable uri. Without a
                // service track it describes the playlist's current item, and as a last resort it
                // names the app.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        // The no_track placeholder is never shared as a title.
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                            ActivityUtils.getAppName(this, appLabelResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            } break;

            case R.id.repeat_mode_off: // fall through
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            {
                Playlist.PlaylistRepeatMode mode;
                switch (itemId)
                {
                    case R.id.repeat_mode_off:
                        mode = Playlist.PlaylistRepeatMode.OFF;
                        break;

                    case R.id.repeat_mode_single:
                        mode = Playlist.PlaylistRepeatMode.ONE_TRACK;
                        break;

                    case R.id.repeat_mode_all:
                        mode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
                        break;

                    default:
                        mode = null;
                }

                // Repeat changes need a local playlist; without one the entry is left to the base
                // class. A null message means no toast.
                if (mode != null && playlist != null)
                {
                    setRepeatMode(mode, null);
                    handled = true;
                }
            } break;

            case R.id.shuffle_mode_off: // fall through
            case R.id.shuffle_mode_on:
            {
                Playlist.PlaylistShuffleMode mode;
                switch (itemId)
                {
                    case R.id.shuffle_mode_off:
                        mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
                        break;

                    case R.id.shuffle_mode_on:
                        mode = Playlist.PlaylistShuffleMode.SHUFFLE;
                        break;

                    default:
                        mode = null;
                }

                // The shuffle items are still passed on to the base class
                if (mode != null)
                {
                    setPlaylistMode(mode, null);
                }
            } break;

            case R.id.refresh:
            {
                // Saves the scroll position and playback state before a fresh expansion from
                // resources replaces the playlist.
                savePlaylistState();
                loadPlaylistFromResources();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio65041");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
            } break;

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;

            // Stop is reported as handled even without a bound service.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled)
        {
            boolean result = super.onOptionsItemSelected(item);
            if (!result)
            {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs on every pause, so the list position and playback state reach preferences before
        // the activity can be killed.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Finishes a storage permission request started by checkPermissionAndSetRingtone. The request
     * code selects the sound type and pendingPermissionItem selects the track. A denied or empty
     * result does nothing, and the waiting request is cleared in every case, including codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case AUDIO_CONTEXT_MENU_RINGTONE_REQUEST_CODE:
                // An empty result array counts as a denial, as does any first result other than
                // PERMISSION_GRANTED.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case AUDIO_CONTEXT_MENU_ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * The playlist object goes through the manager's static setCurrentPlaylist slot; only the file
     * name travels in the intent. The result comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.action.SAVE", null, this,
                Radio65041_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65041_playlist.json");
        Radio65041_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(String text)
    {
        // The time view is looked up on first use. A layout without time_current simply ignores
        // the text.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Attaches or updates the list adapter for the current playlist and scrolls to the position
     * saved by savePlaylistState (0 if none). On a fresh start with the service already bound, it
     * starts track 0 when the service is starting, or when it is paused on some other playlist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio65041));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (startPlaylistPending && playlist != null && audioService != null)
        {
            boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
            // For example, paused on another screen's list gives sameAsService false and paused
            // true, so track 0 starts. Paused on this same list starts nothing, but the pending
            // flag is still cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
            {
                playTrack(0);
            }
            startPlaylistPending = false;
        }
    }

    /**
     * Returns listening_to formatted with a description of the item. With a title, that is the
     * title plus any of album, artist and year in parentheses, joined by commas in that order,
     * then the uri if the item is shareable. Without a title it is the bare uri, or empty for a
     * null item or empty uri.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                String details = " (";
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song", empty album, artist "Band" and year "1999" give "Song
                // (Band, 1999)". With all three empty the title is left unchanged.
                if (hasAlbum || hasArtist || hasYear)
                {
                    if (hasAlbum)
                    {
                        details += album;
                        if (hasArtist)
                        {
                            details += ", ";
                            details += artist;
                        }
                        if (hasYear)
                        {
                            details += ", ";
                            details += year;
                        }
                    }
                    else if (hasArtist)
                    {
                        details += artist;
                        if (hasYear)
                        {
                            details += ", ";
                            details += year;
                        }
                    }
                    else // no album and no artist means that hasYear is true
                    {
                        details += year;
                    }
                    details += ")";
                    title += details;
                }

                if (item.hasUri())
                {
                    // For a shareable item the uri follows after one space, giving "Song (Band,
                    // 1999)" plus a space and the uri.
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
            else
            {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Yields "radio_event" for the "Radio" activity type.
     */
    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reacts to playlist manager broadcasts. A loaded or expanded list is taken from the manager's
     * static slot (an expanded one given OFF repeat and the current shuffle mode, a loaded one
     * keeping its saved modes), synced into the service and shown in the list. NOT_LOADED falls
     * back to expansion from resources, and an expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();
            boolean linkService = false;

            if ("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName))
            {
                // Decided before the playlist field is replaced. The service is linked when it has
                // no playlist or when it plays one the same as the old local list.
                linkService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // A null result means nothing was handed over, and the broadcast changes nothing.
                // The loaded list keeps the repeat and shuffle modes saved with it.
                Playlist loaded = Radio65041_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // The loaded list is saved back right after it is shown.
                    savePlaylist();

                    if (linkService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused session keeps the time display steady instead of blinking.
                    if (audioService != null && isPlayingOurPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        stopTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(actionName))
            {
                // Go for an expansion then
                loadPlaylistFromResources();
            }
            else if ("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(actionName))
            {
                // Same linking test as for a load, taken before the expanded list replaces the
                // local one.
                linkService = audioService != null
                        && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist));

                Playlist.PlaylistRepeatMode repeat = Playlist.PlaylistRepeatMode.OFF;
                Playlist.PlaylistShuffleMode shuffle = currentPlaylistMode();
                Playlist expanded = Radio65041_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    if (linkService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not an expanded list was handed over.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(actionName))
            {
            }
            else if ("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.broadcast.ERROR".equals(actionName))
            {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws if the STATUS extra is not the name of a PlaylistStatus
                    // constant. Save and load errors are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                        } break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track
     * and playback state when the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a list to give it.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service list that is not the same as the new one is left in place, and
                    // nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Keeps the service's current index if it still points at the item the service
                    // plays. Otherwise the playing item is looked up in the new list, first as an
                    // item and then by uri; for example, a track that moved from index 4 to 2 is
                    // found at 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state even when no index was carried
                // over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sends an EXPAND request to the playlist manager with the four resource arrays. A playlist
     * built with the same playlist id, source, modes and owner as in onCreate waits in
     * setCurrentPlaylist. SAVE_AFTER_EXPANDING makes the manager write Radio65041_playlist.json
     * afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner runs until
     * one arrives.
     */
    private void loadPlaylistFromResources()
    {
        Intent intent = new Intent("com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio65041_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.playlistId = "Radio65041/radio_playlist_366048_295341_65041";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = currentPlaylistMode();
        playlistExpander.repeatMode = Playlist.PlaylistRepeatMode.OFF;
        playlistExpander.className = getClass().getName();
        Radio65041_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio65041_track_files);
        intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio65041_track_titles);
        intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio65041_track_descriptions);
        intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio65041_track_types);
        intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME",
                "Radio65041_playlist.json"); // No directory
        intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Gives the shuffle mode used for newly built playlists, for expanded ones, and by the shuffle
     * toggle in onClick.
     */
    private Playlist.PlaylistShuffleMode currentPlaylistMode()
    {
        Playlist.PlaylistShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to both the local playlist and the service's list, which can be different
     * objects, then stores its name under PLAYLIST_MODE in the preferences file named by
     * PREFERENCES. A null or empty message skips the toast, which is how the options menu calls
     * it.
     */
    private void setPlaylistMode(Playlist.PlaylistShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // The stored value is the enum constant name, for example "SHUFFLE", and commit
                // writes it before returning.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Mirrors setPlaylistMode for repeat. The service is told through setRepeatMode, the local
     * list gets the mode directly, and the name is stored under REPEAT_MODE, for example
     * "ONE_TRACK".
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Stores, in this activity's private preferences, the first fully visible row, with -1 (none
     * fully visible) stored as 0. With a playlist it also stores the playback state name and
     * current index. refreshPlaylistAdapter reads listIndex back to restore the scroll position.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Without a menu item yet, the request is kept in progressWhenReady and repeated by
     * onCreateOptionsMenu. With the item present the flag is cleared after acting on it.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu built later does not start the spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Final step of a sound request. It checks that external storage is mounted, that the index is
     * valid, that the item is not a live stream and, for a ringtone, that the device has a phone
     * radio. It then passes the item, the playlist folder and the type to SetRingtoneService,
     * whose outcome is broadcast to SetRingtoneReceiver. Each failure shows its own toast.
     */
    private void setRingtoneFromItem(int index, int type)
    {
        boolean canSave;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // External storage is readable and writable
            canSave = true;
        }
        else
        {
            // External storage is not available so tell the user
            canSave = false;
        }

        if (canSave)
        {
            if (this.playlist != null)
            {
                AudioItem selectedAudioItem = null;
                if (this.playlist.isValidIndex(index))
                {
                    selectedAudioItem = this.playlist.getItem(index);
                }
                if (selectedAudioItem != null)
                {
                    // Can't register a stream as a ringtone, alarm, or notification
                    if (selectedAudioItem.type.isLive())
                    {
                        // ringtoneTypeName puts the sound type name into the message. It throws
                        // for anything other than the three RingtoneManager types.
                        Toast.makeText(this, Radio65041.this.getString(R.string.unable_to_set_live_stream,
                                       ringtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Don't let the user set the ringtone on a Wi-Fi only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_ITEM",
                                selectedAudioItem);
                        intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, Radio65041.this.getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then explains it in a dialog. On confirmation it opens the system screen
     * for changing system settings, and onActivityResult continues under
     * WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int item)
    {
        pendingPermissionType = requestCode;
        pendingPermissionItem = item;

        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // "package:" plus the package name opens this app's own entry on that
                        // screen.
                        intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    } break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            clickHandler, cancelHandler);
    }

    /**
     * Returns true if a downloaded file exists for the given audio address.
     */
    private boolean isCached(String uri)
    {
        // Returns false for a null or empty uri or a missing cache service before the cache path
        // is asked for.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Background pass that reconciles cache records with the files actually present for every
     * playlist item. Finished flags are cleared when the file is missing or caching is off, queued
     * items are downloaded when auto-download is on, and only the playing item keeps a PLAYING or
     * STREAMING state. It returns whether anything changed, so onPostExecute can redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Radio65041 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;

            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            else
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.shouldAutoDownload();

                if (activity.audioService != null)
                {
                    boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead, so
                    // the current track is taken from the service only when the lists are the
                    // same.
                    AudioItem playingItem = sameAsService
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int num = activity.playlist.size();
                    // The loop checks isCancelled on every item, so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < num && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(playingItem);

                        if (activity.audioCacheService.containsItem(uri))
                        {
                            // Clear the finished flag if the file is not actually available
                            CacheItem record = activity.audioCacheService.getItem(uri);
                            // For example, a record marked finished whose file was deleted, or any
                            // finished record while caching is disabled, is marked unfinished.
                            if (record.finished && !(cacheEnabled && activity.isCached(uri)))
                            {
                                activity.audioCacheService.setFinished(uri, false);
                                updated = true;
                            }

                            CacheItem.CacheState state = record.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !(item.type.isLive()))
                                {
                                    activity.audioCacheService.downloadAudio(item.uri, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING)
                                     && (!sameAsService || !isCurrentTrack))
                            {
                                // Only the current track may be marked as playing
                                activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current track's status comes from live playback: STREAMING or
                        // PLAYING while playing, PAUSED when paused, and left as it is when
                        // neither.
                        if (sameAsService && isCurrentTrack)
                        {
                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying())
                            {
                                status = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                status = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, status);
                            updated = true;
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the finished flags are checked.
                    int num = activity.playlist.size();
                    for (int i = 0; i < num && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)
                                    && activity.audioCacheService.getItem(uri).finished
                                    && !(cacheEnabled && activity.isCached(uri)))
                            {
                                activity.audioCacheService.setFinished(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        PlaylistCacheTask()
        {
        }
    }

    /**
     * Sets textColor from the argument, or, for -1, from the toolbar theme's base colour (left
     * unchanged when no toolbar theme resolves). It derives textColorAlt from that colour, then
     * tints the play, pause and stop icons and the title and time texts.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeAttributes.getPrimaryColor(
                        ThemeAttributes.getThemeStyle(this, toolbarTheme));
                textColor = color;
            }
        }
        else
        {
            textColor = color;
        }

        textColorAlt = textColor;
        int toolbarTheme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            textColorAlt = ThemeAttributes.getAccentColor(
                    ThemeAttributes.getThemeStyle(this, toolbarTheme),
                    textColor);
        }

        TextView textView;

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            // SRC_IN repaints the icon in textColor while keeping its shape.
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reuses a single Toast, updating its text before each show. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so it is still saved and compared
     * later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the local cursor, then, if the adapter has an item at that index and the service is
     * bound, gives the service this playlist and plays that index. If the connection has dropped,
     * the same play intent is used to bind again; otherwise the now-playing UI is refreshed at
     * once.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null; // Force refresh
            if (!serviceConnected)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Decides whether service broadcasts and controls concern this screen. A null service or
     * playlist counts as no.
     */
    private boolean isPlayingOurPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Acts only while the service plays this playlist. It refills the title if the view was
     * dropped, shows the position through TimeFormatter (0:00 when the position is -1 or there is
     * no track), starts the progress updater while playing, and sets the play/pause buttons.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingOurPlaylist())
        {
            if (audioService.hasTrack())
            {
                // Fill in the title that might have changed while we were not here
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int progress = audioService.getPosition();
                if (progress != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // A 1000 ms delay, so the time display refreshes once a second.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True for any non-null address other than the last one whose lookup failed; only that one
     * address is remembered.
     */
    private boolean differsFromLastBad(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means a device
     * without a phone radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Write-settings access is checked at runtime from API 23; below that, true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Fills the info dialog fields from a stream lookup result and shows the dialog. The task
     * state is cleared first. The dialog work is posted to the main handler, where the loading
     * dialog is removed and the info dialog shown.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null)
        {
            final AudioItem trackItem = item;
            final ShoutcastInfo info = shoutcastInfo;
            mainHandler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The loading dialog was opened with showDialog, so it has to be
                        // removed manually.
                        removeDialog(LOADING_TRACK_INFO_DIALOG_ID);

                        // Compared by identity with ShoutcastInfo.empty(). A null or empty result
                        // shows only the item's title and description.
                        if (info == null || info == ShoutcastInfo.empty())
                        {
                            trackInfoTitle = trackItem.title;
                            trackInfoShoutcast = "";
                        }
                        else
                        {
                            // With stream details, the title gets the stream name after a blank
                            // line. The details section lists online status, current and total
                            // listeners, peak, maximum and bitrate, each line ended by the
                            // platform line separator.
                            String eol = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = trackItem.title +
                                        eol + eol + info.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = trackItem.title;
                            }
                            trackInfoShoutcast = "";
                            trackInfoShoutcast += (info.online != 0 ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline))
                                    + eol;
                            trackInfoShoutcast +=
                                    getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.uniqueListeners)
                                            + eol;
                            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                    info.peakListeners)
                                    + eol;
                            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                    info.maxListeners)
                                    + eol;
                            trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                    info.bitrate);
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);

                        // Logged as valid unless this address is the one recorded in lastBadHtml.
                        String status = differsFromLastBad(trackItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                        Analytics.trackEvent("Radio", "Show Track Info", status);
                    }
                }
            );
        }
    }

    /**
     * With playing true the pause button is shown and play hidden, but only when
     * the service plays this playlist; in every other case play is shown, so playing another
     * screen's list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingOurPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs both the blinker and the time view. The time view is set only after setCurrentTimeText
     * or another lookup has found it.
     */
    private void resetTimeBlink()
    {
        if (progressBlinker != null && timeCurrentView != null)
        {
            progressBlinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimeBlink()
    {
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekProgress()
    {
        // The seek bar is looked up again after onStop cleared it. The time is reset even without
        // a seek bar.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Toggles the visibility of the current time on each tick.
     */
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms for as long as the service reports playing. It posts on the
     * seek bar, or on the time view when there is no seek bar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int typeNameResId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeNameResId);
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as the content layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast while the service plays another playlist. State changes update the
     * buttons, blink and title, then redraw the rows. Position changes update the seek bar and
     * time, text changes update the title, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();

            boolean ourPlaylist = isPlayingOurPlaylist();
            if (!ourPlaylist)
            {
                // Don't change anything if this isn't ours
                return;
            }

            if ("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED".equals(actionName))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        resetSeekProgress();

                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // After a stop the title is blanked unless it already reads no_track.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED".equals(actionName))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent, which shows as the formatted
                    // zero time.
                    int progress = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    int progress = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName))
            {
                // Update the now playing text
                String text = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // A new title that arrives while stopped is blanked, unless the current title
                    // reads no_track, so a stopped screen keeps an empty title.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED".equals(actionName))
            {
            }
            else if ("com.mivorio.dev295341.app366048.broadcast.ERROR".equals(actionName))
            {
                // A missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();
            if ("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET".equals(actionName))
            {
            }
            else if ("com.mivorio.dev295341.app366048.SetRingtoneService.ERROR".equals(actionName))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Created on first use by showToast.
     */
    private Toast toast = null;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    int textColor = -536870913;
    int textColorAlt = -536870913;
    /**
     * -1 means no sound request is waiting. Otherwise these hold the request code and the playlist
     * index awaiting permission.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Replaced on every onStart by the stored player mode.
     */
    private PlayerMode streamSetting = PlayerMode.STREAM;
    /**
     * serviceConnected is true from onServiceConnected until unbind or disconnect.
     * serviceBindRequested marks a bind in progress.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags control the sound and share entries of the context menu and their handlers.
     * shareMenuVisible keeps share in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * On connect, takes the service from the binder's serviceRef and refreshes the UI, then
     * reconciles playlists. If the service already holds a non-empty list the same as ours, that
     * instance replaces the local one so both share state. If the service has no list or an empty
     * one, ours is handed over. Finally a fresh start plays track 0 if the service is stopped, or
     * paused on some other playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;

            updateNowPlayingUi();

            if (audioService != null && isPlayingOurPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                stopTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is not the same as ours is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (startPlaylistPending)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingOurPlaylist()))
                    {
                        playTrack(0);
                    }
                    startPlaylistPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * On connect, keeps the cache service and asks it to load this screen's cache file,
     * Radio65041_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestLoad("Radio65041_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheMap = null;
        }
    };

    /**
     * Shows an error once no item was available to look up.
     */
    final class RadioUnableToGetInfoTask implements Runnable
    {
        @Override
        public void run()
        {
            // Runs on the main handler, so the loading dialog is removed on the main thread.
            removeDialog(LOADING_TRACK_INFO_DIALOG_ID);
            Toast.makeText(Radio65041.this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the basic track details when the asset could not be opened.
     */
    final class RadioTrackInfoErrorTask implements Runnable
    {
        private final AudioItem audioItem;

        RadioTrackInfoErrorTask(AudioItem item)
        {
            audioItem = item;
        }

        @Override
        public void run()
        {
            // ShoutcastInfo.empty() makes showTrackInfo show only the item's title and
            // description.
            showTrackInfo(audioItem, ShoutcastInfo.empty());
        }
    }

    /**
     * Receives the details read from a local or remote audio file.
     */
    final class RadioTrackInfoCallback implements TrackInfoListener
    {
        private final AudioItem item;

        RadioTrackInfoCallback(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackMetadata info)
        {
            // Cleared before the post, so the lookup no longer counts as pending even before the
            // dialog changes.
            trackInfoTask = null;
            trackInfoItem = null;

            if (mainHandler != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(LOADING_TRACK_INFO_DIALOG_ID);

                        // For example, a result with an empty title falls back to the item's
                        // title. A null result also leaves album, artist and year empty, so their
                        // sections are hidden.
                        trackInfoTitle = info != null && info.title.length() > 0
                                ? info.title : item.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Receives the stream details of a live stream.
     */
    final class RadioTrackLoadListener implements BadHtmlTask.ItemCallback
    {
        private final AudioItem item;

        RadioTrackLoadListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onShoutcastInfo(ShoutcastInfo info)
        {
            // Only a null result records the address. A later stream with a different address
            // replaces it, since only one failing address is kept.
            if (info == null)
            {
                // Remember the failing address so it is not fetched again
                lastBadHtml = item.uri;
            }
            // Null is passed on too; showTrackInfo treats it like an empty result.
            showTrackInfo(item, info);
        }
    }

    /**
     * Name of the shared preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position
     * and playback state go to getPreferences instead.
     */
    private String PREFERENCES = "com.mivorio.dev295341.app366048.AudioActivity";

    private static boolean FULL_VERSION = true;
    private static final String PACKAGE_NAME = "com.mivorio.dev295341.app366048";

    /**
     * Context menu group ids. onContextItemSelected switches on them, so each group value must
     * stay unique among the groups.
     */
    private static final int AUDIO_CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int AUDIO_CONTEXT_MENU_PLAY_LOCAL_GROUP = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP_GROUP = 17;
    private static final int AUDIO_CONTEXT_MENU_RESET_GROUP = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE_GROUP = 19;
    private static final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO_GROUP = 6;
    private static final int AUDIO_CONTEXT_MENU_FETCH_GROUP = 11;
    private static final int AUDIO_CONTEXT_MENU_FETCH_ONLY_GROUP = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL_FETCH_GROUP = 13;
    /**
     * Permission request codes; 1, 2 and 3 reuse the values of the sound groups. 50 identifies the
     * return from the write-settings screen in onActivityResult.
     */
    private static final int AUDIO_CONTEXT_MENU_RINGTONE_REQUEST_CODE = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Managed dialog ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int LOADING_TRACK_INFO_DIALOG_ID = 3;
}

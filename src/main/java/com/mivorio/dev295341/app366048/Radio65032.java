/*
 * Shows one radio playlist in a RecyclerView and drives a bound AudioService by sending it play,
 * pause, stop, previous and next intents, while broadcast receivers mirror the service's state
 * back into the title, time label, seek bar and play/pause buttons. The playlist is either built
 * at once from resource arrays in onCreate, or loaded and expanded in the background by
 * Radio65032_PlaylistManager, whose broadcasts swap the new list into the `playlist` field and
 * into the service. Track info goes through several steps: the context menu stores
 * pendingTrackItem and shows dialog 3, onPrepareDialog starts an async task, its callback posts to
 * the handler, and showTrackInfo fills fields and opens dialog 2. Ringtone, notification and alarm
 * requests keep pendingRequestCode and pendingItemIndex across permission and settings round
 * trips. onStart binds the service and registers the receivers, and onStop undoes both.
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

/**
 * The activity is its own click listener for the control buttons, and it is passed three times to
 * PlaylistAdapter in refreshTrackList. Row taps, row context menus and button clicks all come back
 * into this class and act on the same `playlist` and `audioService` fields.
 */
public class Radio65032 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Inflated once, when dialog 2 is first created. onPrepareDialog and onSaveInstanceState look
     * up child views inside it, so it stays null until the info dialog has been built.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the live
     * ScrollView, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 so newly fetched
     * info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These text fields are what dialog 2 renders. An empty or null value hides the whole heading,
     * line and text group for that section in onPrepareDialog. All of them are saved to and
     * restored from the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set when the info entry is chosen and cleared by
     * every callback outcome. It is saved as a parcelable, so a recreated activity can tell that a
     * fetch was still in flight.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * the callbacks null it once they finish, so a non-null value means work is still outstanding.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata fetch returned null info. differsFromLastBad
     * compares against it, so the next request for that same URL skips the network and shows the
     * item with empty stream info. It is volatile, so every thread reads the latest write.
     */
    volatile String lastBadHtml;
    /**
     * Built while the activity is constructed, so it is bound to that thread's looper. Task
     * callbacks post through it so that dialog and field updates run on that thread rather than on
     * a worker.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy. Binding is asynchronous,
     * so nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Runs once the bind started in onStart or playTrack completes. It reconciles this activity's
     * playlist with whatever the service already holds, and then performs any pending startup
     * playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. The service reference it yields is checked for
            // null before each use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Fills in the title, time and button state as soon as the service is available,
            // because before this point updateNowPlaying returns early.
            updateNowPlaying();
            // When the service is already paused on this playlist, the time label's blinking is
            // stopped. This matches what the Paused state broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
            }

            // If the service already holds a non-empty copy of the same playlist, the activity
            // adopts the service's instance, so the current index and playback state agree. If the
            // service holds an empty or null playlist, it is given this one. A different non-empty
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Set only on a fresh launch. It starts the first track once both a playlist and
                // the service exist, if the service is stopped or paused on some other playlist,
                // then clears itself so this happens once. If the playlist is still loading,
                // refreshTrackList handles it later.
                if (startupPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrack(0);
                    }
                    startupPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * As soon as the cache service connects, it is asked to load its state from the named data
     * file. A disconnect also drops cacheMap.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestLoad("Radio65032_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheMap = null;
        }
    };
    private TrackInfoHelper cacheMap;
    private static boolean autoPlayEnabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the "material" setting is
     * enabled for this activity.
     */
    private static MivorioActivity.ThemeChecker materialHelper = new MivorioActivity.ThemeChecker();
    private int toolbarSwatchColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Each run flips the time label between VISIBLE and INVISIBLE, then toggles blinkOn. For
     * example, blinkOn false makes the label INVISIBLE and sets blinkOn true, and the next run
     * shows it again. The state receiver starts the timer and the paused paths stop it.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTimeText, so it may not exist yet when
            // the timer first fires.
            if (Radio65032.this.currentTimeView == null) {
                return;
            }
            if (Radio65032.this.blinkOn) {
                Radio65032.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                Radio65032.this.currentTimeView.setVisibility(View.INVISIBLE);
            }
            Radio65032.this.blinkOn = !Radio65032.this.blinkOn;
        }
    });
    /**
     * Cancelled and cleared in onStop, so a background pass cannot post a list refresh after the
     * screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The last text handed to setTrackTitle, kept even when the view was missing. It is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * True only when onCreate ran with no saved state. It is consumed by the first of
     * onServiceConnected or refreshTrackList that finds both a playlist and the service.
     */
    private boolean startupPending;
    /**
     * Set true when a non-configuration instance is retained, and set back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private Playlist playlist;
    private ImageButton stopButton;
    /**
     * -1 means unset. onCreate replaces it with the app label's string id, and the share paths
     * pass it to ActivityUtils.getAppName for the fallback text.
     */
    int appLabelResId = -1;
    /**
     * The refresh menu item. It is only kept when needsRefresh is true, otherwise it is null and
     * the item is removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh progress state was requested before a menu item existed.
     * onCreateOptionsMenu applies it once the item is inflated, and it is saved as
     * StartProgressWhenActionReady so it survives recreation.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item. It is true only when the playlist comes
     * from the background playlist manager, since only that path can be re-expanded.
     */
    private boolean needsRefresh;
    /**
     * True when the resource arrays hold tracks that the playlist manager must load. It gates
     * saving in onStop and the ad resume in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Together with pendingItemIndex, this carries a sound request across a permission dialog, the
     * system settings screen, or a permission callback. -1 means nothing is pending, and every
     * outcome resets both values.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * True while the info dialog is meant to be visible. It is saved so a recreated activity can
     * restore the dialog's contents, and both dismiss paths of dialog 2 clear it.
     */
    boolean showingTrackInfo;
    /**
     * Refreshed from PodcastPreferences every time the activity starts.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * A single Toast is created lazily and reused. showToast replaces its text and shows it again
     * instead of building a new one per message.
     */
    private Toast toast = null;
    /**
     * Both toolbar colours start at a fixed sentinel. They are overwritten by applyThemeColor,
     * which onCreate and onToolbarSwatchReady call.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound is true only between a completed connection and the disconnect or onStop.
     * serviceBindRequested stops onStart and playTrack from issuing a second bind while one is
     * already pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected, so a group is only acted on when its flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Decides whether the toolbar's share action is pinned with an icon or removed from the menu.
     */
    private boolean shareVisible = true;
    private boolean blinkOn = false;
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    /**
     * Polls the service position once a second while it reports playing. Each run writes the seek
     * bar and time label, then reposts itself only if still playing, so pausing or stopping ends
     * the loop without any explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            // With no service the loop ends here and does not repost.
            if (audioService == null) {

                return;

            }

            if (seekBar != null) {
                int audioPosition = audioService.getPosition();

                // A position of -1 means the service has no position, so the label reads "0:00"
                // instead of a formatted time.
                if (audioPosition != -1) {
                    seekBar.setProgress(audioPosition);
                    setCurrentTimeText(TimeFormatter.format(audioPosition));
                } else {
                    seekBar.setProgress(audioPosition);
                    setCurrentTimeText("0:00");

                }
                if (audioService.isPlaying()) {

                    // Posting on the seek bar runs the next update on the UI thread after 1000 ms.
                    // The else branch posts on the time label instead, because there may be no
                    // seek bar.
                    seekBar.postDelayed(Radio65032.this.progressUpdater, 1000L);

                }
            } else {

                int audioPosition = audioService.getPosition();

                if (audioPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(audioPosition));
                } else {
                    setCurrentTimeText("0:00");

                }
                if (audioService.isPlaying()) {

                    currentTimeView.postDelayed(Radio65032.this.progressUpdater, 1000L);

                }
            }
        }

    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio65032_activity_title);
    }

    /**
     * Builds share text for an item. For example, title "Song", artist "A", album "B", year "1999"
     * gives "Song (A, B, 1999)", and title "Song" with only year "1999" gives "Song (1999)". With
     * no title it falls back to the URL, and a null item yields an empty argument.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";

        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised group appears only when at least one of artist, album or year
                // is non-empty, and commas go only between fields that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // Remote items also get their URL appended after a space, so the shared text
                // points at the stream itself.
                if (currentItem.hasUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += currentItem.uri;
                }
            } else if (currentItem.uri != null && currentItem.uri.length() > 0) {
                nowPlayingText = currentItem.uri;
            }
        }

        // Whatever was built, including an empty string, is wrapped in the listening_to format
        // string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The activity's playlist and the service's playlist can be different objects, so both get the
     * new mode. The mode name is then persisted under PLAYLIST_MODE. A null or empty message means
     * no toast, which is what the options menu passes.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app366048.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before returning. Its boolean result is ignored
                // here.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter, while the activity's playlist field is
     * written directly. The mode is then persisted under REPEAT_MODE in the same preference file
     * used for shuffle.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app366048.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the up navigation to a parent is offered depends on the shared "material" check.
        return materialHelper.matches(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The one listener passed here receives every button click and must branch on the `which`
     * argument itself, as both callers do. The cancel listener covers dismissal without pressing a
     * button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request before anything asynchronous happens, so the permission callback or the
     * rationale dialog can finish it later. Request codes map to sound types as 1→1 ringtone, 2→2
     * notification and 3→4 alarm, which is the set getSoundTypeName accepts.
     */
    private void requestSetSound(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after the user has denied the permission before, so
            // an explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, so onRequestPermissionsResult receives the
                                // same 1, 2 or 3 and can act on pendingItemIndex.
                                ActivityCompat.requestPermissions(Radio65032.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // A negative or any other button drops the pending request, so a later
                            // permission result cannot act on a stale index.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // With no rationale needed, the system prompt appears at once. The answer arrives
                // in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so the work runs now. For example, request 3 for row
            // 5 calls setRingtoneFromItem(5, 4).
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Returns false for a null URL and for the URL whose last fetch returned null info. For
     * example, with lastBadHtml "X", a request for "X" returns false and skips the network, while
     * "Y" returns true.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Runs when a fetch has finished, so the task and pending item are cleared first. The UI work
     * is posted to the handler: it closes progress dialog 3, fills the info fields, then opens
     * dialog 2, whose onPrepareDialog turns the fields into visible sections.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // This is a reference comparison with the object returned by
                    // ShoutcastInfo.empty(). Only other, non-null info objects produce the stream
                    // name and listener block.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // With a stream name the title becomes the item title, a blank line, then
                        // the name, using the platform line separator.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero online value counts as online.
                        String onlineStatus = info.online != 0 ?
                                           getString(R.string.metadata_status_online) :
                                           getString(R.string.metadata_status_offline);
                        // Five lines are joined by the line separator: status, current and unique
                        // listeners, peak, max and bitrate.
                        trackInfoShoutcast = onlineStatus + sep +
                                          getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                          getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                          getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                          getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked on this path, so their sections
                    // stay hidden. The description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // After a successful stream fetch lastBadHtml is null, so this logs the valid
                    // label. On the skip path, where the URL equals lastBadHtml, it logs the
                    // invalid label.
                    Analytics.trackEvent("Radio", "Show Track Info", differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Reached only when canWriteSettings is false. It stores the request, then sends the user to
     * this package's system write-settings page with request code 50. onActivityResult rechecks
     * the permission and resumes through requestSetSound.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only, instead of
                        // the full list of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev295341.app366048"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands newList to the service while keeping the service's position where possible. The
     * service is left unchanged only when its playlist differs from the activity's old one and is
     * not the same playlist as newList. Otherwise newList is given a current index and playback
     * state taken from the service.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the item the
                    // service is playing. Otherwise that item is searched for in newList, first as
                    // an object and then by URL.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A failed search leaves -1, which is not a valid index, so newList keeps
                    // whatever index it already had.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // Copied whenever the service had a playlist, so the rows can show the real
                // playing or paused state.
                newList.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all, so a fresh service always
            // receives the list.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored without creating a toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached. onStop does not clear this cache.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A themeColor of -1 means the colour is resolved from the toolbar_theme attribute, and if
     * that attribute is missing the previous toolbarThemeColor is kept. The accent colour is
     * derived from the same theme style, with the theme colour as fallback. The play, pause and
     * stop icons are then tinted and the title and time text recoloured.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeAttributeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttributeId != 0) {
                themeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, themeAttributeId));
                toolbarThemeColor = themeColor;
            }
        } else {
            toolbarThemeColor = themeColor;
        }

        // Without a resolvable theme attribute, the accent falls back to the theme colour.
        toolbarAccentColor = toolbarThemeColor;
        int themeAttributeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeAttributeId != 0) {
            toolbarAccentColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeStyle(this, themeAttributeId), toolbarThemeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * a live stream, and for a ringtone, a telephony radio present. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type. Each failure
     * shows a long toast naming the problem.
     */
    private void setRingtoneFromItem(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist list = playlist;
            if (list != null) {
                AudioItem item = list.isValidIndex(itemIndex) ? list.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        // Live streams have no file to set, so the message names the requested
                        // sound type (1, 2 or 4) through getSoundTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only type 1 needs telephony. Notification and alarm sounds proceed on
                    // devices without a phone radio.
                    if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // On a WiFi only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_FOLDER", list.folder);
                    intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the position as current on the activity's playlist, then reads the track from the
     * adapter. If there is no adapter or no item at that position, no intent is sent. The service
     * receives the playlist first, then a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int position) {
        Playlist currentlist = playlist;
        if (currentlist != null) {
            currentlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action and target class both come from the bound service, so this only runs
            // when audioService is non-null.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the cached view makes updateNowPlaying take its "no title view" branch and
            // fetch the new track title from the service.
            trackTitleView = null;

            // If a bind is still needed, the connection callback refreshes the UI later. Otherwise
            // it is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Only 1, 2 and 4 are valid, matching the type values passed to setRingtoneFromItem. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * Builds a playlist descriptor with the same id used in onCreate and publishes it through the
     * manager's static setter before sending EXPAND with the resource array ids and file name. The
     * outcome returns as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistExpand() {
        Intent serviceIntent = new Intent("com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio65032_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Radio65032/radio_playlist_366048_295341_65032";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.PlaylistRepeatMode.OFF;
        expander.className = getClass().getName();

        Radio65032_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID", R.array.Radio65032_track_files);
        serviceIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio65032_track_titles);
        serviceIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio65032_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio65032_track_types);
        serviceIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65032_playlist.json");
        // Asks the manager to write the expanded list to Radio65032_playlist.json, which is why
        // the EXPANDED handler does not call savePlaylist itself.
        serviceIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // Marks the refresh as in progress on the menu item, or remembers the request if the menu
        // does not exist yet.
        updateRefreshItem();
    }

    private static String getRadioEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter once and afterwards only swaps the playlist into it. It restores the
     * scroll position saved as listIndex (0 if none). When startup is pending and the service is
     * present, it may start the first track, then clears the flag either way so later refreshes
     * never auto-play.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            // The activity is passed as the context, the track click listener and the context menu
            // listener, along with this screen's row layout.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio65032));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (startupPending && playlist != null && audioService != null) {
            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

            // Plays only if the service is stopped, or paused on some other playlist. For example,
            // a service paused on this same list is left paused.
            if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                playTrack(0);
            }

            startupPending = false;
        }
    }

    /**
     * False when there is no service or no playlist. Otherwise it reports whether the service's
     * playlist is this one by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrent = false;

        if (audioService != null) {
            Playlist currentlist = playlist;
            if (currentlist != null) {
                playingCurrent = currentlist.isSameAs(audioService.getPlaylist());
            }
        }

        return playingCurrent;
    }

    /**
     * The expander in startPlaylistExpand and onCreate, the playlist manager receiver and the
     * shuffle toggle all take their shuffle mode from this method.
     */
    private Playlist.PlaylistShuffleMode getPlaylistMode() {
        Playlist.PlaylistShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Before API 23 the permission to write system settings is granted at install, so only newer
     * versions need the runtime check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true for any phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available. Only a device that reports NONE counts as having no phone.
     */
    private boolean hasCellularPhone() {
        boolean hasCellularPhone = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasCellularPhone = true;
        }

        return hasCellularPhone;
    }

    /**
     * With a menu item present it is updated at once and the deferred flag is cleared. With no
     * menu yet, progressActive is set to true so onCreateOptionsMenu can apply it once the item is
     * inflated.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position, playback state and current index each time the activity
        // leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Clears progressActive whether or not the menu exists, so a menu created later does not bring
     * back a finished refresh state.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressActive = false;
    }

    /**
     * Does nothing unless the service exists and is playing this playlist. The title is fetched
     * only when the title view cache is empty, which is true at first and again after playTrack or
     * onStop. When playing, it starts the one-second progress loop and then sets the play and
     * pause buttons.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getTrackTitle());
            }

            int audioPosition = audioService.getPosition();
            // -1 from the service means no position, shown as "0:00".
            setCurrentTimeText(audioPosition != -1 ? TimeFormatter.format(audioPosition) : "0:00");

            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");

        }

        updateControlVisibility(audioService.isPlaying());
    }

    /**
     * Pause is shown only when playing is true and the service is on this playlist, and play is
     * shown otherwise. When both buttons exist, exactly one of them is visible.
     */
    private void updateControlVisibility(boolean playing) {
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static setter, then sends SAVE with the same
     * file name used for load and expand. The PLAYLIST_SAVED broadcast that follows is ignored by
     * the receiver.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.action.SAVE", null, this, Radio65032_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65032_playlist.json");
        Radio65032_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Runs only once the layout manager exists. It records the first fully visible row, with -1
     * turned into 0, and refreshTrackList reads it back as listIndex. The playlist's playback
     * state and current index are stored alongside when there is a playlist.
     */
    private void savePlaybackState() {
        if (trackLayoutManager != null) {
            int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Negative positions, such as -1 for a row with no position, are ignored. Otherwise the row is
     * played and a Play event is logged.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        Analytics.logEvent("Radio", "Play", "Radio65032");
    }

    /**
     * The group id records the action and the item id records the row index, and
     * onContextItemSelected decodes both. Track info needs a non-null item, and the ringtone entry
     * also needs a telephony radio, matching the check in setRingtoneFromItem.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        Playlist currentlist = playlist;
        if (currentlist == null || !currentlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = currentlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasCellularPhone()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the menu item built in onCreateItemContextMenu: the item id is the row index and the
     * group id is the action. For example, Share on row 4 arrives as group 4, id 4. An id of -1 and
     * unknown groups go to the base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and shows progress dialog 3. Its onPrepareDialog starts the actual
            // fetch based on this pending item.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(itemIndex);
                    if (infoItem != null) {
                        infoItem.type.isLive();
                        pendingTrackItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1, 2 and 3 are passed on as request codes 1, 2 and 3. If settings can be
            // written, the path goes straight to the storage permission check. Otherwise it goes
            // through the settings screen first, and onActivityResult resumes it.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemIndex);
                    } else {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemIndex);
                    } else {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemIndex);
                    } else {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            // The share text comes from this row's item. If the built text were empty, the display
            // name would be used instead. The intent is sent without a chooser.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemIndex);
                        if (shareItem != null) {
                            String shareText = buildNowPlayingText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the row and plays it afterwards, but only for downloadable items that are
            // not live streams. A bound cache service is called directly, otherwise an
            // AUTOPLAY=true intent starts AudioCacheService. It returns right away after logging a
            // Play event.
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemIndex);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadAudio(downloadItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }

                        getRadioEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio65032");
                        return true;
                    }
                }
                break;
            // The same download path with autoplay off, and without logging.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemIndex);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadAudio(downloadItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service. Without one the selection does nothing and
            // still counts as handled.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(itemIndex);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Both groups play the row and log a Play event.
            case 14:
            case 15:
                playTrack(itemIndex);

                getRadioEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio65032");
                return true;
            // Pause is sent only when the row is the service's current item in this playlist.
            // Other rows are ignored.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Stop follows the same rule: only the row the service is currently on in this
            // playlist.
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the service's current row, the player position is reset, and so is the cached
            // position if a cache service exists. For any other row only the cached position can
            // be reset, so a cache service is required. Rows are redrawn only when something was
            // actually reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemIndex), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemIndex), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached audio, either directly through the bound cache service or
            // by sending a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemIndex);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteAudio(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Resolves the string resource and passes it to the text overload, which ignores empty
     * results.
     */
    private void showToast(int resourceId) {
        showToast(getString(resourceId));
    }

    /**
     * The share action is pinned with an icon, or removed when shareVisible is false. The refresh
     * item is kept only when needsRefresh is true. If a refresh was requested before the menu
     * existed, it is applied now that the item is available. The base class's three-argument
     * variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }


        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position, then re-expands the playlist from resources. Repeat items
     * count as handled only when a playlist exists. The shuffle items change the mode silently but
     * leave handled false, so they also reach the base class handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();

                startPlaylistExpand();
                handled = true;

                Analytics.logEvent("Radio", "Refresh", "Radio65032");
                Analytics.trackEvent("Radio", "Refresh", null);

                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Prefers the service's live title, unless it equals the no_track placeholder, and
            // appends the URL for remote items. Without a service track it uses the playlist's
            // current item, and with nothing at all it falls back to the display name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += playingItem.uri;
                    }
                } else {
                    Playlist currentlist = playlist;
                    if (currentlist != null && currentlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(currentlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Sent only when the service is bound, but the item counts as handled either
                    // way.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only ever shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Handled items return true at once. Others return whatever the base class reports.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * A backgroundColor of -1 leaves the control bar's background unchanged. The textColor goes to
     * applyThemeColor, where -1 means the colour is resolved from the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any info fetch still running so its callbacks do not touch the destroyed
        // activity. The service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Request 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is pending, it resumes through requestSetSound. Otherwise the pending request is
     * discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs on every showDialog call. Dialog 2 renders the stored info fields into trackInfoView,
     * and dialog 3 uses its preparation step to start the info fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2: {
                // Renders only while the info is marked as showing and the view has been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Every section uses the same rule: a non-empty field shows its heading,
                    // divider and text, and otherwise all three become GONE, so no empty header
                    // remains.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posted so the saved offset is applied after the new description has
                            // been laid out. Scrolling before layout would have no content height
                            // to move within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // A live stream with a new URL is fetched with BadHtmlTask. A stream whose URL last
            // failed is shown at once with empty info. An asset is read through
            // AssetTrackInfoTask, and anything else through HttpInfoTask. Every callback posts its
            // work back to the handler.
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    final String url = item.uri;

                    if (item.type.isLive()) {
                        if (differsFromLastBad(url)) {
                            pendingTrackItem = item;
                            BadHtmlTask.ItemCallback callback = new BadHtmlTask.ItemCallback() {
                                public void onShoutcastInfo(final ShoutcastInfo info) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Null info records the URL as bad, so the next
                                                // request for it skips the network. It also closes
                                                // the progress dialog and logs the invalid result.
                                                // Real info clears the bad URL before showing.
                                                if (info == null) {
                                                    lastBadHtml = url;

                                                    trackInfoTask = null;
                                                    pendingTrackItem = null;

                                                    removeDialog(3);
                                                    Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
                                                } else {
                                                    lastBadHtml = null;
                                                    showTrackInfo(item, info);
                                                }
                                            }
                                        });
                                    }
                                }

                                // Cancelling only clears the state. The progress dialog's own
                                // cancel listener has already removed it.
                                public void canceled() {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                trackInfoTask = null;
                                                pendingTrackItem = null;
                                            }
                                        });
                                    }
                                }

                                // On failure the state is cleared and the progress dialog closed,
                                // with no toast on the stream path, and an error event is logged.
                                public void failed(String message) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                trackInfoTask = null;
                                                pendingTrackItem = null;

                                                removeDialog(3);

                                                Analytics.trackEvent("Radio", "Show Track Info", "Error Getting Metadata");
                                            }
                                        });
                                    }
                                }
                            };

                            BadHtmlTask taskRunner = new BadHtmlTask(callback);
                            trackInfoTask = taskRunner;
                            taskRunner.execute(new String[]{url});
                            return;
                        }

                        // Reached when differsFromLastBad is false, such as a repeat of a URL that
                        // failed before or a null URL. The item is shown without contacting the
                        // stream.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingTrackItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        // For non-stream items the fetched info is ignored, and showTrackInfo gets
                        // null, so the dialog shows the title and description with no stream
                        // section.
                        public void onTrackInfo(final TrackMetadata info) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTask = null;
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }

                        public void canceled() {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                    }
                                });
                            }
                        }

                        // The file path reports errors with a toast as well as an analytics event
                        // naming the item title.
                        public void failed(String message) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;

                                        removeDialog(3);
                                        showToast(R.string.error_getting_track_info);

                                        Analytics.trackEvent("Radio", "Show Track Info", "Error (" + item.title + ")");
                                    }
                                });
                            }
                        }
                    };

                    // An asset path is the playlist folder and the URL joined by "/", or the bare
                    // URL when the folder is null or empty. For example, folder "audio" and URL
                    // "a.mp3" give "audio/a.mp3". An IOException from opening the descriptor
                    // clears the state and posts the same error handling as a failed fetch.
                    if (item.isAsset()) {
                        AssetTrackInfoTask taskRunner = new AssetTrackInfoTask(callback);
                        trackInfoTask = taskRunner;
                        try {
                            String itemUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + itemUrl : itemUrl;

                            taskRunner.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(R.string.error_getting_track_info);
                                        Analytics.trackEvent("Radio", "Show Track Info", "Error (" + item.title + ")");
                                    }
                                });
                            }
                        }
                        return;
                    }

                    HttpInfoTask taskRunner = new HttpInfoTask(callback);
                    trackInfoTask = taskRunner;
                    taskRunner.execute(new String[]{url});
                    return;
                }

                // With no pending item, for example when the dialog is re-prepared after
                // recreation without one, the progress dialog is closed and an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showToast(R.string.error_getting_track_info);
                        }
                    });
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
            default:
                break;
        }
    }

    /**
     * The Activity keeps each created dialog until removeDialog is called, so this runs once per
     * id in between. Cancelling dialog 3 cancels the fetch and removes the dialog. Dialog 2
     * inflates trackInfoView, and both of its dismiss paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a fetch is still outstanding. Cancelling it triggers the
                        // callback's canceled path, which clears the remaining state.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated with no parent, because the dialog takes ownership of the view.
                // onPrepareDialog later fills this same instance.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open.
                                Radio65032.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio65032.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Request codes 1, 2 and 3 become sound types 1, 2 and 4 for the stored row index. An empty
     * grantResults array, which the platform delivers when a request is interrupted, counts as a
     * denial. The pending request is cleared after every code, including ones passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Play sends the playlist's current index, or 0 with no playlist, together with the player
     * type the other paths also set. Pause and stop only forward actions to the service. Previous
     * and next forward to the service when it is on this playlist. Otherwise they move the
     * activity's own cursor, so the next Play starts from the new index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);

                startService(intent);
                
                Analytics.logEvent("Radio", "Play", "Radio65032");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Moves only the local cursor and redraws the rows so the newly current row is
                    // marked. Nothing is sent to the service.
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast that names the new state.
            if (getPlaylistMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.PlaylistRepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
            switch (repeatMode) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED replace the playlist with the manager's copy (EXPANDED forces repeat OFF
     * and applies the current shuffle mode, LOADED keeps the modes saved with the list), sync the
     * service and rebuild the list. LOADED also re-saves and refreshes now-playing, while EXPANDED
     * hides the refresh spinner. NOT_LOADED triggers an expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playAfterLoad;
            Playlist.PlaylistShuffleMode shuffleMode;
            Playlist.PlaylistRepeatMode repeatMode = Playlist.PlaylistRepeatMode.OFF;

            if ("com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap, so it compares against the old playlist. The new
                // list is pushed to the service when the service has no playlist or was on the
                // same one.
                playAfterLoad = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist newlist = Radio65032_PlaylistManager.getCurrentPlaylist();
                if (newlist != null) {
                    playlist = newlist;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // The loaded list is saved again through the manager.
                    savePlaylist();

                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // If the service is paused on the new list, the time label stops blinking,
                    // just as it does on connect.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                return;
            }

            if ("com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }

            if ("com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playAfterLoad = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                shuffleMode = getPlaylistMode();

                Playlist newlist = Radio65032_PlaylistManager.getCurrentPlaylist();
                if (newlist != null) {
                    playlist = newlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
                return;
            }

            if ("com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev295341.app366048.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this activity's playlist, and that check
     * is also false while no service is bound. Each state change sets the buttons, the time
     * blinking, the seek bar and the title, then redraws the rows so they show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is starting, so the title comes from the service, pause is
                    // shown, and the time and seek bar reset to zero while the label blinks.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updateControlVisibility(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateNowPlaying also restarts the one-second progress loop, because the
                        // service now reports playing.
                        updateNowPlaying();
                        updateControlVisibility(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updateControlVisibility(false);

                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop dropped the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updateControlVisibility(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Remove title if stopping playback
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra defaults to 0, so the time label shows zero.
                    int position = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));

                }
                return;
            }

            if ("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped,
                // non-empty text is replaced by an empty title, unless the title already shows the
                // placeholder, matching the clearing done in the Stopped case.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // Remove title if stopping playback
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
                return;
            }

            if ("com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev295341.app366048.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE");
                // The error message replaces the title line. A null message leaves the title as it
                // is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads resume only when the playlist is resource-loaded.
        if (playlistExpandable) {
            AdHelper.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player mode is refreshed on every start, so changes made in other screens take
        // effect here.
        streamMode = PodcastPreferences.getPlayerMode(this);

        // Binds only when not bound and not already waiting. onStop resets both flags, so each
        // start binds again. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent serviceIntent = new Intent("com.mivorio.dev295341.app366048.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once and nulled in onStop, so the two calls stay paired
        // across repeated start and stop cycles.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev295341.app366048.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev295341.app366048.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Does nothing until the service connects, and the connection callback repeats it.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only a manager-loaded playlist, and only when no save is already running.
        if (playlistExpandable && !Radio65032_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested bind is unbound even if it is still pending or was disconnected. Unbinding
        // resets both flags, so the next onStart binds again.
        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Dropping these cached views makes the next use look them up again and lets
        // updateNowPlaying refetch the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance. onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Attaches the ad into the content ad layout once the delayed load fires.
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the radio controls into the stub, wires the buttons, sets up the list, and restores
     * dialog and title state. It then chooses between a background manager load and a playlist
     * built at once from resources. The buttons are wired before the restore, because restoring
     * the title already writes into the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio65032_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID leaves the inflated layout's own root id in place.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        trackList = (RecyclerView) findViewById(R.id.recycler);

        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (appLabelResId == -1) {
            appLabelResId = ActivityUtils.getAppLabelResId(this);
        }

        boolean restoringTrackInfo;

        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was
        // pending. That shortens the playlist's max age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // A recreated activity never auto-plays again, so rotating the screen does not restart
        // playback.
        startupPending = savedInstanceState == null;

        // Only starts work when the manager is not already loading. Resource-defined files or URLs
        // go to the manager with a max age of 0 when track info is involved, otherwise 86400000 ms
        // (24 hours). A plain list is built right away and shown.
        if (!Radio65032_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio65032_track_types, R.array.Radio65032_track_files);
            if (playlistExpandable) {
                // Playlist contains file/URLs, so load it in background using intent service
                needsRefresh = true;

                long maxAge = showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                Intent serviceIntent = new Intent("com.mivorio.dev295341.app366048.Radio65032.PlaylistManager.action.LOAD", null, this, Radio65032_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65032_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(serviceIntent);
            } else {
                // Builds the playlist at once from the four resource arrays under the same id the
                // expand path uses, so isSameAs can match the two.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Radio65032/radio_playlist_366048_295341_65032";
                expander = expander.withResources(this, R.array.Radio65032_track_files, R.array.Radio65032_track_titles, R.array.Radio65032_track_descriptions, R.array.Radio65032_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.PlaylistRepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // A load is already running, for example across a rotation. Only a fresh launch
            // recomputes the flags, and the refresh spinner is shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio65032_track_types, R.array.Radio65032_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Radio65032_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColor to resolve the colour from the toolbar theme attribute.
        applyThemeColor(-1);
    }

    /**
     * The pending item is written only when present, so a restore can tell whether a fetch was in
     * flight. The scroll offset is read from the live ScrollView only while the info dialog is
     * showing. The remaining info fields, refresh flags and status text are always written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Reconciles cache records with the playlist and the current playback off the main thread. The
     * result is true when any record changed, and onPostExecute then redraws the rows unless the
     * task was cancelled. Every field is reached through owner.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio65032 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean needsRefresh) {
            if (!isCancelled() && needsRefresh && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean needsRefresh = false;
            // Needs both a playlist and a cache service. Without them the result is false and
            // nothing is refreshed.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.shouldAutoDownload();
                if (owner.audioService != null) {
                    boolean playingCurrentList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is compared against
                    // instead, so no row counts as currently playing.
                    AudioItem currentItem = playingCurrentList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = owner.playlist.size();

                    needsRefresh = false;
                    // The loop checks isCancelled on every pass, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentlyPlaying = item.isSameAs(currentItem);

                            if (owner.cacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);

                                // A finished record whose file check fails is marked unfinished,
                                // and the rows are refreshed.
                                if (cacheItem.finished) {
                                    // Item is marked as finished, so check if file exists
                                    boolean exists = cacheEnabled && owner.cacheService != null && url != null && url.length() > 0 && new File(owner.cacheService.getFilePath(url)).exists();
                                    if (!exists) {
                                        owner.cacheService.setFinished(url, false);
                                        needsRefresh = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams start downloading without autoplay.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        owner.cacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingCurrentList || !currentlyPlaying)) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // The current item's record takes the service's state: STREAMING or
                            // PLAYING when playing, PAUSED when paused. Any other state skips the
                            // update.
                            if (playingCurrentList && currentlyPlaying) {
                                CacheItem.CacheState state;

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                owner.cacheService.setStatus(url, state);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the finished-file check runs, and playback states
                    // are left as they are.
                    int numItems = owner.playlist.size();

                    needsRefresh = false;
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (owner.cacheService.containsItem(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.finished) {
                                    // Item is marked as finished, so check if file exists
                                    boolean exists = cacheEnabled && owner.cacheService != null && url != null && url.length() > 0 && new File(owner.cacheService.getFilePath(url)).exists();
                                    if (!exists) {
                                        owner.cacheService.setFinished(url, false);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return new Boolean(needsRefresh);
        }
    }
}

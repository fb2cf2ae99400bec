/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause, stop, previous and next
 * controls that command a bound AudioService by starting it with the action strings the service
 * supplies. The playlist is either built at once from the Radio230938 resource arrays or, when
 * expandable, loaded or expanded by Radio230938_PlaylistManager, which reports back through
 * PlaylistManagerReceiver broadcasts, while AudioServiceReceiver turns service broadcasts into
 * title, time and button updates. onStart binds the service and registers the receivers and onStop
 * undoes both, so the two must stay paired. Track context menus lead to a track info dialog filled
 * by background lookups, to sharing, to cache actions, and to setting a track as a system sound,
 * where pendingType and pendingIndex carry the choice across the permission steps.
 */
package com.mivorio.dev295341.app366048;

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
 * Registers itself as the click listener for its control buttons and as PlaylistAdapter's
 * track-click and context-menu listener, so one instance handles all input from both the list and
 * the controls.
 */
public class Radio230938 extends MivorioActivity 
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener
{
  private static boolean firstLaunch = true;
  /**
   * Shared by every instance; isParentReachable asks it whether this activity's theme matches
   * "material".
   */
  private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
  
  private int toolbarColor;
  private String statusText;
  /**
   * Filled from the service binder in onServiceConnected and cleared in onDestroy; it stays null
   * until a bind completes, so each use checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The trackInfo fields hold what dialog 2 shows. The lookup callbacks write them,
   * onPrepareDialog reads them, and they are saved and restored through the instance state so the
   * dialog can be rebuilt with the same text and scroll offset after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched; non-null only between choosing track info and the
   * lookup finishing or being cancelled, and saved as GettingTrackInfo so onCreate knows a fetch
   * was under way.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup task, kept so cancelling the progress dialog and onDestroy can stop it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose metadata lookup returned nothing; differsFromLastBad
   * compares against it. It is volatile, so a write made on one thread is seen by reads on
   * another, and it is saved as LastBad7Html.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * True only when onCreate ran without saved state. Whichever of onServiceConnected and
   * setupPlaylistView first sees both a playlist and the service decides whether to start track 0
   * and then clears it, so recreation after rotation does not restart playback.
   */
  private boolean needsInitialLoad;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
   * replays startRefreshing once refreshMenuItem is available.
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
   * playlists.
   */
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private TrackInfoHelper cacheMap;
  private SeekBar seekBar;
  private TextView timeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate resolves the app label resource; used to name the app in share text when
   * nothing else is available.
   */
  int appLabelResId = -1;
  /**
   * Sound type chosen from the context menu: 1 ringtone, 2 notification, 3 alarm, -1 none.
   * Together with pendingIndex it outlives the permission dialogs and the system settings screen,
   * and the paths that finish or abandon the request reset both to -1.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  private PlayerMode playbackMode = PlayerMode.STREAM;
  private Toast toast = null;
  private int themeColor = -536870913;
  private int activeColor = -536870913;
  /**
   * True from onServiceConnected until the connection drops or onStop unbinds.
   */
  private boolean serviceBound = false;
  /**
   * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
   * time while a bind is still pending, and onStop unbinds whenever a bind was requested.
   */
  private boolean bindRequested = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareVisible = true;
  /**
   * Visibility the blink tick applies next; the tick flips it after applying it.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded at creation.
   */
  private int lastRotation = -1;

  /**
   * Player service connection. On connect it stores the service, refreshes the controls, and
   * reconciles playlists: it adopts the service's instance when it is the same list, hands over
   * the activity's list when the service has none, and leaves the service alone when it plays a
   * different non-empty list.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is expected to be a ServiceBinder; the service is read from its
      // serviceRef, so audioService can still be null here and is checked below before use.
      Radio230938.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Radio230938.this.serviceBound = true;
      hasTimeDisplay();
      Radio230938.this.updatePlaybackState();
      // Reconnecting while the service is paused on this playlist resumes the blinking time
      // display.
      if ((Radio230938.this.audioService != null) && (Radio230938.this.isPlayingThisPlaylist()) && (Radio230938.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
        Radio230938.this.startBlinking();
      if ((Radio230938.this.playlist != null) && (Radio230938.this.audioService != null))
      {
        Playlist servicePlaylist = Radio230938.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // Sharing one Playlist object means index and playback state changed by the service show
          // up directly in the list, whose adapter is switched to the same instance.
          if (Radio230938.this.playlist.isSameAs(servicePlaylist))
          {
            Radio230938.this.playlist = servicePlaylist;
            // Player type 3 is the same value onStart and the play button send as the PLAYER_TYPE
            // extra, and it is set wherever this activity hands the service a playlist.
            Radio230938.this.audioService.playerType = 3;
            Radio230938.this.audioService.setAutoPlay(isAutoPlayEnabled());
            isAutoPlayEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) Radio230938.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // Service playlist null or empty: the activity's playlist becomes the service's, so the
          // first play request already has tracks to choose from.
          Radio230938.this.audioService.setPlaylist(Radio230938.this.playlist);
          Radio230938.this.audioService.playerType = 3;
          Radio230938.this.audioService.setAutoPlay(isAutoPlayEnabled());
        }
        isAutoPlayEnabled();
        // A fresh launch (no saved state) starts the first track once the service is connected,
        // unless the service is already playing, or paused on this same playlist, as in the
        // playlist view setup; the flag is cleared so a reconnect does not restart playback.
        if (Radio230938.this.needsInitialLoad)
        {
          if ((Radio230938.this.audioService.isStopped()) || ((Radio230938.this.audioService.isPaused()) && (!Radio230938.this.isPlayingThisPlaylist())))
            Radio230938.this.playTrack(0);
          Radio230938.this.needsInitialLoad = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio230938.this.serviceBound = false;
    }
  };

  /**
   * Cache service connection: on connect it keeps the service, marks it bound and asks it to load
   * its state from "Radio230938_cache.dat".
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Radio230938.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Radio230938.this.cacheBound = true;
      Radio230938.this.cacheService.requestLoad("Radio230938_cache.dat");
      isAutoPlayEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio230938.this.cacheBound = false;
      // The cache map is tied to the cache service connection and is dropped with it.
      Radio230938.this.cacheMap = null;
      isAutoPlayEnabled();
    }
  };

  // Toggles the time display on each tick so it blinks while paused
  private BlinkHelper blinkTimer = new BlinkHelper(new Runnable()
  {
    @Override
    public final void run()
    {
      // timeText is looked up lazily in setTimeText, so it can still be null here. With
      // blinkVisible false the tick hides the time and the next tick shows it again, giving one
      // on/off cycle every two ticks.
      if (Radio230938.this.timeText != null)
      {
        if (Radio230938.this.blinkVisible)
          Radio230938.this.timeText.setVisibility(View.VISIBLE);
        else 
          Radio230938.this.timeText.setVisibility(View.INVISIBLE);
        Radio230938.this.blinkVisible = !Radio230938.this.blinkVisible;
      }
    }
  });

  /**
   * Progress poller: reads the service position each run and re-posts itself one second later only
   * while the service reports playing, so it stops by itself once playback pauses or stops. With a
   * seek bar it updates the bar and the time and posts on the bar; without one it updates the time
   * only and posts on timeText.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio230938.this.audioService != null)
      {
        if (Radio230938.this.seekBar != null)
        {
          int position = Radio230938.this.audioService.getPosition();
          // -1 means the service has no position; the bar receives -1 and the time shows "0:00".
          if (position != -1)
          {
            Radio230938.this.seekBar.setProgress(position);
            Radio230938.this.setTimeText(formatTime(position));
          }
          else 
          {
            Radio230938.this.seekBar.setProgress(position);
            Radio230938.this.setTimeText("0:00");
          }
          if (Radio230938.this.audioService.isPlaying())
            Radio230938.this.seekBar.postDelayed(Radio230938.this.progressUpdater, 1000L);
          return;
        }
        hasTimeDisplay();
        int position = Radio230938.this.audioService.getPosition();
        if (position != -1)
          Radio230938.this.setTimeText(formatTime(position));
        else
          Radio230938.this.setTimeText("0:00");
        if (Radio230938.this.audioService.isPlaying())
          Radio230938.this.timeText.postDelayed(Radio230938.this.progressUpdater, 1000L);
      }
    }
  };
  
  /**
   * Builds the share line for a track. Example: title "Song", artist "Band", no album, year "1999"
   * gives "Song (Band, 1999)", then a space and the uri when hasUri() is true. A missing title
   * falls back to the bare uri, and an item with neither gives an empty body. The result is the
   * listening_to string formatted with that body.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String body = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Brackets appear only when at least one of artist, album or year is non-empty, and a ", "
        // separator is added only between parts that are present, so the text never starts with a
        // separator inside the bracket.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        if (item.hasUri())
        {
          if (title.length() > 0)
            title = title + " ";
          body = title + item.uri;
        }
        else
          body = title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          body = item.uri;
      }
    }
    return getString(R.string.listening_to, new Object[] { body });
  }
  
  /**
   * Records the request, then sets the sound right away if write access to external storage is
   * already granted. Otherwise it either explains with a dialog first, when the platform says a
   * rationale should be shown, or requests the permission directly. The sound type is used as the
   * permission request code, so onRequestPermissionsResult maps codes 1 to 3 back to ringtone,
   * notification and alarm and reads the index from pendingIndex.
   */
  private void requestSetSound(int type, int index)
  {
    this.pendingType = type;
    this.pendingIndex = index;
    // A result other than PERMISSION_GRANTED means write access to external storage is still missing, so
    // the sound cannot be set yet.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Any button but the positive one, or a cancel, clears the pending request
            // so a later result is not applied to a stale item.
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Radio230938.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio230938.this.pendingType);
              return;
            default:
              Radio230938.this.pendingType = -1;
              Radio230938.this.pendingIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio230938.this.pendingType = -1;
            Radio230938.this.pendingIndex = -1;
          }
        });
        return;
      }
      // Direct request: the pending values stay set until onRequestPermissionsResult clears them.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // Already granted: 1, 2 and 3 map to the RingtoneManager types; any other value does nothing,
    // but the pending request is cleared either way.
    switch (type)
    {
    case 1:
      setAsSound(index, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsSound(index, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingType = -1;
    this.pendingIndex = -1;
  }

  /**
   * Can be reached from a lookup callback; the dialog work is posted to the handler built with
   * this activity, so it runs on that thread's looper after the current call returns.
   * trackInfoTask and trackInfoItem are cleared first so onSaveInstanceState no longer records a
   * pending fetch.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio230938.this.removeDialog(3);
          Radio230938.this.fillShoutcastInfo(item, shoutcastInfo);
          Radio230938.this.trackInfoScrollY = 0;
          Radio230938.this.showingTrackInfo = true;
          Radio230938.this.showDialog(2);
          // The analytics label is chosen after the callback may have stored this uri in
          // lastBadHtml, so a failed lookup is logged as invalid.
          Analytics.trackEvent("Radio", "Show Track Info", Radio230938.this.differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
  }

  /**
   * The activity's playlist and the service's playlist may be separate objects, so the mode is
   * written to both. It is stored as PLAYLIST_MODE in the shared preferences file named after
   * AudioActivity, and a toast appears only for a non-empty message, so the options menu passes
   * null to stay silent.
   */
  private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message)
  {
    if (this.playlist != null)
      this.playlist.shuffleMode = mode;
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = mode;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app366048.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }    
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }
  
  /**
   * Same pattern as setShuffleMode, with the service updated through setRepeatMode and the value
   * stored as REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app366048.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Fills the dialog 2 fields for a live stream. The shared ShoutcastInfo.empty() instance is
   * compared by identity and treated like null. Example: item title "Station" with song title
   * "Track" gives "Station", a blank line, then "Track". The stats are five lines: online or
   * offline, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
   * blanked so onPrepareDialog hides those sections.
   */
  private void fillShoutcastInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
  {
    String shoutcastStats;
    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + separator + separator + shoutcastInfo.getSongTitle() : item.title;
      shoutcastStats = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
          + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners) }) + separator
          + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(shoutcastInfo.peakListeners) }) + separator
          + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(shoutcastInfo.maxListeners) }) + separator
          + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(shoutcastInfo.bitrate) });
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastStats = "";
    }
    this.trackInfoShoutcast = shoutcastStats;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * The same click listener serves OK and Cancel, so it tells them apart by the button code; the
   * cancel listener covers dismissal by back or by touching outside.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause only when playing and the service is playing this activity's playlist; in every
   * other case play is shown. Both buttons are looked up lazily and skipped if the layout lacks
   * them.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  private static boolean isSeekable()
  {
    return false;
  }

  /**
   * False with no cache service or an empty uri; otherwise asks the cache service for the file
   * path and checks that the file exists.
   */
  private boolean isCacheFilePresent(String uri)
  {
    return (this.cacheService != null) && (uri != null) && (uri.length() > 0) && new File(this.cacheService.getFilePath(uri)).exists();
  }

  /**
   * A null url yields false, so such an item is handled like a stream whose lookup already failed.
   */
  private boolean differsFromLastBad(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }

  private static String formatTime(int position)
  {
    return TimeFormatter.format(position);
  }

  /**
   * Setting a system sound needs write-settings access. The positive button opens the system
   * screen for this package with request code 50; onActivityResult then re-checks access and
   * continues with the pending values, while the other button or a cancel drops them.
   */
  private void requestWriteSettings(int type, int index)
  {
    this.pendingType = type;
    this.pendingIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev295341.app366048"));
          Radio230938.this.startActivityForResult(intent, 50);
          return;
        default:
          Radio230938.this.pendingType = -1;
          Radio230938.this.pendingIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio230938.this.pendingType = -1;
        Radio230938.this.pendingIndex = -1;
      }
    });
  }

  // Hands the freshly loaded playlist to the service, keeping the service's current track
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing without a service or a new playlist. When the service already has a playlist,
    // its current track is carried over before the new list is handed to it; when it has none, the
    // new list is simply handed over.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist currentPlaylist = this.audioService.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.ensureLoaded();
        // If the service still holds the activity's old playlist object, no index repair is
        // needed. If it holds a list that is not the same as the new playlist, the service is left
        // untouched and keeps playing its own list.
        if (!currentPlaylist.isEqualTo((Object) this.playlist))
        {
          if (!currentPlaylist.isSameAs(newPlaylist))
            return;
          // The service's index is trusted only when its item matches the service's current item.
          // Otherwise the new list is searched by item, then by uri; for example a track that
          // moved from position 2 to 5 after expansion is found at 5. A result of -1 fails
          // isValidIndex and leaves the new list's index unchanged.
          int index = currentPlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(currentPlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
              index = -1;
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // Copies the service's playback state into the new list, so it matches what the service is
        // doing when it is handed over.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * One Toast is created and reused, so a new message replaces the text of the one on screen
   * instead of queueing another; empty or null messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private static boolean hasTimeDisplay()
  {
    return true;
  }

  /**
   * -1 means look the color up: the primary color of the style named by toolbar_theme, leaving
   * themeColor unchanged if that attribute does not resolve. activeColor is the toolbar style's
   * accent, with themeColor passed as the fallback. The play, pause and stop icons are tinted and
   * the title and time texts colored with themeColor; onCreate passes -1 and onToolbarSwatchReady
   * passes the toolbar text color.
   */
  private void applyThemeColor(int color)
  {
    if (color == -1)
    {
      int style = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
      if (style != 0)
      {
        color = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, style));
        this.themeColor = color;
      }
    }
    else
    {
      this.themeColor = color;
    }
    this.activeColor = this.themeColor;
    int toolbarStyle = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
    if (toolbarStyle != 0)
      this.activeColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeStyle(this, toolbarStyle), this.themeColor);
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(this.themeColor);
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setTextColor(this.themeColor);
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null)
      stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
  }
  
  /**
   * index is the playlist index and soundType a RingtoneManager type. The external storage
   * must be mounted, live streams are refused, and a ringtone is refused on a device without
   * telephony; the actual work runs in SetRingtoneService.
   */
  private void setAsSound(int index, int soundType)
  {
    // Checks run in order: mounted storage, a playlist, a valid index, not live, then telephony
    // for ringtones, and each failure shows a long toast. An invalid index is reported as could
    // not get selected item. onStart registers a receiver for SetRingtoneService's RINGTONE_SET
    // and ERROR broadcasts.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index))
          item = this.playlist.getItem(index);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
  }
  
  /**
   * Finds the time view lazily and ignores the call when the layout lacks it.
   */
  private void setTimeText(String text)
  {
    if (this.timeText == null)
      this.timeText = ((TextView)findViewById(R.id.time_current));
    if (this.timeText != null)
      this.timeText.setText(text);
  }

  private static boolean showsNowPlayingText()
  {
    return true;
  }

  /**
   * Selects position in the activity's playlist, then starts playback only if the adapter has an
   * item there and the service exists. The service gets the playlist with autoplay off and a play
   * action carrying TRACK_INDEX.
   */
  private void playTrack(int position)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (((adapter != null ? adapter.getItem(position) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached title view makes the next updatePlaybackState fetch the title from the
      // service again, since it sets the title only while this reference is null.
      this.trackTitleText = null;
      // Not yet bound: bind with the same intent and return; onServiceConnected runs
      // updatePlaybackState once the connection arrives.
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackState();
    }
  }
  
  /**
   * statusText keeps the text for onSaveInstanceState, and onCreate restores it into the title
   * view.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.trackTitleText == null)
      this.trackTitleText = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleText != null)
      this.trackTitleText.setText(title);
  }

  private static boolean isAutoPlayEnabled()
  {
    return false;
  }

  private static Playlist.PlaylistRepeatMode getDefaultRepeatMode()
  {
    return Playlist.PlaylistRepeatMode.OFF;
  }

  /**
   * Maps the three RingtoneManager types to their display names; any other value throws
   * IllegalArgumentException, so callers must pass one of the three.
   */
  private String getSoundTypeName(int soundType)
  {
    int nameResId;
    switch (soundType)
    {
    case RingtoneManager.TYPE_ALARM:
      nameResId = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_RINGTONE:
      nameResId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      nameResId = R.string.notification_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(nameResId);
  }

  /**
   * Returns "radio_event".
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to rebuild the list from the resource arrays. A playlist built
   * without the arrays, carrying the id, current shuffle mode, repeat OFF and this class name, is
   * placed with the manager before the EXPAND intent starts, and the result is saved to
   * Radio230938_playlist.json. The refresh spinner runs until the PLAYLIST_EXPANDED broadcast or
   * an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio230938_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.playlistId = "Radio230938/radio_playlist_366048_295341_230938";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.PlaylistRepeatMode.OFF;
    builder.className = getClass().getName();
    Radio230938_PlaylistManager.setPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230938_track_files);
    intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230938_track_titles);
    intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230938_track_descriptions);
    intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230938_track_types);
    intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio230938_playlist.json");
    intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshing();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
   * stored as listIndex by saveListPosition, 0 if none was stored.
   */
  private void setupPlaylistView()
  {
    if (this.recyclerView == null)
      return; 
    if (this.recyclerView.getAdapter() == null)
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio230938));
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int position = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(position);
    }
    // Fresh-launch start: track 0 plays when the service is stopped, or paused on a different
    // list. Example: the service is paused on another screen's playlist, samePlaylist is false,
    // and track 0 starts; paused on this list, nothing starts.
    if ((this.needsInitialLoad) && (this.playlist != null) && (this.audioService != null))
    {
      boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
        playTrack(0);
      this.needsInitialLoad = false;
    }
  }
  
  /**
   * The playlist's mode, else the service's, else SEQUENTIAL.
   */
  private Playlist.PlaylistShuffleMode getPlaylistMode()
  {
    Playlist.PlaylistShuffleMode mode = null;
    if (mode == null)
    {
      if (this.playlist != null)
        return this.playlist.shuffleMode;
      if (this.audioService != null)
        return this.audioService.getShuffleMode();
      mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  
  /**
   * Stores the first fully visible row as listIndex, with NO_POSITION (nothing fully visible)
   * stored as 0, plus the playlist's playback state name and current index; commit writes
   * synchronously.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
        index = 0;  
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True only when a service and a playlist exist and isSameAs says the service's playlist is this
   * list.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 write-settings access is granted at install, so only later releases need
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * Leaves the time visible, so stopping mid-cycle cannot leave it hidden; does nothing until
   * timeText has been looked up.
   */
  private void stopBlinking()
  {
    if ((this.blinkTimer != null) && (this.timeText != null))
    {
      this.blinkTimer.stop();
      this.timeText.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE means no phone radio,
   * which hides the ringtone menu entry and refuses ringtones in setAsSound.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Shows the refresh spinner in place of the refresh item, or, if the menu does not exist yet,
   * sets progressPending so onCreateOptionsMenu does it later.
   */
  private void startRefreshing()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      pending = false;
    }
    else
      pending = true;
    this.progressPending = pending;
  }

  private void stopRefreshing()
  {
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    this.progressPending = false;
  }

  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setTimeText("0:00");
  }

  /**
   * Does nothing unless the service is playing this playlist. With a track loaded it fills the
   * title if the view reference was dropped, shows the time, and starts the progress poller after
   * one second while playing; without a track the time reads "0:00". The buttons follow isPlaying.
   */
  private void updatePlaybackState()
  {
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.trackTitleText == null)
          setTrackTitle(this.audioService.getTrackTitle());
        int position = this.audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if ((this.audioService.isPlaying()) && (this.timeText != null))
          this.timeText.postDelayed(this.progressUpdater, 1000L);
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }
  
  /**
   * The playlist is handed to the manager through its static setter before the SAVE intent starts,
   * so the manager saves this instance to Radio230938_playlist.json.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.action.SAVE", null, this, Radio230938_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio230938_playlist.json");
    Radio230938_PlaylistManager.setPlaylist(this.playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (this.blinkTimer != null)
      this.blinkTimer.start();
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio230938");
  }

  /**
   * Each entry's group id names the action and its item id is the track position, which
   * onContextItemSelected dispatches on. Track info needs a non-null item; ringtone needs
   * ringtoneEnabled and telephony; notification, alarm and share follow their flags. With the
   * field defaults only track info and share are offered.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneEnabled && hasTelephony())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio230938_activity_title);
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
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return themeChecker.matches(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 returns from the write-settings screen. The sound request resumes only if
   * access is now granted and both pending values are still set; without access the pending
   * request is dropped. super receives every result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingType != -1) && (this.pendingIndex != -1))
          requestSetSound(this.pendingType, this.pendingIndex);
      }
      else
      {
        this.pendingType = -1;
        this.pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play re-sends the playlist and its current index, or 0 without a playlist, with player type 3.
   * Previous and next go to the service only when it plays this list; otherwise they move the
   * selection in the activity's own playlist and redraw the rows without starting playback.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          playIntent.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio230938");
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.prev)
      {
        if (isPlayingThisPlaylist())
          startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.PlaylistAdvanceType.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
        if (getPlaylistMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Each tap moves on from the playlist's current mode.
        Playlist.PlaylistRepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
        // Cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF, each with a
        // toast. Without a playlist the starting point is OFF, so a tap selects ONE_TRACK.
        switch (repeatMode)
        {
        case OFF:
          setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id is the track position set in onCreateItemContextMenu; -1 means no track and goes to
    // the superclass.
    int index = menuItem.getItemId();
    if (index != -1)
    {
      // Groups 1 to 3 set sounds, 4 shares, 6 opens track info, and 11 to 19 act on the cache or
      // on playback; any other group goes to the superclass and its answer is returned. A known
      // group returns true even when its flag turns the action off.
      switch (menuItem.getGroupId())
      {
      // Sound groups first need write-settings access; without it the system screen opens and the
      // request resumes from onActivityResult, after which the storage permission check follows.
      case 1:
        if (this.ringtoneEnabled)
        {
          if (canWriteSettings())
            requestSetSound(1, index);
          else
            requestWriteSettings(1, index);
        }
        break;
      case 2:
        if (this.notificationEnabled)
        {
          if (canWriteSettings())
            requestSetSound(2, index);
          else
            requestWriteSettings(2, index);
        }
        break;
      case 3:
        if (this.alarmEnabled)
        {
          if (canWriteSettings())
            requestSetSound(3, index);
          else
            requestWriteSettings(3, index);
        }
        break;
      // Share builds the text from the chosen item; when that gives an empty string the app name
      // is used instead.
      case 4:
        if (this.shareEnabled)
        {
          Intent shareIntent = null;
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(index);
            if (item != null)
            {
              String shareText = buildNowPlayingText(item);
              if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, new Object[] { ActivityUtils.getAppName(this, this.appLabelResId) });
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      // Only stores the item and shows the progress dialog; the fetch itself starts in
      // onPrepareDialog for dialog 3.
      case 6:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(index);
          if (item != null)
          {
            item.type.isLive();
            this.trackInfoItem = item;
            showDialog(3);
          }
        }
        break;
      // Download with autoplay, only for cacheable, non-live items: through the bound cache
      // service when present, else by starting AudioCacheService with a DOWNLOAD intent carrying
      // the uri and AUTOPLAY true.
      case 11:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(index);
          if ((item != null) && (item.isCacheable()) && (!item.type.isLive()))
          {
            if (this.cacheService != null)
              this.cacheService.downloadAudio(item.uri, false, true);
            else
            {
              Intent intent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio230938");
          }
        }
        break;
      // Same as group 11 but without autoplay and without the analytics event.
      case 12:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(index);      
          if ((item != null) && (item.isCacheable()) && (!item.type.isLive()))
          {
            if (this.cacheService != null)
              this.cacheService.downloadAudio(item.uri, false, false);
            else
            {
              Intent intent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      // Cancelling a download needs a bound cache service; there is no intent fallback.
      case 13:
        if ((this.playlist != null) && (this.cacheService != null))
        {
          AudioItem item = this.playlist.getItem(index);
          if (item != null)
            this.cacheService.cancelDownload(item.uri);
        }
        break;
      // Both groups play the track at that position.
      case 14:
      case 15:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio230938");
        break;
      // Pause here, and stop in group 17, act only when the service plays this list and the
      // position is its current track, so another row's menu cannot pause or stop the playing
      // track.
      case 16:
        if ((this.audioService != null) && (this.playlist != null))
        {
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          }
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null))
        {
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))        
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          }
        }
        break;
      // Reset: for the current track the service resets playback and the cached position goes to
      // 0; for another track only the cached position is reset, which needs a cache service. The
      // rows redraw only when something was reset.
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean update = false;
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
          {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.resetPlayback();
            if (this.cacheService != null)
              this.cacheService.setPosition(this.playlist.getUri(index), 0);
            update = true;
          }
          else if (this.cacheService != null)
          {
            this.cacheService.setPosition(this.playlist.getUri(index), 0);
            update = true;
          }
          if (update)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached audio through the bound cache service, else by starting
      // AudioCacheService with a DELETE intent.
      case 19:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(index);
          if (item != null)
          {
            if (this.cacheService != null)
              this.cacheService.deleteAudio(item.uri);
            else
            {
              Intent intent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Sets up the controls and the list first, since setupPlaylistView needs the recycler. Then it
   * restores saved state and takes the playlist from one of three sources: a load already running
   * in the manager, a LOAD request for expandable playlists, or a list built at once from the
   * resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio230938_activity_title);
    
    // The controls come from a ViewStub inflated with radio_controls; if inflation returns null
    // the stub is hidden.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated layout without an id override.
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null)
        viewStub.setVisibility(View.GONE);
    }
    
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    
    if (this.stopButton == null)
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    if (this.stopButton != null)
      this.stopButton.setOnClickListener(this);
    
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    
    if (this.appLabelResId == -1)
      this.appLabelResId = ActivityUtils.getAppLabelResId(this);

    boolean gettingTrackInfo;
    // Restores what onSaveInstanceState wrote. gettingTrackInfo is true when the dialog was
    // showing or an item was still being fetched, and it sets the saved playlist's maximum age
    // below.
    if (savedInstanceState != null)
    {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = gettingTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null)
        gettingTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }
    // Only a fresh launch may start track 0 automatically.
    this.needsInitialLoad = (savedInstanceState == null);
    
    // When the manager is already loading, no second request is sent and the result arrives
    // through PlaylistManagerReceiver.
    if (!Radio230938_PlaylistManager.isLoadingPlaylist(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio230938_track_types, R.array.Radio230938_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        // The saved playlist may be up to one day old; while track info is showing
        // or being fetched the limit is 0.
        long expired = (!this.showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
        Intent intent2 = new Intent("com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.action.LOAD", null, this, Radio230938_PlaylistManager.class);
        intent2.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio230938_playlist.json");
        intent2.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", expired);
        startService(intent2);
      }
      else
      {
        // Not expandable: the playlist is built from the resource arrays now, with the current
        // shuffle mode and repeat OFF, and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Radio230938/radio_playlist_366048_295341_230938";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio230938_track_files, R.array.Radio230938_track_titles, R.array.Radio230938_track_descriptions, R.array.Radio230938_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.PlaylistRepeatMode.OFF;
        resourceBuilder.className = getClass().getName();
        this.playlist = resourceBuilder.build();
        setupPlaylistView();
      }
    }
    else
    {
      // While a load runs, the expandable flag comes from saved state when there is any, otherwise
      // from the resources; the spinner shows only if the manager is expanding.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio230938_track_types, R.array.Radio230938_track_files);
        this.needRefresh = this.playlistExpandable;
      }
      if (Radio230938_PlaylistManager.isExpanding(this))
        startRefreshing();
    }
    
    // The volume keys control the music stream, that is playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    // Records the rotation, then colors the controls from the theme, since -1 asks applyThemeColor
    // to resolve the color itself.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      this.lastRotation = display.getRotation();
    applyThemeColor(-1);
  }
  
  /**
   * Dialog 2 shows track info in trackInfoView, kept so onPrepareDialog and onSaveInstanceState
   * can reach its views; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
   * progress dialog; cancelling it interrupts the running lookup, forgets the item and removes the
   * dialog, so the next showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId)
  {
    switch (dialogId)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Radio230938.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Radio230938.this.showingTrackInfo = false;
        }
      }).create();
    case 3:
      ProgressDialog newDlg = new ProgressDialog(this);
      newDlg.setMessage(getString(R.string.getting_track_info));
      newDlg.setIndeterminate(true);
      newDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Radio230938.this.trackInfoTask != null)
          {
            Radio230938.this.trackInfoTask.cancel(true);
            Radio230938.this.trackInfoTask = null;
            Radio230938.this.trackInfoItem = null;
            Radio230938.this.removeDialog(3);
          }
        }
      });
      return newDlg;
    default:
      return super.onCreateDialog(dialogId);
    }
  }
  
  /**
   * Share becomes an always-visible action with its icon unless shareVisible is false, in which
   * case it is removed. The refresh item is kept only when needRefresh, and a spinner requested
   * earlier is started now; otherwise the reference is cleared and the item removed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    
    if (this.needRefresh)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressPending)
        startRefreshing();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels any lookup with interrupt and drops the pending item and the service reference.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
  }
  
  /**
   * Repeat items need a playlist and fall through to the superclass otherwise; the shuffle items
   * change the mode and still report unhandled, so the superclass also receives them.
   * Go-to-current-track only shows the no-current-track toast.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // Refresh saves the list position, re-expands the playlist and logs the event.
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Refresh", "Radio230938");
      Analytics.trackEvent("Radio", "Refresh", null);
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // Share text priority: the service's current track title, unless empty or equal to no_track,
    // followed by a space and the current item's uri; else the playlist's current item through
    // buildNowPlayingText; else the app name. Example: title "Live" with a uri gives the
    // listening_to text for "Live", a space, then the uri.
    case R.id.share:
      String shareText = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String trackTitle = this.audioService.getTrackTitle();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
          shareText = getString(R.string.listening_to, new Object[] { trackTitle });
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasUri()))
        {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      if (shareText.length() == 0)
        shareText = getString(R.string.listening_to, new Object[] { ActivityUtils.getAppName(this, this.appLabelResId) });
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(menuItem);
    return true; 
  }
  
  /**
   * Saves the list position each time the activity leaves the foreground and clears
   * retainingConfig.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListPosition();
    this.retainingConfig = false;
  }
  
  /**
   * For dialog 2 the views are refilled from the trackInfo fields each time it is shown. Each of
   * artist, album, year, stream stats and description shows its heading, divider and text only
   * when its string is non-empty, and an empty title shows track_has_no_title.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {	
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLineView != null)
            yearLineView.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {	
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLineView != null)
            yearLineView.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {	
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied in a runnable posted to the scroll view, so it
            // runs after the current layout pass; it is applied only in this branch, that is when
            // a description is shown.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio230938.this.trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (dialogId == 3)
    {
      // For dialog 3, preparing the progress dialog starts the lookup for trackInfoItem. Live
      // streams query stream metadata; assets and other items report through a TrackInfoListener
      // that fills the fields and swaps the progress dialog for dialog 2.
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        if (item.type.isLive())
        {
          // A uri whose lookup already failed skips the query and shows the item with empty stream
          // info.
          if (differsFromLastBad(item.uri))
          {
            this.trackInfoItem = item;
            BadHtmlTask badTask = new BadHtmlTask(new BadHtmlTask.ItemCallback()
            {
              @Override
              public void onShoutcastInfo(ShoutcastInfo shoutcast)
              {
                // Remember the URL so a failed lookup is not retried
                if ((shoutcast == null) || (shoutcast == ShoutcastInfo.empty()))
                  Radio230938.this.lastBadHtml = item.uri;
                Radio230938.this.showTrackInfo(item, shoutcast);
              }
            });
            this.trackInfoTask = badTask;
            badTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        this.trackInfoItem = item;
        TrackInfoListener listener = new TrackInfoListener()
        {
          @Override
          public void onTrackInfo(TrackMetadata metadata)
          {
            // Null metadata means the lookup found nothing, so the item's own title is shown with
            // empty tags.
            if (metadata != null)
            {
              Radio230938.this.trackInfoTitle = metadata.title;
              Radio230938.this.trackInfoAlbum = metadata.album;
              Radio230938.this.trackInfoArtist = metadata.artist;
              String year = metadata.year;
              if (year == null)
                year = "";
              Radio230938.this.trackInfoYear = year;
            }
            else
            {
              Radio230938.this.trackInfoTitle = item.title;
              Radio230938.this.trackInfoAlbum = "";
              Radio230938.this.trackInfoArtist = "";
              Radio230938.this.trackInfoYear = "";
            }
            Radio230938.this.trackInfoShoutcast = "";
            Radio230938.this.trackInfoDescription = item.description;
            Radio230938.this.trackInfoScrollY = 0;
            Radio230938.this.trackInfoTask = null;
            Radio230938.this.trackInfoItem = null;
            Radio230938.this.removeDialog(3);
            Radio230938.this.showingTrackInfo = true;
            Radio230938.this.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", null);
          }
        };
        if (item.isAsset())
        {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
          this.trackInfoTask = assetTask;
          try
          {
            String assetUri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // The asset path joins a non-empty playlist folder and the uri: folder "music" and uri
            // "a.mp3" give "music/a.mp3"; without a folder the uri is used as is.
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + assetUri : assetUri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened the dialog still appears, with the uri as title and a
            // not-available description.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null)
              this.handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  Radio230938.this.removeDialog(3);
                  Radio230938.this.trackInfoTitle = item.uri;
                  Radio230938.this.trackInfoAlbum = "";
                  Radio230938.this.trackInfoArtist = "";
                  Radio230938.this.trackInfoYear = "";
                  Radio230938.this.trackInfoShoutcast = "";
                  Radio230938.this.trackInfoDescription = Radio230938.this.getString(R.string.track_info_not_available);
                  Radio230938.this.trackInfoScrollY = 0;
                  Radio230938.this.showingTrackInfo = true;
                  Radio230938.this.showDialog(2);
                  Analytics.trackEvent("Radio", "Show Track Info", "Error (IOException)");
                }
              });
            return;
          }
        }
        // Any other item is looked up by HttpInfoTask from its uri.
        HttpInfoTask httpTask = new HttpInfoTask(listener);
        this.trackInfoTask = httpTask;
        httpTask.execute(new String[] { item.uri });
        return;
      }
      // With no item there is nothing to fetch; the progress dialog is removed in a posted
      // runnable, after the current showDialog call has returned.
      if (this.handler != null)
        this.handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            Radio230938.this.removeDialog(3);
          }
        });
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the sound type passed in requestSetSound; the first result says whether it was
   * granted. The pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // A denied request or an empty result array leaves the sound unset; codes other than 1 to 3 go
    // to the superclass.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingType = -1;
    this.pendingIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
      AdHelper.resume();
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
   * Marks that the activity is being recreated with a retained instance; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back. The pending item is saved only while a fetch runs, and
   * the scroll offset is read from the live dialog only while it is showing; otherwise no offset
   * is written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      } 
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Each start reads the player mode, binds to AudioService with the START action and player type
   * 3 unless a bind is already requested, and registers each of the three receivers if it is not
   * registered; updatePlaybackState then refreshes the controls from a service that may already be
   * connected.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playbackMode = PodcastPreferences.getPlayerMode(this);
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev295341.app366048.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }   
    if (this.audioReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev295341.app366048.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        registerReceiver(this.audioReceiver, audioFilter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev295341.app366048.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        registerReceiver(this.ringtoneReceiver, ringtoneFilter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        registerReceiver(this.playlistReceiver, playlistFilter);
    }
    updatePlaybackState();
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
   * unbinds, unregisters the three receivers and nulls them so onStart registers fresh ones, and
   * drops the cached title and seek bar views so they are looked up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Radio230938_PlaylistManager.isSavingPlaylist(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // A requested bind is unbound even if it is still pending or was disconnected; unbinding
    // also resets bindRequested so onStart binds again.
    if (this.bindRequested)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioReceiver != null)
    {
      unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.trackTitleText = null;
    this.seekBar = null;
    stopRefreshing();
  }
  
  /**
   * A background of -1 leaves the controls' color alone; the text color goes to applyThemeColor,
   * where -1 means resolve it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColor(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev295341.app366048.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Handles the playlist manager's results. wasPlaying is computed before the activity's playlist
   * is replaced: true when the service has no playlist or holds the same list as the old one, and
   * in that case the new list is handed to the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // After a load, the playlist keeps the repeat and shuffle modes saved with it, the
      // service's track is carried over, and the playlist is saved back.
      if ("com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean wasPlaying = false;
        if ((Radio230938.this.audioService != null) && ((Radio230938.this.audioService.getPlaylist() == null) || (Radio230938.this.audioService.getPlaylist().isSameAs(Radio230938.this.playlist))))
          wasPlaying = true;
        Playlist loadedPlaylist = Radio230938_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          Radio230938.this.playlist = loadedPlaylist;
          Radio230938.this.syncServicePlaylist(Radio230938.this.playlist);
          Radio230938.this.setupPlaylistView();
          Radio230938.this.savePlaylist();
          if (wasPlaying)
          {
            Radio230938.this.audioService.setPlaylist(Radio230938.this.playlist);
            Radio230938.this.audioService.playerType = 3;
          }
          isSeekable();
          hasTimeDisplay();
          Radio230938.this.updatePlaybackState();
          if ((Radio230938.this.audioService != null) && (Radio230938.this.isPlayingThisPlaylist()) && 
              (Radio230938.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            Radio230938.this.startBlinking();
          isAutoPlayEnabled();
        }
        return;
      }
      // No saved playlist could be loaded, so it is rebuilt by expansion.
      if ("com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio230938.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean wasPlaying = false;
        if ((Radio230938.this.audioService != null) && ((Radio230938.this.audioService.getPlaylist() == null) || (Radio230938.this.audioService.getPlaylist().isSameAs(Radio230938.this.playlist))))
          wasPlaying = true;
        Playlist.PlaylistRepeatMode repeatMode = getDefaultRepeatMode();
        // The shuffle mode is read before this.playlist is replaced, so the expanded list takes
        // the previous list's mode, or the service's, or SEQUENTIAL; repeat resets to OFF.
        Playlist.PlaylistShuffleMode shuffleMode = Radio230938.this.getPlaylistMode();
        Playlist expandedPlaylist = Radio230938_PlaylistManager.getPlaylist();
        if (expandedPlaylist != null)
        {
          Radio230938.this.playlist = expandedPlaylist;
          Radio230938.this.playlist.repeatMode = repeatMode;
          Radio230938.this.playlist.shuffleMode = shuffleMode;
          Radio230938.this.syncServicePlaylist(Radio230938.this.playlist);
          Radio230938.this.setupPlaylistView();
          if (wasPlaying)
          {
            Radio230938.this.audioService.setPlaylist(Radio230938.this.playlist);
            Radio230938.this.audioService.playerType = 3;
          }
          isAutoPlayEnabled();
        }
        Radio230938.this.stopRefreshing();
        return;
      }
      // PLAYLIST_SAVED needs no handling. For ERROR, an ERROR_EXPANDING status stops the refresh
      // spinner and other statuses change nothing; Enum.valueOf throws IllegalArgumentException
      // for a status name it does not know.
      if ((!"com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.mivorio.dev295341.app366048.Radio230938.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusString = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          switch (PlaylistStatus.valueOf(statusString))
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Radio230938.this.stopRefreshing();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isAutoPlayEnabled();
    }
  }

  /**
   * Ignores every broadcast unless the service is playing this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Radio230938.this.isPlayingThisPlaylist())
        return;
      if ("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED".equals(action))
      {
        String stateStr = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.STATE");
        intent.getIntExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 0);
        // Preparing shows the new title and the pause button and zeroes the time; Stopped zeroes
        // progress, shows play and blanks the title unless it already reads no_track; Playing
        // restarts the poller; Paused shows play and starts blinking. Every state change redraws
        // the rows.
        switch (AudioService.PlaybackState.valueOf(stateStr))
        {
        case Preparing:
          if (Radio230938.this.audioService != null)
            Radio230938.this.setTrackTitle(Radio230938.this.audioService.getTrackTitle());
          Radio230938.this.updatePlayPauseButtons(true);
          Radio230938.this.stopBlinking();
          if (Radio230938.this.seekBar != null)
            Radio230938.this.seekBar.setProgress(0);
          Radio230938.this.setTimeText("0:00");
          break;
        case Stopped:
          Radio230938.this.resetProgress();
          Radio230938.this.updatePlayPauseButtons(false);
          Radio230938.this.stopBlinking();
          if ((Radio230938.this.statusText != null) && (!Radio230938.this.statusText.equals(Radio230938.this.getString(R.string.no_track))))
            Radio230938.this.setTrackTitle("");
          break;
        case Playing:
          isSeekable();
          hasTimeDisplay();
          Radio230938.this.updatePlaybackState();
          Radio230938.this.updatePlayPauseButtons(true);
          Radio230938.this.stopBlinking();
          break;
        case Paused:
          Radio230938.this.updatePlayPauseButtons(false);
          Radio230938.this.startBlinking();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = Radio230938.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      // SEEK_POSITION, 0 when absent, moves the seek bar if there is one and sets the time text.
      if ("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Radio230938.this.seekBar != null)
        {
          int seekPos = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
          Radio230938.this.seekBar.setProgress(seekPos);
          Radio230938.this.setTimeText(formatTime(seekPos));
          return;
        }
        hasTimeDisplay();
        int timeMilliseconds = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
        Radio230938.this.setTimeText(formatTime(timeMilliseconds));
        return;
      }
      if ("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        showsNowPlayingText();
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.NOW_PLAYING_TEXT");
        // Missing or empty text shows no_track. Non-empty text is blanked while the service is
        // stopped and the title is not no_track, so a stopped player does not show a stale
        // now-playing line.
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
        {
          if ((Radio230938.this.audioService != null) && (Radio230938.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Radio230938.this.statusText != null) && (!Radio230938.this.statusText.equals(Radio230938.this.getString(R.string.no_track))))
            nowPlayingText = "";
        }
        else
          nowPlayingText = Radio230938.this.getString(R.string.no_track);
        Radio230938.this.setTrackTitle(nowPlayingText);
        return;
      }
      // TRACK_CHANGED needs nothing here; ERROR shows its message in the title when one is
      // supplied.
      if ((!"com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED".equals(action))
          && ("com.mivorio.dev295341.app366048.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Radio230938.this.setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Background pass that brings cache service entries in line with the playlist and the player.
   * activity must be assigned before execute, since doInBackground reads it without a check. The
   * loops stop early when cancelled, and onPostExecute redraws the rows only when something
   * changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio230938 activity;

    @Override
    protected final Object doInBackground(Object[] params) 
    {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (activity.cacheService != null))
      {
        boolean autoCache = CacheSettings.isCacheEnabled();
        boolean useQueue = CacheSettings.shouldAutoDownload();
        if (activity.audioService != null)
        {
          boolean matchedPlaylists = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem nowPlayingItem = matchedPlaylists ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(nowPlayingItem);
              if (activity.cacheService.containsItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A finished entry stays finished only when caching is enabled and its file
                // exists; otherwise it is marked unfinished. Example: with caching off, every
                // finished entry is reset.
                if ((cacheItem.finished) && !(autoCache && activity.isCacheFilePresent(uri)))
                {
                  activity.cacheService.setFinished(uri, false);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto download on, queued entries for cacheable, non-live items start
                // downloading; otherwise PLAYING or STREAMING entries that are not the current
                // track of this list are set STOPPED.
                if ((useQueue) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isCacheable()) && (!audioItem.type.isLive()))
                    activity.cacheService.downloadAudio(audioItem.uri, false, false);
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!matchedPlaylists) || (!isCurrent)))
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED when paused; a stopped player leaves it unchanged through continue.
              if ((matchedPlaylists) && (isCurrent))
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                    continue;
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player service only the finished-entry check runs.
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if ((activity.cacheService.containsItem(uri)) && (activity.cacheService.getItem(uri).finished) && !(autoCache && activity.isCacheFilePresent(uri)))
              {
                activity.cacheService.setFinished(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(changed);
    }
     
    @Override
    protected final void onCancelled()
    {
    }
    
    /**
     * Skips the redraw if the task was cancelled, nothing changed, or the list view is gone.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}

/*
 * Runs the radio screen: a list of tracks built from resource arrays or read back from a saved
 * JSON file, controls for play, pause and stop, and per-track context menu actions. Playback
 * happens in a bound AudioService; the activity hands it the playlist and sends it intents, and
 * the service reports back through broadcasts handled by AudioServiceReceiver. Loading, expanding
 * and saving the list go through the Radio65603_PlaylistManager service, which answers through
 * PlaylistManagerReceiver and hands lists over through its static current-playlist slot. The
 * playlist field, the bound service and the needsInitialLoad flag are shared by these paths, and
 * whichever of binding and loading completes second starts the first track. Ringtone actions chain
 * a write-settings check, a storage permission request and SetRingtoneService.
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

public class Radio65603 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
	// Request code passed to startActivityForResult when asking for the write settings permission.
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// The string constant used as a bundle key for saving the item whose track info is being fetched. The value of this constant is {@value}.
	private static final String SAVEDKEY_GETTING_TRACKINFO = "GettingTrackInfo";

	// The string constant used as a bundle key for saving the most recent invalid URL. The value of this constant is {@value}.
	private static final String SAVEDKEY_LAST_BAD_HTML = "LastBad7Html";

	// The string constant used as a bundle key for saving the showing trackInfo flag. The value of this constant is {@value}.
	private static final String SAVEDKEY_SHOWING_TRACKINFO = "ShowingTrackInfo";

	// The string constant used as a bundle key for saving the track info title. The value of this constant is {@value}.
	private static final String SAVEDKEY_TRACKINFO_TITLE = "TrackInfoTitle";

	// The string constant used as a bundle key for saving the track info artist. The value of this constant is {@value}.
	private static final String SAVEDKEY_TRACKINFO_ARTIST = "TrackInfoArtist";

	// The string constant used as a bundle key for saving the track info album. The value of this constant is {@value}.
	private static final String SAVEDKEY_TRACKINFO_ALBUM = "TrackInfoAlbum";

	// The string constant used as a bundle key for saving the track info year. The value of this constant is {@value}.
	private static final String SAVEDKEY_TRACKINFO_YEAR = "TrackInfoYear";

	// The string constant used as a bundle key for saving the track info Shoutcast metadata. The value of this constant is {@value}.
	private static final String SAVEDKEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";

	// The string constant used as a bundle key for saving the track info description. The value of this constant is {@value}.
	private static final String SAVEDKEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";

	// The string constant used as a bundle key for saving the scroll position of the track info view. The value of this constant is {@value}.
	private static final String SAVEDKEY_TRACKINFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh state: whether a refresh animation still has to be applied to
     * the menu, whether the refresh action stays in the menu, and whether the playlist is expanded
     * from resources. onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String SAVEDKEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVEDKEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVEDKEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Bundle key for statusText, so the title line shown before recreation is put back by onCreate
	 * through setTrackTitle.
	 */
	private static final String SAVEDKEY_TRACK_STATUS = "StatusText";
	/**
	 * Playlist id given to every expander built in this class, both the direct build in onCreate
	 * and the empty list published in startPlaylistExpansion.
	 */
	private static final String PLAYLIST_KEY = "Radio65603/radio_playlist_366048_295341_65603";

	/**
	 * Managed dialog ids for showDialog. TRACKINFO_DIALOG shows the collected track fields.
	 * TRACKINFO_DIALOG_PROGRESS is a spinner whose onPrepareDialog starts the metadata fetch.
	 */
	static final int TRACKINFO_DIALOG = 2;
	static final int TRACKINFO_DIALOG_PROGRESS = 3;

	private static boolean firstRun = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the current theme is the
	 * material one.
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	/**
	 * Background color for the control bar, stored by onToolbarSwatchReady when a swatch color
	 * other than -1 arrives.
	 */
	private int toolbarSwatchColor;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
	 * now-playing handlers compare it with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;

	/**
	 * -1 means not resolved yet; onCreate looks the id up, and the share actions use it to name
	 * the app when there is nothing else to share.
	 */
	int appLabelResId = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Binding is asynchronous,
     * so every use checks it for null first.
     */
    private AudioService audioService;
	/**
	 * The activity's own list. It can be replaced by the service's instance when both hold the
	 * same tracks, or by a list loaded or expanded by the playlist manager.
	 */
	private Playlist playlist;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistCacheTask playlistCacheTask;
	private TrackInfoHelper cacheMap;

	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog each time the track info dialog is
	 * shown.
	 */
	private View trackInfoView;
	/**
	 * Fields shown by the track info dialog. showTrackInfo fills them, and they are saved in the
	 * bundle so that a dialog restored after recreation is prepared with the same text and scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Item whose metadata is being fetched. It is saved across recreation and cleared when the
	 * result is shown, when the fetch fails to start, or when the progress dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Running metadata fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value is not queried again (see differsFromLastBad).
	 * Declared volatile so a write made on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

    /**
     * True when the list is expanded from resources into a saved JSON file rather than built in
     * place. It decides whether onStop saves the list and whether onRestart resumes the ad helper.
     */
    private boolean playlistExpandable;
    /**
     * True only after a create without saved state. Cleared by the first of onServiceConnected or
     * refreshPlaylistView that finds both the service and the playlist, so track 0 is started at
     * most once.
     */
    private boolean needsInitialLoad;

    /**
     * Set when a refresh animation is asked for before refreshMenuItem exists; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh action in the options menu; set in onCreate when the playlist is
     * expandable.
     */
    private boolean needsRefreshAction;
    private MenuItem refreshMenuItem;

	/**
	 * One Toast is reused so that a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting values, overwritten by applyToolbarColor, which onCreate calls.
	 */
	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
	 * serviceBinding is true from the bindService call until onStop unbinds, which keeps onStart
	 * from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature flags for the context menu and share action. Nothing in this class assigns them
	 * after construction, so the ringtone, notification and alarm entries stay hidden and share
	 * stays available.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
	/**
	 * Pending ringtone request, kept across the permission dialogs and the system settings screen.
	 * The type is 1 for ringtone, 2 for notification and 3 for alarm, and -1 in either field means
	 * nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Phase of the blinking time display, flipped on each blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from background callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate, -1 until then.
	 */
	private int lastRotation = -1;

    /**
     * Binding callback for AudioService. On connect it takes the service, refreshes the playback
     * UI, and reconciles playlists: a service with no list gets ours, and a service holding the
     * same tracks keeps its instance, which the activity and adapter then adopt so index and state
     * changes made by the service show in the list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder wraps a reference to the service; get() may yield null, which is why the
			// blocks below check audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null) {
				// A paused service playing this list shows a steady time display rather than a
				// blinking one.
				if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) blinkHelper.stop();
					if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty list counts like no list, so the service is handed ours without
				// starting playback, because auto-play is turned off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// From here on the activity and the service share one Playlist object, so
					// later index changes are seen by both.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}

				// needsInitialLoad is true only on a fresh create, so the first track is started
				// once per new activity and not again after a configuration change, and only when
				// the service is stopped or paused on a different list.
				if (needsInitialLoad) {
					// && binds tighter than ||, so this reads: stopped, or paused while holding a
					// different list.
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist()) {
						playTrack(0);
					}
					needsInitialLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
    };

	/**
	 * Binding callback for AudioCacheService. On connect it asks the service to load the cache
	 * file Radio65603_cache.dat; on disconnect it drops cacheMap.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.requestLoad("Radio65603_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheMap = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible. Callers that stop the blinker
	 * set the view VISIBLE themselves, since stopping can leave it in either phase.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) timeCurrentView.setVisibility(View.VISIBLE);
				else timeCurrentView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. A position of -1 shows 0:00. The runnable posts
	 * itself again only while the service is playing, so pausing or stopping ends the loop without
	 * an explicit cancel. It uses the seek bar's queue when the bar exists and the time view's
	 * otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private String describeItem(AudioItem item) {

		/* Header */

		String contentStr = "";

		if (item != null) {
			contentStr = item.title;
			if (contentStr == null || contentStr.length() == 0) {
				contentStr = item.uri;
				if (contentStr == null || contentStr.length() == 0)
					contentStr = "";
			}
			else {

                /* Append Android Metadata */

				String albumStr = item.album;
				String artistStr = item.artist;
				String yearStr = item.year;

				boolean albumDefined = albumStr != null && albumStr.length() > 0;
				boolean artistDefined = artistStr != null && artistStr.length() > 0;
				boolean yearDefined = yearStr != null && yearStr.length() > 0;

				if (albumDefined || artistDefined || yearDefined) {
					contentStr += " (";

					if (albumDefined) {
						contentStr += albumStr;
						if (artistDefined)
							contentStr += ", " + artistStr;
						if (yearDefined)
							contentStr += ", " + yearStr;
					}
					else if (artistDefined) {
						contentStr += artistStr;
						if (yearDefined)
							contentStr += ", " + yearStr;
					}
					else if (yearDefined)
						contentStr += yearStr;

					contentStr += ")";
				}

				if (item.hasUri()) {
					if (contentStr.length() > 0)
						contentStr += " ";
					contentStr += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, contentStr);
	}

	/**
	 * Second step of the ringtone chain, after write-settings access is confirmed. It records the
	 * request, then either asks for the storage permission, showing a rationale dialog first when
	 * the platform suggests one, or, if the permission is already granted, sets the sound at once.
	 * The permission type doubles as the request code, so onRequestPermissionsResult can tell the
	 * three sound types apart.
	 */
	private void requestRingtonePermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads the stored type rather than
								// the parameter.
								ActivityCompat.requestPermissions(Radio65603.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							// showConfirmDialog passes this same listener to both buttons;
							// anything other than OK drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, okClickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		}
		else {
			// Maps the stored type to a RingtoneManager constant: 1 ringtone, 2 notification, 3
			// alarm. Other values do nothing.
			switch (permissionType) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Cleared once dispatched, so a later permission result cannot repeat the action.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Receives the result of a metadata fetch, possibly from a background thread. It clears the
	 * fetch references at once and then, on the UI thread, closes the progress dialog, fills the
	 * track info fields and opens the info dialog. Artist, album and year are always blanked here.
	 * With no stream info, only the item's title and description are shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Use handler to ensure we are on UI thread
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACKINFO_DIALOG_PROGRESS);

					// ShoutcastInfo.empty() marks "no stream data"; the comparison is by
					// reference.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String separator = System.getProperty("line.separator");

						String infoTitle = item.title;
						// Appends the current song under a blank line, for example "Station" and
						// "Tune" give "Station", an empty line, then "Tune".
						if (info.getSongTitle().length() > 0)
							infoTitle += separator + separator + info.getSongTitle();
						trackInfoTitle = infoTitle;

						// Any non-zero online value counts as online. Each line ends with a
						// separator except the bitrate, which closes the block.
						String infoResultsTitle = getString (info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;

						String infoCurrent = getString (R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
						String infoPeak = getString (R.string.metadata_peak_listeners, info.peakListeners) + separator;
						String infoMax = getString (R.string.metadata_max_listeners, info.maxListeners) + separator;
						String infoBitRate = getString (R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = infoResultsTitle + infoCurrent + infoPeak + infoMax + infoBitRate;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A freshly shown dialog starts at the top; only a restored one reuses a saved
					// offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACKINFO_DIALOG);
					// Labels the event by whether the item's uri differs from the last uri that
					// failed.
					Analytics.trackEvent("Radio", "Show Track Info", differsFromLastBad (item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, which may be different
	 * objects, and stores its name under PLAYLIST_MODE in a shared preferences file that is not
	 * the activity-private one used for list positions. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev295341.app366048.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, but the service is updated through setRepeatMode rather than
	 * by writing its playlist. The name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev295341.app366048.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and touches outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * show=false always leaves play visible and pause hidden. show=true shows pause only when the
	 * service is playing this activity's list. The buttons are looked up lazily, since onStop does
	 * not reset them and the layout may not have them.
	 */
	private void updatePlayButtons(boolean show) {
		boolean playing = show && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri counts as not different, so a live item with no uri is never queried and goes
	 * straight to the empty-info dialog.
	 */
	private boolean differsFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Empty or null messages are ignored; otherwise the shared Toast's text is replaced and it is
	 * shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * First step of the ringtone chain on devices that require write-settings access. After a
	 * confirm dialog it opens the system screen for this package. The answer arrives in
	 * onActivityResult under REQUEST_WRITE_SETTINGS, which then calls requestRingtonePermission
	 * with the stored type and index.
	 */
	private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev295341.app366048"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, okClickListener, cancelListener);
	}

	/**
	 * The view is looked up lazily because onStop does not clear it and a missing view simply
	 * makes this a no-op.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * -1 means take the primary color from the toolbar_theme attribute; when that attribute is
	 * absent, toolbarColor keeps its previous value. toolbarTextColor falls back to toolbarColor
	 * unless the theme supplies an accent. Play, pause and stop are tinted with SRC_IN, so only
	 * their shapes take the color, and the title and time text use the same color.
	 */
	private void applyToolbarColor(int actionBarColor) {

		if (actionBarColor == -1) {
			int attrId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
			if (attrId == 0) {
				// toolbar color not specified
			} else {
				android.content.res.Resources.Theme theme = ThemeAttributes.getThemeStyle(this, attrId);
				toolbarColor = ThemeAttributes.getPrimaryColor(theme);
			}
		}
		else {
			toolbarColor = actionBarColor;
		}

		// Apply that color to the UI

		toolbarTextColor = toolbarColor; // fallback to the same color
		int attrId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
		if (attrId == 0) {
			// Toolbar text color not specified, use toolbar color for text color
		} else {
			android.content.res.Resources.Theme theme = ThemeAttributes.getThemeStyle(this, attrId);
			toolbarTextColor = ThemeAttributes.getAccentColor(theme, toolbarColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(toolbarColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarColor);

		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Runs the checks in order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and a phone radio when the type is ringtone. The first one that fails shows its
	 * own toast. When all pass, the item, the playlist folder and the type go to
	 * SetRingtoneService, which reports back through SetRingtoneReceiver.
	 */
	private void setAsRingtone(final int trackIndex, final int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			// Check for presence of playlist and selected item

			if (playlist != null) {

				// Get the audio item

				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {

					// Check for online content and abort if found

					if (item.type.isLive()) {

						// Cannot set ringtones or notification sounds for online stream (live) content

						Toast.makeText(Radio65603.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {

						// Ringtones can only be set on devices with a phone

						if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Radio65603.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Radio65603.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio65603.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio65603.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the saved state still carries the
	 * title.
	 */
	private void setTrackTitle(String title) {

		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Moves the list's index, then, only if the adapter has an item at that index and the service
	 * is bound, hands the list to the service and sends a play intent carrying the index.
	 * trackTitleView is nulled so the next updatePlaybackUi fetches the title again from the
	 * service. If the activity is not bound, it binds with the same intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio65603.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers pass constants rather than the 1 to 3 request types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. An empty playlist
     * carrying this screen's id, shuffle mode and class name is published through the manager's
     * static slot before the intent is sent, for the service to fill. The reply is
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both stop the refresh animation
     * started here.
     */
    private void startPlaylistExpansion() {

        // Expand resource array to tracks and save to JSON

        Intent intent = new Intent("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.action.EXPAND", null , getApplicationContext(), Radio65603_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.PlaylistRepeatMode.OFF;
		expander.className = this.getClass().getName();
		Playlist expandablePlaylist = expander.build();
		Radio65603_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

		intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID", R.array.Radio65603_track_files);
		intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio65603_track_titles);
		intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio65603_track_descriptions);
		intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio65603_track_types);
		intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65603_playlist.json");
		intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping the
     * list afterwards. It then scrolls to the row saved by savePlaylistPosition, defaulting to 0.
     * If the initial load is still pending and the service is bound, it applies the same start
     * rule as onServiceConnected.
     */
    private void refreshPlaylistView() {

		if (recyclerView == null)
			return;

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            // Specify an adapter
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio65603);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

		final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (needsInitialLoad && playlist != null && audioService != null) {

			Playlist servicePlaylist = audioService.getPlaylist();
			boolean playsCurrentList = playlist.isSameAs(servicePlaylist);
			// Same precedence as in onServiceConnected: stopped, or paused on another list.
			if (audioService.isStopped() || audioService.isPaused() && !playsCurrentList) {
				playTrack(0);
			}

			needsInitialLoad = false;
		}
	}

	/**
	 * The mode comes from the playlist, else from the service, else sequential.
	 */
	private Playlist.PlaylistShuffleMode getPlaylistShuffleMode() {
		Playlist.PlaylistShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else
				mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, in the activity-private
	 * preferences read by refreshPlaylistView. The playlist's state name and current index are
	 * saved with it. A missing layout manager saves nothing.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {

			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings == null)
				return;

			SharedPreferences.Editor editor = settings.edit();
			if (editor == null)
				return;

			editor.putInt("listIndex", index);

			if (playlist != null) {
				editor.putString("playerState", playlist.playbackState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	/**
	 * True only when the service is bound, the activity has a list, and the service's list holds
	 * the same tracks.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings check, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing telephony manager is treated as a phone being present, so only a reported
	 * PHONE_TYPE_NONE blocks ringtones.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, a progress view replaces its icon and no deferred request
	 * remains. Without it, the request is remembered for onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}

	/**
	 * Restores the item's icon when the item exists and always drops any deferred request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimating = false;
	}

	/**
	 * Does nothing unless the service plays this list. The title is only fetched when
	 * trackTitleView is null, which playTrack and onStop arrange. The poller is started while
	 * playing, and the buttons follow the play state.
	 */
	private void updatePlaybackUi() {
		// Update the current time in the UI

		if (audioService != null && isPlayingPlaylist()) {

			if (audioService.hasTrack()) {

				// Set new track title if needed

				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}

				// Set new position

				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the list through the manager's static slot, then asks it to write
	 * Radio65603_playlist.json. The reply is PLAYLIST_SAVED or an ERROR with ERROR_SAVING.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.action.SAVE", null, this, Radio65603_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65603_playlist.json");
		Radio65603_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded or expanded list to the service while keeping its position. Both
	 * callers assign the playlist field before calling, so here playlist and loaded are the same
	 * object. If the service's list differs but holds the same tracks, the service's current item
	 * is looked up in the new list, first as an item and then by uri, and becomes its current
	 * index. The playback state is copied across, and the new list then replaces the service's.
	 */
	private void syncWithServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				// If the service's playlist holds the same tracks, carry its current track and state over into the new list
				Playlist.ensureLoaded();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service busy with other tracks keeps its own list; returning here skips
					// the handover below.
					if (!servicePlaylist.isSameAs(loaded))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only when the item at that index is the one the
					// service is playing; otherwise the index is searched for.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

						// Find the service's current item in the new list

						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loaded.indexOf(item);

							// If not found, then try to find the item by its uri
							if (index == -1) {
								index = loaded.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// Index -1, or one outside the new list, leaves the loaded list's own current
					// index untouched.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}

				loaded.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	/**
	 * Background pass that reconciles cache records with the playlist. For each track with a cache
	 * record it revisits finished entries, starts downloads for queued ones when auto-download is
	 * on, and sets PLAYING or STREAMING records that are not the service's current track to
	 * STOPPED. The current track's record is then set from the service's state. The result says
	 * whether any record changed, and cancellation is checked before every track.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio65603 radio;

		@Override
		protected final Object doInBackground(Object[] parms) {
			boolean updated = false;

			if (radio.playlist == null || radio.audioCacheService == null) {
				if (radio.playlist != null) {
					AudioCacheService audioCacheService = radio.audioCacheService;
				}
			} else {
				boolean verifyLocalFile = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.shouldAutoDownload();

				if (radio.audioService != null) {
					boolean playsCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another list, currentItem is the empty item;
					// isCurrent is only acted on together with playsCurrentPlaylist.
					AudioItem currentItem = playsCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

					// Clear status of tracks that don't match current track if it is playing, otherwise only the current track can be "playing"

					int count = radio.playlist.size();
					for (int i = 0; i < count; ++i) {

						if (isCancelled())
							break;

						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (radio.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);

								// Verify that finished items are actually cached on disk if requested in settings

								if (cacheItem.finished) {
									boolean fileExists = false;
									if (verifyLocalFile && radio.audioCacheService != null && uri != null && uri.length() > 0) {
										String filePath = radio.audioCacheService.getFilePath(uri);
										File file = new File(filePath);
										fileExists = file.exists();
									}

									if (!fileExists) {
										radio.audioCacheService.setFinished(uri, false);
										updated = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Auto download any queued tracks

								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									// Live streams and items that are not cacheable are never
									// downloaded, even when queued.
									if (item.isCacheable() && !item.type.isLive()) {

										// Queue the item for download

										radio.audioCacheService.downloadAudio(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playsCurrentPlaylist || !isCurrent) {
										radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// Playing maps to STREAMING or PLAYING depending on how the service
							// reads the track, and paused maps to PAUSED. A stopped service leaves
							// the record unchanged.
							if (playsCurrentPlaylist && isCurrent) {
								CacheItem.CacheState serviceState = null;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming())
										serviceState = CacheItem.CacheState.STREAMING;
									else
										serviceState = CacheItem.CacheState.PLAYING;
								}
								else if (radio.audioService.isPaused()) {
									serviceState = CacheItem.CacheState.PAUSED;
								}

								if (serviceState != null) {
									radio.audioCacheService.setStatus(uri, serviceState);
									updated = true;
								}
							}
						}
					}
				} else {
					// Service not bound, only verify finished items
					int count = radio.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled())
							break;

						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (radio.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(uri);
								if (cacheItem.finished) {

									// Verify that finished items are actually cached on disk if requested in settings

									boolean fileExists = false;
									if (verifyLocalFile && radio.audioCacheService != null && uri != null && uri.length() > 0) {
										String filePath = radio.audioCacheService.getFilePath(uri);
										File file = new File(filePath);
										fileExists = file.exists();
									}

									if (!fileExists) {
										radio.audioCacheService.setFinished(uri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// The adapter is refreshed only when the pass changed something and was not cancelled.
			if (!isCancelled() && updated) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Handles the playlist manager's replies. LOADED adopts the saved list, syncs it with the
     * service, rebinds the view and saves it back. NOT_LOADED starts an expansion from resources.
     * EXPANDED adopts the rebuilt list with repeat off and the current shuffle mode. ERROR only
     * stops the refresh animation when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist was successfully loaded, update adapter if needed

				boolean updatePlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The loaded playlist keeps the repeat mode and shuffle mode saved with it

				// When loading finishes, also update in-memory list

				Playlist loaded = Radio65603_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					// The freshly loaded list is written back at once.
					savePlaylist();

					if (updatePlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
                    if (audioService != null) {
                        // Same rule as on connect: a paused service on this list shows a steady
                        // time display.
                        if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) blinkHelper.stop();
                            if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
				}

            }
            else if ("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded, expand it from the resources

                startPlaylistExpansion();
            }
            else if ("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Captured before the field changes, for the same reason as in the LOADED branch.
				boolean updatePlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Apply repeat mode and shuffle mode to the expanded playlist

				Playlist.PlaylistRepeatMode repeatMode = Playlist.PlaylistRepeatMode.OFF;
				// Read while the old list is still in place, so the expanded list inherits the old
				// list's shuffle mode; repeat is always reset to OFF.
				Playlist.PlaylistShuffleMode shuffleMode = getPlaylistShuffleMode();

				Playlist loaded = Radio65603_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					if (updatePlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

                // Stop refresh animation

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved
            }
            else if ("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name the enum does not know.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:

							// No auxiliary action to take

							break;
						case ERROR_EXPANDING:
                            stopRefreshAnimation();
							break;
						default:
							break;
					}
                }
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reflects service broadcasts in the controls and ignores all of them unless the service is
	 * playing this list, which also covers the unbound case. State changes set title, buttons,
	 * blinking and seek position, then refresh every row so per-row play markers follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only respond to actions affecting the current playlist

			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.STATE");
				intent.getIntExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is missing or names no known state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state) {
					// While a track prepares, the time resets to 0:00 and blinks, and the pause
					// button shows if the service already plays this list.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayButtons(true);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused is the only state with a steady time display.
					case Paused:
						updatePlayButtons(false);
						if (blinkHelper != null) blinkHelper.stop();
						if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
						break;

					// The seek bar is looked up again because onStop drops the reference.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkHelper != null && timeCurrentView != null) {
							blinkHelper.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stop blanks the title, except when it already shows the no_track text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0 and shows 0:00.
					int position = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update status pane with now playing text

				String text = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text arriving while the
				// service is stopped is blanked, unless the current title is already no_track.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);

			} else if ("com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev295341.app366048.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * The parent screen is reachable only under the material theme.
	 */
	@Override
	protected boolean isParentReachable() {
		// Only reachable with the material theme

		return themeChecker.matches(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		// This is a primary activity
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A swatch of -1 leaves the control bar background alone. The toolbar color is applied either
	 * way, and -1 there makes applyToolbarColor use the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {

		// If we have a specific swatch color then use that

		if (swatchColor != -1) {

			toolbarSwatchColor = swatchColor;

			// Set control bar background

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(toolbarColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio65603_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone set
			} else if ("com.mivorio.dev295341.app366048.SetRingtoneService.ERROR".equals(action)) {
				// Error
			}
		}
	}

	/**
	 * Back from the system write-settings screen. If access is now granted and a request is
	 * pending, the chain continues to the storage permission step; otherwise the request is
	 * dropped. Other request codes go straight to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands the list to the service and sends the current index with
	 * player type 3. Pause and stop go straight to the service. Prev and next go to the service
	 * only when it plays this list; otherwise they move the list's own index and redraw the rows,
	 * without starting playback. Shuffle flips between sequential and shuffle with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio65603.this, audioService.getClass());
                // With no playlist, index 0 is sent.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio65603");
            }
		} else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio65603.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio65603.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, Radio65603.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio65603.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // MANUAL advance, as from a user tap, passed to the list's own advance logic.
                playlist.advance(Playlist.PlaylistAdvanceType.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
			Playlist.PlaylistShuffleMode shuffleMode = getPlaylistShuffleMode();
			if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
				setShuffleMode (Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode (Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves the playlist's repeat mode on: off, one track, all tracks, off.
			Playlist.PlaylistRepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
			switch(repeatMode) {
				case OFF:
					setRepeatMode (Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode (Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode (Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The menu item's id carries the track index and its group id carries the action. Groups 1 to
	 * 3 start the ringtone chain, 4 shares, 6 fetches track info, 11 and 12 download, 13 cancels a
	 * download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached copy.
	 * onCreateItemContextMenu only adds groups 1 to 4 and 6. Every handled group returns true,
	 * even when its feature flag is off, so the superclass never sees these groups.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		int menuId = RecyclerView.NO_POSITION;
		if (trackIndex != RecyclerView.NO_POSITION) {
			menuId = item.getGroupId();
			switch (menuId) {
				case 1:
					if (ringtoneEnabled) {
						// Write-settings access is checked first; without it the chain goes
						// through the system settings screen before the storage permission is
						// requested.
						if (canWriteSettings())
							requestRingtonePermission(1, trackIndex);
						else
							requestWriteSettingsPermission(1, trackIndex);
					}
					return true;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings())
							requestRingtonePermission(2, trackIndex);
						else
							requestWriteSettingsPermission(2, trackIndex);
					}
					return true;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings())
							requestRingtonePermission(3, trackIndex);
						else
							requestWriteSettingsPermission(3, trackIndex);
					}
					return true;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {

								String contentStr = describeItem(audioItem);
								// Falls back to naming the app when the description is empty.
								if (contentStr.length() == 0)
									contentStr = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelResId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, contentStr);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
							startActivity(intent);
					}
					return true;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLive();
							pendingTrackInfoItem = audioItem;
							// Showing the progress dialog is what starts the fetch:
							// onPrepareDialog reads pendingTrackInfoItem and picks the task.
							showDialog(TRACKINFO_DIALOG_PROGRESS);
						}
					}
					return true;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Download with the extra set to play afterwards. A bound cache service is
						// called directly; otherwise an intent starts the service with the uri.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAudio(audioItem.uri, false, true);
							}
							else {
								// Queue the item for download

								Intent downloadIntent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio65603");
						}
					}
					return true;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem (trackIndex);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.downloadAudio(audioItem.uri, false, false);
								}
								else {
									// Queue the item for download

									Intent downloadIntent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null , this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					return true;
				case 13:
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				case 14:
				case 15:
					playTrack(trackIndex);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio65603");
					return true;
				case 16:
					if (audioService != null) {
						// Pause and stop act only when the row is the current track of the list
						// the service is playing.
						boolean canPause = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (canPause) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio65603.this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					return true;
				case 17:
					if (audioService != null) {
						boolean canStop = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (canStop) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio65603.this, audioService.getClass());
							startService(stopIntent);
						}
					}
					return true;
				case 18:
					if (audioService != null && playlist != null) {
						// Rewinding the playing track resets the service's playback and the stored
						// cache position. For any other row, only the stored cache position is
						// reset to 0, and only when the cache service is bound.
						boolean canRewind = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (canRewind) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null)
								audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// The cached copy is deleted directly when the cache service is
								// bound, otherwise through a DELETE intent carrying the uri.
								audioCacheService.deleteAudio(audioItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					return true;
				default:
					break;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Row tap; negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index < 0) {
			return;
		}

		// Start new media service without waiting for own loading
		playTrack(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio65603");
	}

	/**
	 * Builds the long-press menu for one row, with the row index as each item's id and the action
	 * as its group, matching onContextItemSelected. An invalid index adds nothing. The track info
	 * entry needs a real item, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhoneAvailable())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Sets up the controls and list, restores track info and menu state from the bundle, then
	 * obtains the playlist. If the manager is idle, an expandable list is requested through LOAD
	 * and arrives later in PlaylistManagerReceiver, while a plain list is built from the resource
	 * arrays at once. If the manager is already busy, only the menu flags and the animation are
	 * restored and the result arrives by broadcast. The receivers are registered in onStart,
	 * before any reply can be handled.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio65603_activity_title);

		// Inflate the correct controls layout

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated controls keep the id given in radio_controls.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The view contents change, but the view size does not

		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolve the app label's string id if none is set

        if (appLabelResId == -1)
            appLabelResId = ActivityUtils.getAppLabelResId(this);

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(Radio65603.SAVEDKEY_SHOWING_TRACKINFO);
			lastBadHtml = savedInstanceState.getString(Radio65603.SAVEDKEY_LAST_BAD_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(Radio65603.SAVEDKEY_GETTING_TRACKINFO);
			// A saved pending item means the progress dialog was up; its restored prepare step
			// starts the fetch again.
			trackInfoPending = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(Radio65603.SAVEDKEY_TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(Radio65603.SAVEDKEY_TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(Radio65603.SAVEDKEY_TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(Radio65603.SAVEDKEY_TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(Radio65603.SAVEDKEY_TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(Radio65603.SAVEDKEY_TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(Radio65603.SAVEDKEY_TRACKINFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(Radio65603.SAVEDKEY_TRACK_STATUS);
			if (statusText != null)
				setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean(SAVEDKEY_START_PROGRESS);
            needsRefreshAction = savedInstanceState.getBoolean(SAVEDKEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(SAVEDKEY_PLAYLIST_EXPANDABLE);
		}

        // Need initial load if not restoring

        needsInitialLoad = savedInstanceState == null;

		if (!Radio65603_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio65603_track_types, R.array.Radio65603_track_files);
			if (playlistExpandable) {

                needsRefreshAction = true;

                // DAY_IN_MILLIS when no track info is showing or pending, otherwise 0.
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0;

                Intent intent = new Intent("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.action.LOAD", null, this, Radio65603_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65603_playlist.json");
                intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = PLAYLIST_KEY;
				expander = expander.withResources(this, R.array.Radio65603_track_files, R.array.Radio65603_track_titles, R.array.Radio65603_track_descriptions, R.array.Radio65603_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistShuffleMode();
				expander.repeatMode = Playlist.PlaylistRepeatMode.OFF;
				expander.className = this.getClass().getName();
				playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {

			// We still need data for correct menu display

			if (savedInstanceState == null) {
				// On a fresh create the menu flags are computed here, because no saved state
				// supplies them.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio65603_track_types, R.array.Radio65603_track_files);
				needsRefreshAction = playlistExpandable;
			}

			// An expansion already in progress keeps the refresh indicator running until its
			// broadcast arrives.
			if (Radio65603_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }

        // Use media stream to change volume

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, layout);

		// Current rotation, stored for later comparison.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyToolbarColor take the color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Creates the managed dialogs. The info dialog's OK and cancel both clear showingTrackInfo, so
	 * a later recreation does not reopen it. The progress dialog's cancel aborts a running fetch;
	 * removeDialog both dismisses it and discards the cached instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch (id) {
			case TRACKINFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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

			case TRACKINFO_DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling with no task running leaves the pending item in place.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(TRACKINFO_DIALOG_PROGRESS);
						}
					}
				});
                result = progressDialog;
                break;

			default:
				result = super.onCreateDialog(id);
		}

		return result;
	}

	/**
	 * Share is forced into the toolbar when enabled and removed otherwise. Refresh stays only when
	 * needsRefreshAction is set, and a deferred animation is applied once its item is found.
	 * Without refresh, refreshMenuItem is cleared so start and stop do not touch a stale item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The banner is shown again once the delayed ad load finishes.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, layout);
	}

	/**
	 * Cancels a running fetch and drops the service reference. Unbinding happens earlier, in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Refresh saves the scroll position and starts an expansion. Share builds text from the
	 * service's current track (title unless it is no_track, then the uri) or, without one, from
	 * this list's current item through describeItem, falling back to the app name. Repeat items
	 * need a playlist. Shuffle items never set closeMenu, so they also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean closeMenu = false;

		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			closeMenu = true;
        } else if (id == R.id.refresh) {

            savePlaylistPosition();
            startPlaylistExpansion();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio65603");
            Analytics.trackEvent("Radio", "Refresh", null);
            closeMenu = true;
		} else if (id == R.id.share) {

			String contentStr = "";

			if (audioService != null && audioService.hasTrack()) {

				// Header

				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					contentStr = getString(R.string.listening_to, title);
				}

				// Body

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUri()) {

					if (contentStr.length() > 0)
						contentStr += " ";

					contentStr += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				contentStr = describeItem (currentItem);
			}

			if (contentStr.length() == 0)
				contentStr = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelResId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, contentStr);
			startActivity(intent);

            closeMenu = true;
		} else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio65603.this, audioService.getClass());
                startService(intent);
            }

            closeMenu = true;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				Playlist.PlaylistRepeatMode repeatMode = Playlist.PlaylistRepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				closeMenu = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				Playlist.PlaylistRepeatMode repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				closeMenu = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				Playlist.PlaylistRepeatMode repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				closeMenu = true;
			}
		} else if (id == R.id.shuffle_mode_off) {
			Playlist.PlaylistShuffleMode shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
		} else if (id == R.id.shuffle_mode_on) {
			Playlist.PlaylistShuffleMode shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
		}

		if (closeMenu) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position and current track on every pause, so refreshPlaylistView can
		// return to them.
		savePlaylistPosition();

		retainedInstance = false;
	}

	/**
	 * Fills the track info dialog from the saved fields: a title fallback, then artist, album,
	 * year, stream data and description sections, each hidden when empty. The scroll offset is
	 * applied after layout via post. For the progress dialog it starts the fetch that fits the
	 * item: stream metadata for a live item, asset metadata for a packaged file, HTTP metadata
	 * otherwise. Every path ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACKINFO_DIALOG) {
			// Skips filling when the dialog is being re-prepared after it was dismissed, or before
			// its view exists.
			if (!showingTrackInfo)
				return;

			if (trackInfoView == null)
				return;

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String title = trackInfoTitle;
				if (title == null || title.length() == 0)
					title = getString(R.string.track_has_no_title);
				titleText.setText(title);
			}

			// Artist

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			// Album

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			// Year

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			// Shoutcast Metadata

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			// Description

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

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
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		} else if (id == TRACKINFO_DIALOG_PROGRESS) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live items need a network query unless their uri matched the last failure, in
				// which case the dialog opens at once with empty stream info.
				if (item.type.isLive()) {

					// Only query the stream again if its link was not found to be bad before

					if (differsFromLastBad (item.uri)) {
						// Stored again so an instance state saved while the fetch runs carries the
						// item.
						pendingTrackInfoItem = item;

						// Show the track info once the stream metadata has been read
						BadHtmlTask.ItemCallback callback = new BadHtmlTask.ItemCallback() {
							@Override
							public void onShoutcastInfo(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
						};

						BadHtmlTask task = new BadHtmlTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
					}
					else {
						showTrackInfo (item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;

					// Show the track info once the file metadata has been read
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackMetadata info) {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					};

					// Packaged audio is read through an asset descriptor; anything else is fetched
					// by uri.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;

						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed, for example folder "audio"
							// and uri "a.mp3" give "audio/a.mp3".
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;

							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[]{afd});

						} catch (IOException e) {
							// When the asset cannot be opened, the dialog still opens, posted to
							// the UI thread, with only the item's own fields.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else {
						HttpInfoTask task = new HttpInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {

				// Use handler to ensure we are on UI thread
				if (handler != null) {
					// Posted so the dialog is removed after the current prepare call has finished;
					// it only closes the spinner, and no info dialog follows.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(TRACKINFO_DIALOG_PROGRESS);
						}
					});
				}

				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Storage permission answers arrive with the sound type as the request code. A grant sets the
	 * stored track as that sound; a denial or an empty result does nothing. The pending request is
	 * cleared for every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        // Ads are resumed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdHelper.resume();
        }
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves track info, menu and title state for onCreate. The scroll offset is read from the
	 * dialog only while it is showing; otherwise the last stored value is kept. Managed dialogs
	 * are restored by the framework, and onPrepareDialog then finds pendingTrackInfoItem and
	 * starts the fetch again.
	 */
	@Override
	public void onSaveInstanceState(Bundle onSaveInstanceState) {
		super.onSaveInstanceState(onSaveInstanceState);

		if (pendingTrackInfoItem != null)
			onSaveInstanceState.putParcelable(Radio65603.SAVEDKEY_GETTING_TRACKINFO, pendingTrackInfoItem);

		// lastBadHtml is saved even when null, so a restored instance does not keep an older
		// value.
		onSaveInstanceState.putString(Radio65603.SAVEDKEY_LAST_BAD_HTML, lastBadHtml);

		onSaveInstanceState.putBoolean(Radio65603.SAVEDKEY_SHOWING_TRACKINFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				onSaveInstanceState.putInt(SAVEDKEY_TRACKINFO_SCROLLY, trackInfoScrollY);
			}
		}

		onSaveInstanceState.putString(Radio65603.SAVEDKEY_TRACKINFO_TITLE, trackInfoTitle);
		onSaveInstanceState.putString(Radio65603.SAVEDKEY_TRACKINFO_ALBUM, trackInfoAlbum);
		onSaveInstanceState.putString(Radio65603.SAVEDKEY_TRACKINFO_ARTIST, trackInfoArtist);
		onSaveInstanceState.putString(Radio65603.SAVEDKEY_TRACKINFO_YEAR, trackInfoYear);
		onSaveInstanceState.putString(Radio65603.SAVEDKEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		onSaveInstanceState.putString(Radio65603.SAVEDKEY_TRACKINFO_DESCRIPTION, trackInfoDescription);

        onSaveInstanceState.putBoolean(SAVEDKEY_START_PROGRESS, refreshAnimating);
        onSaveInstanceState.putBoolean(SAVEDKEY_NEED_REFRESH_ACTION, needsRefreshAction);
        onSaveInstanceState.putBoolean(SAVEDKEY_PLAYLIST_EXPANDABLE, playlistExpandable);

		onSaveInstanceState.putString(Radio65603.SAVEDKEY_TRACK_STATUS, statusText);
	}

	/**
	 * Reads the player mode, binds to AudioService with a START intent and player type 3 unless a
	 * binding is already held, and registers the three receivers with CATEGORY_DEFAULT. Each
	 * receiver field is null after onStop, so registration happens once per start. The final
	 * refresh covers a service that is already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev295341.app366048.audio.action.START", null, Radio65603.this, AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev295341.app366048.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev295341.app366048.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev295341.app366048.Radio65603.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels the
	 * cache pass, unbinds, and unregisters the receivers registered in onStart. Cached views are
	 * dropped so the next start looks them up again, and any refresh animation is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable) {
            if (!Radio65603_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// Unbinding is keyed on serviceBinding, which onStart and playTrack set whenever they call
		// bindService.
		if (serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// A null title view makes the next updatePlaybackUi fetch the title from the service
		// again.
		trackTitleView = null;
		seekBar = null;

        stopRefreshAnimation();
	}

}

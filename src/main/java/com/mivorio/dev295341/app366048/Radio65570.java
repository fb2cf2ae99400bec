/*
 * Drives a radio playlist screen: it lists stations in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for download state, and controls playback by sending action
 * intents to the service. The playlist is either built straight from resource arrays or obtained
 * from Radio65570_PlaylistManager, which loads, expands and saves it in the background and answers
 * with broadcasts that PlaylistManagerReceiver turns into a new list, a resync with the service
 * and a rebound adapter. AudioServiceReceiver keeps the buttons, title and elapsed time in step
 * with playback, but only while the service is playing this screen's list. Row context menus lead
 * to track info lookups run as background tasks behind two managed dialogs, to ringtone,
 * notification and alarm setting gated by storage and system-settings permissions, to sharing, and
 * to cache actions. onStart binds and registers the receivers and onStop undoes both, first saving
 * the playlist when it came from the manager.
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
import java.lang.ref.WeakReference;

/**
 * Registers itself as click listener for the play, pause and stop buttons and as the adapter's
 * row-click and row-context-menu listener, so every user action on the list ends up in one of this
 * class's callbacks.
 */
public class Radio65570 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	/**
	 * File name handed to the cache service's requestLoad as soon as the cache connection is
	 * established.
	 */
	private final static String CACHE_FILE_NAME = "Radio65570_cache.dat";

	private static boolean initialized = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it whether this
	 * activity's theme matches "material".
	 */
	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate, covering the track info
	 * dialog's contents and the refresh-spinner and playlist-source flags.
	 */
	private final static String STATE_SHOWING_INFO = "ShowingTrackInfo";
	private final static String STATE_GETTING_INFO = "GettingTrackInfo";
	private final static String STATE_LAST_BAD_HTML = "LastBad7Html";
	private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Milliseconds between runs of progressUpdater; it reschedules itself at this interval only
	 * while the service reports that it is playing.
	 */
	private final static int PROGRESS_UPDATE_INTERVAL = 1000;

	/**
	 * Ids for the two managed dialogs: onCreateDialog builds them, and onPrepareDialog either
	 * fills in the info dialog or, for the busy dialog, starts the background lookup whose result
	 * later opens the info dialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_INFO_DIALOG_BUSY = 3;

	/**
	 * Request codes 1 to 3 go to the runtime storage permission prompt and are mapped back to a
	 * RingtoneManager type in handleStoragePermission and onRequestPermissionsResult.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Used with startActivityForResult for the system write-settings screen; onActivityResult
	 * recognises the return by this code and then continues with the storage step.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Group ids for row context-menu entries; onCreateItemContextMenu puts the action in the group
	 * id and the row position in the item id, and onContextItemSelected switches on the group and
	 * reads the position back.
	 */
	private static final int MENU_ID_RINGTONE = 1;
	private static final int MENU_ID_NOTIFICATION_SOUND = 2;
	private static final int MENU_ID_ALARM_SOUND = 3;
	private static final int MENU_ID_SHARE = 4;
	private static final int MENU_ID_TRACK_INFO = 6;
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_PLAY = 14;
	private static final int MENU_ID_ADD_TO_PLAYLIST = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_RESTART = 18;
	private static final int MENU_ID_DELETE_DOWNLOAD = 19;

	/**
	 * Name of the shared preferences file where setShuffleMode and setRepeatMode store the mode
	 * names under the two keys below.
	 */
	private static final String PREF_PLAYING_POSITION = "com.mivorio.dev295341.app366048.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Keys written by savePlaybackPrefs into the activity's own preferences together with the
	 * first visible row under "listIndex".
	 */
	private static final String PREF_PLAYING = "playerState";
	private static final String PREF_PLAYLIST_TRACK = "currentTrack";

	/**
	 * Cancelled and cleared in onStop so no background pass outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// For onSaveInstanceState:
	AudioItem pendingItem;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView; onSaveInstanceState reads it from
	 * the live view and onPrepareDialog reapplies it in a posted runnable once the text has been
	 * laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog; showTrackInfo fills them and onPrepareDialog hides any
	 * section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel; saved in the bundle so
	 * a recreated activity can restore the dialog state.
	 */
	boolean showingTrackInfo;

	/**
	 * Running lookup behind the busy dialog; cancelled when that dialog is cancelled or the
	 * activity is destroyed, and set to null by showTrackInfo once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills its child views and onSaveInstanceState
	 * reads its scroll position, so both skip their work while it is null.
	 */
	private View trackInfoView;
	/**
	 * Url for which the shoutcast lookup last reported an error; a live item with this url skips
	 * the lookup and shows empty stats. Written from ShoutCastTaskCallback.onError and read on the
	 * UI thread, and volatile makes that write visible across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Set in onCreate from Playlist.isExpandable; when true the list comes from the playlist
	 * manager, the refresh action is offered, and onStop saves the list back to its file.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * shows the spinner, and the flag is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * True only on a creation without saved state; whichever of setupRecyclerAdapter and
	 * onServiceConnected first has both a playlist and a bound service may start track 0, then
	 * clears it so that happens once.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Last text passed to setTrackTitle; saved and restored so the title survives recreation, and
	 * compared with the no_track string when playback stops.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Obtained from the binder in onServiceConnected; stays null until then and is cleared in
	 * onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	private boolean cacheBound;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Stays -1 until onCreate looks up the label, which the share fallbacks pass to
	 * ActivityUtils.getAppName.
	 */
	int appLabelResId = -1;

	private int toolbarColor;
	private Playlist playlist;
	private TrackInfoHelper cacheMap;
	/**
	 * The ringtone-type request code and row waiting for a permission answer; -1 in both means
	 * nothing is pending, and every outcome of the permission flow resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerMode streamMode = PlayerMode.STREAM;

	/**
	 * Created once by showToast and reused, so a new message replaces the text of the same Toast
	 * rather than queueing another.
	 */
	private Toast toast = null;
	/**
	 * Hold this starting value until applyToolbarTheme replaces them with resolved theme colors.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBinding is set whenever bindService is called and keeps onStart from binding twice;
	 * onStop unbinds only when it is set and then clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Decide which entries onCreateItemContextMenu adds and whether onContextItemSelected acts on
	 * them; the ringtone, notification and alarm entries start disabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Visibility the blink runnable applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; task callbacks
	 * use it to move dialog work onto the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Receives the AudioService binding: it stores the service, refreshes the controls, and
	 * reconciles the service's playlist with this screen's list before any pending first-launch
	 * playback starts.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The binder holds the service through a weak reference, so get() may return null;
			// each later step checks audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// A paused track of this list restarts the blinking time display after (re)binding, as
			// the PAUSED broadcast that normally starts it may have been missed.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}

			// With no list in the service, ours is handed over without autoplay; with the same
			// list, the service's copy replaces ours because it holds the current cache status,
			// and the adapter is pointed at it. A different list in the service is left untouched.
			if (playlist != null && audioService != null) {
				Playlist newList = audioService.getPlaylist();
				if (newList == null || newList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(newList)) {
					//Update playlist to latest cache status in service
					playlist = newList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newList);
					}
				}
				// This is a first launch (no saved state) that was waiting for the service.
				// Playback of track 0 starts only once the binding exists, and only when the service
				// is stopped or paused on a different list, as in setupRecyclerAdapter. The flag is
				// cleared so it happens just once.
				if (refreshPending) {
					// && binds tighter than ||, so this reads: stopped, or paused on some other
					// list. Example: service paused on this same list, so nothing new starts.
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist()) {
						playTrackAt(0);
					}
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService binding and asks it to load the cache data file as soon as it
	 * is available.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.requestLoad(CACHE_FILE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			cacheBound = false;
			// The cache lookup map is dropped with the service, since its contents came from that
			// service.
			cacheMap = null;
		}
	};

	// Toggles the current time view on and off while playback is paused
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {

		@Override
		public void run() {

			if (currentTimeView != null) {
				// Each tick shows the time if blinkVisible is set and hides it otherwise, then
				// flips the flag, so repeated ticks from blinkHelper make the paused time flash.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes elapsed time (and the seek bar when present) from the service and reposts itself
	 * one interval later only while playing, so the loop ends on its own after a pause or stop. A
	 * position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					// With a seek bar the repost goes through the seek bar's message queue and the
					// method returns, so the time-only path below does not run as well.
					final int position = audioService.getPosition();
					seekBar.setProgress(position);
					if (position != -1) {
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
					}
					return;
				}
				// Without a seek bar only the time text is updated, and the repost goes through
				// currentTimeView.
				final int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: title, then artist, album and year in parentheses joined
	 * by ", ", then the uri. Example: title "Song", artist "A", no album, year "1999", uri "u"
	 * gives "Song (A, 1999) u". Without a title the uri alone is used; a null item leaves the
	 * detail empty.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {

		String trackDetail = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				trackDetail = audioItem.title;
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean artistAvailable = artist != null && artist.length() > 0;
				final boolean albumAvailable = album != null && album.length() > 0;
				final boolean yearAvailable = year != null && year.length() > 0;

				// The parentheses appear only when at least one of artist, album or year is
				// non-empty, so a bare title produces no empty "()".
				if (artistAvailable || albumAvailable || yearAvailable) {
					trackDetail += " (";

					if (artistAvailable) {
						trackDetail += artist;
						if (albumAvailable) {
							trackDetail += ", " + album;
						}
						if (yearAvailable) {
							trackDetail += ", " + year;
						}
					}
					else if (albumAvailable) {
						trackDetail += album;
						if (yearAvailable) {
							trackDetail += ", " + year;
						}
					}
					else if (yearAvailable) {
						trackDetail += year;
					}

					trackDetail += ")";
				}
				if (audioItem.hasUri()) {
					if (trackDetail.length() > 0) {
						trackDetail += " ";
					}
					trackDetail += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				trackDetail = audioItem.uri;
			}
		}
		// The detail is formatted into the listening_to string even when it is empty.
		return getString(R.string.listening_to, trackDetail);
	}

	/**
	 * Runs the storage permission step of a ringtone action. The request code and row are stored
	 * first because the rationale dialog and onRequestPermissionsResult read them later. Without
	 * the permission it shows a rationale or asks directly; with it, it applies the ringtone type
	 * at once.
	 */
	private void handleStoragePermission(final int requestCode, final int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dlg, final int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request code is reused so
										// onRequestPermissionsResult can tell which ringtone type
										// was asked for.
										ActivityCompat.requestPermissions(Radio65570.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									// Declining or any other button abandons the action and clears
									// the pending request.
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dlg) {

								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// No rationale needed: the system prompt is shown directly and its answer arrives
				// in onRequestPermissionsResult under the same code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Permission already held: the stored row is applied immediately, then the pending
			// pair is cleared so a later result cannot replay it.
			switch (requestCode) {
				case REQUEST_RINGTONE_PERMISSION:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_PERMISSION:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_PERMISSION:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains why system-settings access is needed and, on OK, opens the write-settings screen
	 * for this app's package; the return lands in onActivityResult with code 50, which then
	 * resumes through handleStoragePermission using the stored code and row.
	 */
	private void handleSettingsPermission(final int requestCode, final int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dlg, final int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev295341.app366048"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dlg) {

						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Positive and negative buttons both report to okListener, which tells them apart by the
	 * button id; cancelListener covers the back key and touches outside the dialog.
	 */
	private void showPermissionRationale(final String message,
										 final DialogInterface.OnClickListener okListener,
										 final DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Called by the lookup callbacks, possibly off the UI thread. Task and pending item are
	 * cleared first so a state save no longer asks for a lookup; the posted runnable closes the
	 * busy dialog, fills the dialog texts from the item and optional shoutcast stats, and shows
	 * the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {

							removeDialog(TRACK_INFO_DIALOG_BUSY);

							String shoutcastStats;
							// A null info or the shared empty instance (compared by identity)
							// means no stats: the title is the item's title and the shoutcast
							// section stays empty.
							if (info != null && info != ShoutcastInfo.empty()) {
								final String eol = System.getProperty("line.separator");

								if (info.getSongTitle().length() > 0) {
									// Example: item title "Station" and song title "Tune" give
									// "Station", a blank line, then "Tune".
									trackInfoTitle = item.title + eol + eol + info.getSongTitle();
								}
								else {
									trackInfoTitle = item.title;
								}

								shoutcastStats = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
										getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
										getString(R.string.metadata_bitrate, info.bitrate);
							}
							else {
								trackInfoTitle = item.title;
								shoutcastStats = "";
							}

							// Artist, album and year are cleared so onPrepareDialog hides those
							// sections, and the description scroll starts at the top.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoShoutcast = shoutcastStats;
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);

							Analytics.trackEvent("Radio", "Show Track Info",
									differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
						}
					});
		}
	}

	/**
	 * A null url counts as not different, so it reports false.
	 */
	private boolean differsFromLastBad(final String url) {

		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound and a file exists at the path it maps the uri to;
	 * a null or empty uri gives false.
	 */
	private boolean isCachedFile(final String uri) {

		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, then persists the mode
	 * name with a synchronous commit. The toast appears only for a non-empty message, so menu
	 * calls passing null stay silent.
	 */
	private void setShuffleMode(final Playlist.PlaylistShuffleMode mode, final String toast) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
		}
		final SharedPreferences prefs = getSharedPreferences(PREF_PLAYING_POSITION, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Stores the first completely visible row (NO_POSITION becomes 0) plus the playlist's playback
	 * state and current index in the activity's own preferences; setupRecyclerAdapter scrolls back
	 * to that row. Without a layout manager nothing is saved.
	 */
	private void savePlaybackPrefs() {

		if (layoutManager != null) {
			int currentVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentVisibleItem == RecyclerView.NO_POSITION) {
				currentVisibleItem = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentVisibleItem);
					if (playlist != null) {
						editor.putString(PREF_PLAYING, playlist.playbackState.name());
						editor.putInt(PREF_PLAYLIST_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to this screen's list, then persists its name; as
	 * with shuffle, a null or empty toast shows nothing.
	 */
	private void setRepeatMode(final Playlist.PlaylistRepeatMode mode, final String toast) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		final SharedPreferences prefs = getSharedPreferences(PREF_PLAYING_POSITION, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Hands a newly loaded list to the service while keeping its place. If the service's list
	 * differs from the current one but is the same playlist as the new one, the service's current
	 * track is located in the new list and made current there. A service list unrelated to the new
	 * one returns early and is left alone.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureLoaded();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's own index is kept only when it still points at the playing
					// item. Example: index 4 no longer holds the current track, which is found at
					// 2 in the new list by item match (or uri match), so 2 becomes current.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or outside the new list leaves the new list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so the adapter can mark the
				// playing row correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only when both exist and the service's list is the same playlist as this screen's, the
	 * gate for most UI updates from the service.
	 */
	private boolean isPlayingThisPlaylist() {

		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime check, so writing settings is taken as allowed.
	 */
	private boolean canWriteSettings() {

		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasTelephony() {

		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE reports
		// false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows exactly one of play and pause: pause only while playing and the service's list is this
	 * screen's list. Buttons are looked up lazily, since the controls come from an inflated stub.
	 */
	private void updatePlayButtons(final boolean playing) {

		final boolean playThisPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playThisPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Replaces the refresh item with a progress view; if the menu is not built yet,
	 * progressWhenReady records that onCreateOptionsMenu must do it later.
	 */
	private void showRefreshAction() {

		boolean noRefreshItem = true;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			noRefreshItem = false;
		}

		progressWhenReady = noRefreshItem;
	}

	private void hideRefreshAction() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		progressWhenReady = false;
	}

	/**
	 * Only acts when the service plays this screen's list. The title is reloaded just when
	 * trackTitleView has been cleared (by playTrackAt or onStop), the time comes from the service
	 * position, and the progress loop is started while playing.
	 */
	private void updatePlaybackUi() {

		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				final int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
				}
			}
			else {
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The list is passed through a static setter before the SAVE intent starts, so the manager
	 * service finds it when it handles the intent; the file name matches the one used for loading.
	 */
	private void savePlaylistFile() {

		final Intent saveIntent = new Intent("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.action.SAVE", null,
				this, Radio65570_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65570_playlist.json");
		Radio65570_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void showToast(String toast) {

		if (toast != null && toast.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toast);
				this.toast.show();
			}
		}
	}

	/**
	 * A color of -1 means resolve the primary color from the toolbar theme attribute; any other
	 * value is used directly. The accent defaults to that color unless the theme supplies one, and
	 * the play, pause and stop icons and the title and time texts are tinted with it.
	 */
	private void applyToolbarTheme(final int themeColor) {

		if (themeColor == -1) {
			final int themeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.themeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, themeId));
			}
		}
		else {
			this.themeColor = themeColor;
		}
		this.accentColor = this.themeColor;
		final int themeId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.accentColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeStyle(this, themeId), this.themeColor);
		}

		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.themeColor);
		}
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.themeColor);
		}
		final ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
	 * phone for TYPE_RINGTONE only, with a toast for each failure. On success it passes the item,
	 * folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(final int index, final int type) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						final Intent svc = new Intent(this, SetRingtoneService.class);
						svc.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_ITEM", item);
						svc.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						svc.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_TYPE", type);
						startService(svc);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily because the controls are inflated from a stub and the reference
	 * may be cleared.
	 */
	private void setCurrentTime(final String time) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Makes the row current, gives the service this list without autoplay, and starts it with a
	 * play intent carrying the index. Nothing happens unless the adapter has an item at that index
	 * and the service is bound. Without a binding yet, the same intent is used to bind, and
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrackAt(final int index) {

		//Set index before we call updatePlaybackUi
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes updatePlaybackUi fetch the new track title from the
			// service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is stored even if the view is not found, so the text is still saved and restored.
	 */
	private void setTrackTitle(final String title) {

		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {

		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Starts an EXPAND run: the manager is seeded with an empty list carrying this playlist's id
	 * and current shuffle mode (repeat OFF), then asked to expand the resource arrays and save the
	 * result. The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void loadPlaylistFromFile() {

		final Intent loadIntent = new Intent("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio65570_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.playlistId = "Radio65570/radio_playlist_366048_295341_65570";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.PlaylistRepeatMode.OFF;
		pe.className = getClass().getName();
		Radio65570_PlaylistManager.setCurrentPlaylist(pe.build());
		loadIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio65570_track_files);
		loadIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio65570_track_titles);
		loadIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio65570_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio65570_track_types);
		loadIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65570_playlist.json");
		loadIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the row
	 * saved by savePlaybackPrefs (0 if none). On a first launch with the service already bound it
	 * may start track 0, using the same rule as onServiceConnected.
	 */
	private void setupRecyclerAdapter() {

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio65570);
			recyclerView.setAdapter(adapter);
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (refreshPending && playlist != null && audioService != null) {
			final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Same precedence as in onServiceConnected: stopped, or paused on a different list.
			if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
				playTrackAt(0);
			}
			refreshPending = false;
		}
	}

	/**
	 * The mode of this screen's playlist, else of the service's playlist, else SEQUENTIAL.
	 */
	private Playlist.PlaylistShuffleMode getPlaylistMode() {

		Playlist.PlaylistShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	@Override
	public void onTrackClick(final int index) {

		// A negative position ignores the click.
		if (index < 0) {
			return;
		}

		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio65570");
	}

	/**
	 * Builds the per-row menu: the action goes in the group id and the row in the item id. Track
	 * info needs a non-null item, the ringtone entry also needs telephony, and the other entries
	 * follow their allow flags.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Radio65570_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isParentReachable() {

		// Decided by the shared theme checker against the "material" theme.
		return themeChecker.matches(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	/**
	 * Handles the return from the write-settings screen: with access granted and an action
	 * pending, it continues to the storage permission step; without access it drops the pending
	 * action. Other request codes go straight to super.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					//Have the permission; re-send event
					handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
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
	 * Dispatches the control buttons. Play, pause and stop need a bound service and otherwise do
	 * nothing. Previous and next go to the service when it plays this list; otherwise they only
	 * move this list's current index and redraw the rows.
	 */
	@Override
	public void onClick(final View v) {

		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the play intent asks for track 0.
					final int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio65570");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.PlaylistAdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the current mode, with a toast
				// naming the new state.
				if (getPlaylistMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Steps from the playlist's current mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				switch (playlist != null ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Decodes the row from the item id; -1 goes to super. Branches that break when their condition
	 * fails fall through to the final return true, so those items still count as handled.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		final int listPosition = item.getItemId();
		if (listPosition == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case MENU_ID_RINGTONE:
				// Each ringtone-type branch first needs system-settings access; without it the
				// settings rationale runs first and onActivityResult resumes with the storage
				// step.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(REQUEST_RINGTONE_PERMISSION, listPosition);
					}
					else {
						handleSettingsPermission(REQUEST_RINGTONE_PERMISSION, listPosition);
					}
					return true;
				}
				break;
			case MENU_ID_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(REQUEST_NOTIFICATION_PERMISSION, listPosition);
					}
					else {
						handleSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, listPosition);
					}
					return true;
				}
				break;
			case MENU_ID_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(REQUEST_ALARM_PERMISSION, listPosition);
					}
					else {
						handleSettingsPermission(REQUEST_ALARM_PERMISSION, listPosition);
					}
					return true;
				}
				break;
			case MENU_ID_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							// An empty share text falls back to the listening_to string with the
							// app name.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelResId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
					return true;
				}
				break;
			case MENU_ID_TRACK_INFO:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						// The item is stored before the busy dialog is shown because
						// onPrepareDialog reads pendingItem to start the lookup.
						pendingItem = audioItem;
						showDialog(TRACK_INFO_DIALOG_BUSY);
					}
				}
				return true;
			case MENU_ID_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(listPosition);
					// Live and non-cacheable items are ignored. A bound cache service downloads
					// directly; otherwise a DOWNLOAD intent starts the service with the uri and
					// the autoplay flag.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadAudio(audioItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio65570");
					}
				}
				return true;
			case MENU_ID_DOWNLOAD:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.downloadAudio(audioItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case MENU_ID_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			case MENU_ID_DELETE_DOWNLOAD:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteAudio(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			case MENU_ID_PLAY:
			case MENU_ID_ADD_TO_PLAYLIST:
				playTrackAt(listPosition);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio65570");
				return true;
			case MENU_ID_PAUSE:
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Pause and stop act only on the row that is current in the list the service
					// is playing.
					if (playingThisPlaylist && playlist.isCurrentIndex(listPosition)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case MENU_ID_STOP:
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(listPosition)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			// For the current row of the playing list it resets playback and zeroes the cached
			// position; for other rows it only zeroes the cached position, which needs the cache
			// service. Rows are redrawn only if something was reset.
			case MENU_ID_RESTART:
				if (audioService != null && playlist != null) {
					boolean restarted = false;
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(listPosition)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(listPosition), 0);
						}
						restarted = true;
					}
					else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(listPosition), 0);
						restarted = true;
					}
					if (restarted) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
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
	 * Inflates the playback controls into their stub, wires the buttons and list, restores dialog
	 * and flag state, then picks the playlist source: a LOAD request to the manager when the list
	 * is expandable, a list built directly from resources otherwise, or nothing new while the
	 * manager is still loading.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio65570_activity_title);

		//Inflate playback control view
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated layout's own root id in place.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelResId == -1) {
			appLabelResId = ActivityUtils.getAppLabelResId(this);
		}

		// The local flag is also true while a lookup was pending at save time; either flag makes
		// the LOAD request ask for max age 0.
		boolean showingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_INFO);
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
		}
		else {
			showingTrackInfo = false;
		}

		// Only a creation without saved state may auto-start track 0 later.
		refreshPending = savedInstanceState == null;

		if (!Radio65570_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio65570_track_types, R.array.Radio65570_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is one day; it is passed to the manager as the saved file's
				// maximum age.
				long maxAge = this.showingTrackInfo || showingTrackInfo ? 0 : 86400000L;
				final Intent intent = new Intent(
						"com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.action.LOAD", null, this,
						Radio65570_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65570_playlist.json");
				intent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.playlistId = "Radio65570/radio_playlist_366048_295341_65570";
				Playlist.PlaylistExpander tracks = pe.withResources(this,
						R.array.Radio65570_track_files,
						R.array.Radio65570_track_titles,
						R.array.Radio65570_track_descriptions,
						R.array.Radio65570_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.PlaylistRepeatMode.OFF;
				tracks.className = getClass().getName();
				playlist = tracks.build();
				setupRecyclerAdapter();
			}
		}
		else {
			// The manager is already loading, so no new request is sent; on a fresh start only the
			// flags are recomputed, and the spinner is shown if an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio65570_track_types, R.array.Radio65570_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio65570_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, layout);

		final WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = mgr.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog; OK and cancel
	 * clear showingTrackInfo. The busy dialog is an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		final Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int button) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case TRACK_INFO_DIALOG_BUSY:
				final ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(
						this.getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				// Cancelling the busy dialog cancels the running lookup and removes the dialog so
				// it is rebuilt fresh next time; nothing happens when no task is running.
				progressDlg.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingItem = null;
									removeDialog(TRACK_INFO_DIALOG_BUSY);
								}
							}
						});
				dialog = progressDlg;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Keeps or removes the share and refresh items; a stored progressWhenReady is applied here
	 * because showRefreshAction may have run before refreshItem existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		MenuInflater inflater = getMenuInflater();

		//Inflate our menu resource into this menu
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		//Add Mivorio menu items and style
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, layout);
	}

	/**
	 * Cancels any lookup so its callback finds no pending work, and drops the service reference.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * The shuffle cases leave handled false, so those items are also passed to super; other
	 * unhandled ids return whatever super reports.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = false;

		final int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Scroll position and playback state are saved before the EXPAND run replaces the
				// list.
				savePlaybackPrefs();
				loadPlaylistFromFile();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio65570");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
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
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Prefers the service's now-playing title unless it equals the no_track placeholder,
			// followed by the current item's uri; without a service track it uses the current list
			// item; an empty result falls back to the app name.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					final String nowPlaying = audioService.getTrackTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelResId));
				}

				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {

		super.onPause();
		// The scroll position and playback state are saved on every pause so a later
		// setupRecyclerAdapter can restore them.
		savePlaybackPrefs();
		retainingInstance = false;
	}

	/**
	 * For the info dialog it shows each section only when its text is non-empty. For the busy
	 * dialog it starts the lookup for pendingItem by kind: live streams use the shoutcast task
	 * unless the url last failed, assets are opened from the app's assets, anything else uses the
	 * HTTP task.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title);
				titleText.setText(title);
			}
			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
			}
			else {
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
			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
			}
			else {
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
			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
			}
			else {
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
			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
			}
			else {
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
			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(
								new Runnable() {
									@Override
									public void run() {

										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
					}
				}
			}
			else {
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
		else if (id == TRACK_INFO_DIALOG_BUSY) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (differsFromLastBad(item.uri)) {
						pendingItem = item;
						final ShoutCastTaskCallback taskCallback = new ShoutCastTaskCallback(this, item);
						final BadHtmlTask shoutCastTask = new BadHtmlTask(taskCallback);
						trackInfoTask = shoutCastTask;
						shoutCastTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
					// Live items stop here, so they never reach the asset or HTTP lookups below.
					return;
				}
				pendingItem = item;
				TrackInfoTaskCallback taskCallback = new TrackInfoTaskCallback(this, item);
				if (item.isAsset()) {
					String uri = item.uri;
					final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskCallback);
					trackInfoTask = assetTask;
					try {
						String fileName = uri;
						// Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or
						// empty folder opens the uri as is.
						String path = playlist != null ? playlist.folder : null;
						if (path != null && !"".equals(path)) {
							fileName = path + "/" + uri;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
					}
					catch (IOException ioe) {
						// A failed open clears the pending lookup and posts the error toast, which
						// also removes the busy dialog.
						ioe.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new TrackInfoErrorRunnable(this, item));
						}
					}
				}
				else {
					final HttpInfoTask httpTask = new HttpInfoTask(taskCallback);
					trackInfoTask = httpTask;
					httpTask.execute(new String[]{item.uri});
				}
			}
			else {
				if (handler != null) {
					// A null item cannot be looked up, so the busy dialog is closed with an error
					// toast.
					handler.post(new NullItemRunnable(this));
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the stored row only when the first result is a grant; a denial or an empty result
	 * does nothing. The pending pair is cleared for every request code, including those passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that the instance is being retained across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * pendingItem is written only when non-null, so a restore finds null otherwise; the scroll
	 * offset is read from the live dialog view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {

		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(STATE_GETTING_INFO, pendingItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, progressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Rereads the player mode, binds to AudioService unless a bind is already under way, registers
	 * the audio, ringtone and playlist receivers once each, and refreshes the controls.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		streamMode = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev295341.app366048.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			//Register audio service for track start and resume
			final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev295341.app366048.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			//Register for ringtone set results
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev295341.app366048.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the cache pass, unbinds
	 * only if a bind was started, unregisters the receivers, and drops cached view references so
	 * they are looked up again after onStart.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable && !Radio65570_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A background color of -1 leaves the controls' background alone; the text color is passed on,
	 * where -1 makes applyToolbarTheme resolve the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int bgColor, final int textColor) {

		if (bgColor != -1) {
			toolbarColor = bgColor;
			final LinearLayout playbackControl = (LinearLayout) findViewById(R.id.music_controls);
			if (playbackControl != null) {
				playbackControl.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	/**
	 * Reacts to service broadcasts only while the service plays this screen's list. State changes
	 * switch buttons, blinking, progress and title and then redraw the rows; position, now-playing
	 * text and error broadcasts update the time or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED".equals(action)) {
				final String stateEnum = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.STATE");
				// The extra must hold the exact name of a PlaybackState constant, as Enum.valueOf
				// requires.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateEnum);
				switch (state) {
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					case Stopped:
						//Reset progress display
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stop clears the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
				else {
					int seekPos = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track; a real text arriving while the
				// service is stopped and the title is not no_track is blanked.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev295341.app366048.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Holds the activity through a weak reference, so the running task does not keep a finished
	 * activity reachable; when it has been collected, both callbacks do nothing.
	 */
	final class ShoutCastTaskCallback implements BadHtmlTask.ItemCallback {

		private final WeakReference<Radio65570> activityRef;
		private final AudioItem item;

		public ShoutCastTaskCallback(final Radio65570 activity, final AudioItem item) {

			this.activityRef = new WeakReference<Radio65570>(activity);
			this.item = item;
		}

		@Override
		public void onError(final String url, final int error) {

			final Radio65570 activity = activityRef.get();
			if (activity != null) {
				// Remembers the failing url, which makes later lookups for it skip straight to
				// empty stats.
				activity.lastBadHtml = url;
			}
		}

		@Override
		public void onShoutcastInfo(final ShoutcastInfo result) {

			final Radio65570 activity = activityRef.get();
			if (activity != null) {
				activity.showTrackInfo(item, result);
			}
		}
	}

	/**
	 * Turns a finished metadata lookup into the info dialog, built from the item's own title and
	 * description with no stats.
	 */
	final class TrackInfoTaskCallback implements TrackInfoListener {

		private final WeakReference<Radio65570> activityRef;
		private final AudioItem item;

		public TrackInfoTaskCallback(final Radio65570 activity, final AudioItem item) {

			this.activityRef = new WeakReference<Radio65570>(activity);
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackMetadata metadata) {

			final Radio65570 activity = activityRef.get();
			if (activity != null) {
				activity.showTrackInfo(item, ShoutcastInfo.empty());
			}
		}
	}

	/**
	 * Posted after an asset could not be opened; closes the busy dialog and shows an error toast
	 * naming the item if it is still reachable, or a generic error otherwise.
	 */
	final class TrackInfoErrorRunnable implements Runnable {

		private final WeakReference<Radio65570> activityRef;
		private final WeakReference<AudioItem> itemRef;

		public TrackInfoErrorRunnable(final Radio65570 activity, final AudioItem item) {

			this.activityRef = new WeakReference<Radio65570>(activity);
			this.itemRef = new WeakReference<AudioItem>(item);
		}

		@Override
		public void run() {

			final Radio65570 activity = activityRef.get();
			if (activity != null) {
				activity.removeDialog(TRACK_INFO_DIALOG_BUSY);
				final AudioItem item = itemRef.get();
				if (item != null) {
					Toast.makeText(activity, R.string.cannot_get_track_info_mobile, Toast.LENGTH_LONG).show();
					Analytics.trackEvent("Radio", "Show Track Info", "Error (" + item.title + ")");
				}
				else {
					Toast.makeText(activity, R.string.track_info_null_error, Toast.LENGTH_LONG).show();
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
			}
		}
	}

	/**
	 * Posted when the busy dialog has no item: closes it and shows the null-item error.
	 */
	final class NullItemRunnable implements Runnable {

		private final WeakReference<Radio65570> activityRef;

		public NullItemRunnable(final Radio65570 activity) {

			this.activityRef = new WeakReference<Radio65570>(activity);
		}

		@Override
		public void run() {

			final Radio65570 activity = activityRef.get();
			if (activity != null) {
				activity.removeDialog(TRACK_INFO_DIALOG_BUSY);
				Toast.makeText(activity, R.string.track_info_null_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded list replaces this screen's list, is
	 * synced with the service and bound to the adapter; a failed load falls back to an expansion
	 * run; an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, because it compares the service's list
				// with the old one.
				final boolean serviceUsesList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The loaded list keeps the repeat and shuffle modes saved with it.
				final Playlist newList = Radio65570_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					syncServicePlaylist(playlist);
					setupRecyclerAdapter();
					savePlaylistFile();
					//Update service list before UI
					if (serviceUsesList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt from the resource arrays.
				loadPlaylistFromFile();
			}
			else if ("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean serviceUsesList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The expanded list gets repeat OFF and the shuffle mode read before the swap,
				// that is from the previous list when there was one.
				Playlist.PlaylistRepeatMode newRepeatMode = Playlist.PlaylistRepeatMode.OFF;
				Playlist.PlaylistShuffleMode newShuffleMode = getPlaylistMode();
				final Playlist newList = Radio65570_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncServicePlaylist(playlist);
					setupRecyclerAdapter();
					//Update service list before UI
					if (serviceUsesList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no new list arrived.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev295341.app366048.Radio65570.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusEnum = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS");
				if (statusEnum != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusEnum);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						// Only an expansion error hides the spinner; load and save errors change
						// nothing here.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist and the player in the background:
	 * clears the finished flag when the file is gone or caching is off, starts queued downloads
	 * when auto-download is on, and marks the current track as playing, streaming or paused.
	 * Returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio65570 radio;

		@Override
		protected Object doInBackground(Object[] params) {

			Playlist list = radio.playlist;

			boolean updated = false;
			if (list != null && radio.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.shouldAutoDownload();

				if (radio.audioService != null) {
					final boolean playingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// Without this list in the service, the empty item matches nothing, so no row
					// counts as current.
					AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, max = radio.playlist.size(); i < max; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem thisItem = radio.playlist.getItem(i);
						if (thisItem == null) {
							continue;
						}
						final String uri = thisItem.uri;
						final boolean isCurrent = thisItem.isSameAs(currentItem);
						if (radio.cacheService.containsItem(uri)) {
							final CacheItem item = radio.cacheService.getItem(uri);
							// Example: an item marked finished while caching is disabled has its
							// flag cleared even if its file still exists.
							if (item.finished && !(cacheEnabled && radio.isCachedFile(uri))) {
								//Cached file is missing; clear the finished flag
								radio.cacheService.setFinished(uri, false);
								updated = true;
							}
							final CacheItem.CacheState state = item.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (thisItem.isCacheable() && !thisItem.type.isLive()) {
									radio.cacheService.downloadAudio(thisItem.uri, false, false);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A row still marked playing or streaming that is not the current
								// track of this list is set to STOPPED.
								if (!playingThisPlaylist || !isCurrent) {
									radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The current track's state is copied from the service: streaming or
						// playing while playing, paused while paused, and left as is otherwise.
						if (playingThisPlaylist && isCurrent) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							}
							else if (radio.audioService.isPaused()) {
								radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only the finished-flag check runs.
					for (int i = 0, max = radio.playlist.size(); i < max; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem thisItem = radio.playlist.getItem(i);
						if (thisItem == null) {
							continue;
						}
						final String uri = thisItem.uri;
						if (radio.cacheService.containsItem(uri) && radio.cacheService.getItem(uri).finished
								&& !(cacheEnabled && radio.isCachedFile(uri))) {
							radio.cacheService.setFinished(uri, false);
							updated = true;
						}
					}
				}
			}

			// The Boolean tells onPostExecute whether the rows need redrawing.
			return new Boolean(updated);
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object result) {

			final Boolean updated = (Boolean) result;
			// A cancelled pass redraws nothing, and an unchanged one leaves the rows as they are.
			if (!isCancelled()) {
				if (updated) {
					if (radio.recyclerView != null) {
						final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}

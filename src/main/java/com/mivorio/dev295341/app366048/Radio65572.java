/*
 * Runs one radio screen: it shows a playlist in a RecyclerView, binds to AudioService to play it,
 * and keeps the controls, title and elapsed time in step with broadcasts from that service. The
 * playlist is either built at once from resource arrays, or loaded, expanded and saved by
 * Radio65572_PlaylistManager, whose results come back as broadcasts and are handed on to the
 * service. The lifecycle sets the order: onCreate builds or requests the playlist, onStart binds
 * the service and registers three receivers, onServiceConnected reconciles the two playlists and
 * may autoplay track 0, and onStop saves, unbinds and unregisters. Context-menu actions fetch
 * track info in background tasks behind dialog ids 2 and 3. They can also set an item as a system
 * sound after a WRITE_SETTINGS and storage permission chain.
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
 * The activity is its own click listener for the control buttons, and its own track-click and
 * context-menu listener for the PlaylistAdapter, which is handed these roles in
 * refreshPlaylistList.
 */
public class Radio65572 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; because binding is
	 * asynchronous, nearly every use checks it for null first.
	 */
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;

	/**
	 * Both receivers are created and registered in onStart and are unregistered and nulled in
	 * onStop, so a non-null field means the receiver is currently registered and onStart does not
	 * register it twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Filled only by cacheConnection's callbacks; every cache action falls back to an intent to
	 * AudioCacheService while cacheService is null.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Set true when the activity hands back a non-configuration instance and reset in onPause.
	 */
	private boolean configChanging;

	/**
	 * True only when onCreate ran without saved state; refreshPlaylistList or onServiceConnected,
	 * whichever runs with both a playlist and a service, consumes it and clears it so autoplay
	 * happens at most once.
	 */
	private boolean autoPlayPending;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Result of Playlist.isExpandable over the track type and file arrays; when true the playlist
	 * goes through the manager service (load, expand, save on stop) instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; saved across
	 * recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Remembers a request to show the refresh spinner made before the menu item existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	private int themeColor = -536870913;

	/**
	 * The activity's playlist; it can be replaced by the service's own instance in
	 * onServiceConnected, or by the manager's loaded or expanded playlist in
	 * PlaylistManagerReceiver.
	 */
	private Playlist playlist;

	private AudioServiceReceiver audioServiceReceiver;
	private Radio65572.CacheSyncTask cacheTask;
	private TrackInfoHelper cacheMap;

	/**
	 * -1 means the label resource has not been looked up yet; onCreate resolves it once and the
	 * share actions use it for the default text.
	 */
	int appLabelResId = -1;

	private static MivorioActivity.ThemeChecker sParentChecker = new MivorioActivity.ThemeChecker();

	private static boolean sFirstRun = true;
	/**
	 * File name passed with every LOAD, SAVE and EXPAND request to the playlist manager.
	 */
	private static final String sSavedPlaylistFilename = "Radio65572_playlist.json";
	/**
	 * Id given to each playlist built here; isSameAs comparisons with the service's playlist
	 * depend on it being stable.
	 */
	private static final String sPlaylistPath = "Radio65572/radio_playlist_366048_295341_65572";

	/**
	 * The showingTrackInfo flag and the trackInfo strings below are what dialog 2 displays;
	 * onSaveInstanceState stores them all so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Last text given to setTrackTitle; saved and restored so the title survives recreation, and
	 * compared against the no_track string to decide whether a stop clears it.
	 */
	private String statusText;

	/**
	 * Restored from the bundle and compared by differsFromLastBad: a live item whose uri equals
	 * this value is shown without starting a BadHtmlTask.
	 */
	volatile String lastBadHtml;

	/**
	 * pendingItem is the item whose info dialog 3 is fetching and trackInfoTask the running fetch;
	 * both are cleared when the result is shown, the dialog is cancelled or the activity is
	 * destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;

	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;

	/**
	 * These three codes serve both as storage-permission request codes and as the selector in
	 * checkStoragePermissionAndSetSound; permissionRequestCode and permissionItemIndex carry the
	 * pending request across dialogs and the settings screen, with -1 meaning none.
	 */
	static final int PERMISSION_REQUEST_WRITE_SETTINGS_SET_RINGTONE = 1;
	static final int PERMISSION_REQUEST_WRITE_SETTINGS_SET_NOTIFICATION = 2;
	static final int PERMISSION_REQUEST_WRITE_SETTINGS_SET_ALARM = 3;
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	private int tintColor = -536870913;

	/**
	 * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
	 * serviceBindPending is true from any bindService call until onStop unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	/**
	 * Only shareMenuEnabled and shareActionEnabled start true, so by default the context menu
	 * offers no sound-setting entries.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private SeekBar seekBar;

	private int toolbarColor;
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	////////////////////////////// Blinking current time

	private BlinkHelper timeBlinker = new BlinkHelper(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Each tick toggles the time view between visible and invisible; the Paused state
				// starts the blinker and every other handled state stops it and forces the view
				// visible.
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	private boolean blinkVisible = false;

	/////////////////////////////// Repeating progress updates

	private static final int PROGRESS_INTERVAL = 1000;

	private final Handler handler = new Handler();

	/**
	 * Reads the service position into the seek bar and time text, then reposts itself every
	 * PROGRESS_INTERVAL ms only while the service reports playing, so the loop ends on its own
	 * after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				int position;

				if (seekBar != null)
				{
					position = audioService.getPosition();

					// A position of -1 is the service's "no position" value; the text then falls
					// back to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Re-run again in PROGRESS_INTERVAL msec's time.
						seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL);
					}
				}
				else
				{
					// Without a seek bar only the time text is updated and the loop is posted
					// through currentTimeView instead.
					position = audioService.getPosition();

					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Re-run again in PROGRESS_INTERVAL msec's time.
						currentTimeView.postDelayed(progressUpdater, PROGRESS_INTERVAL);
					}
				}
			}
		}
	};

	/**
	 * Keys written here must match those read back in onCreate; "LastBad7Html" and the others are
	 * read under exactly these names.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a fetch is running; its presence on restore marks the
		// restart as a track-info one, which onCreate uses to request a fresh playlist load.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; onCreate
		// defaults it to 0 when the key is absent.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Runs during a configuration change before the activity is torn down; onPause resets the
		// flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio65572_activity_title);

		// The shared layout's stub is swapped for the radio controls; with View.NO_ID the inflated
		// root keeps the id from its own layout, and the stub is hidden if inflation returns
		// nothing.
		ViewStub bottomBar = (ViewStub)findViewById(R.id.music_controls);

		if (bottomBar != null)
		{
			bottomBar.setLayoutResource(R.layout.radio_controls);
			bottomBar.setInflatedId(View.NO_ID);
			View layout = bottomBar.inflate();
			if (layout == null)
				bottomBar.setVisibility(View.GONE);
		}

		// Each button is looked up only if the field is still empty, so a view found earlier is
		// reused, and a missing view is simply left without a listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The RecyclerView is used without a null check here and in several handlers, so the
		// layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelResId == -1)
			appLabelResId = ActivityUtils.getAppLabelResId(this);

		boolean isTrackInfo = false;

		// isTrackInfo is true when the info dialog was showing or a fetch was pending; either case
		// shortens the playlist load's max age below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				isTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum= savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear= savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription= savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored status is shown at once so the title does not flash empty before the
			// service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start, not a recreation, may autoplay track 0.
		autoPlayPending = savedInstanceState == null;

		// If the manager is already loading, no second request is sent; on a fresh start the
		// expandable flags are recomputed, and the spinner is shown only when the manager is
		// expanding.
		if (Radio65572_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
					R.array.Radio65572_track_types,
					R.array.Radio65572_track_files);
			}

			if (Radio65572_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio65572_track_types,
				R.array.Radio65572_track_files);

			// For an expandable playlist a LOAD is sent with a max age of 1000*60*60*24 =
			// 86,400,000 ms, or 0 when restoring into track info; the result arrives as
			// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = 1000 * 60 * 60 * 24; // 24 hours

				if (showingTrackInfo || isTrackInfo)
				{
					maxAge = 0;
				}

				Intent playlistIntent = new Intent("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.action.LOAD", null, this, Radio65572_PlaylistManager.class);
				playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", sSavedPlaylistFilename);
				playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(playlistIntent);
			}
			else
			{
				// Otherwise the playlist is built right away from the four resource arrays. Both
				// playlist and audioService are still null here, so getPlaylistMode yields
				// SEQUENTIAL, and repeat starts OFF.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = sPlaylistPath;

				expander = expander.withResources(this, R.array.Radio65572_track_files, R.array.Radio65572_track_titles, R.array.Radio65572_track_descriptions, R.array.Radio65572_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.PlaylistRepeatMode.OFF;
				expander.className = getClass().getName();

				playlist = expander.build();

				// Attaches the adapter; with no service bound yet, the autoplay flag stays pending
				// for onServiceConnected.
				refreshPlaylistList();
			}
		}

		// Control the media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showBanner(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyToolbarColor to take the primary color from the toolbar theme.
		applyToolbarColor(-1);
	}

	private static String getEventKey()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/////////////////////////////// Functions to update the UI

	private void setPlayControlsVisible(boolean visible)
	{
		// Exactly one of play and pause is visible: pause only when the caller says playing and
		// the service is playing this activity's playlist, play in every other case.
		boolean playing = visible && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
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
	 * A swatch of -1 means "use the theme": the primary color of the toolbar theme becomes
	 * themeColor, and if the theme attribute resolves to 0, themeColor keeps its previous value.
	 */
	private void applyToolbarColor(int swatchColor)
	{
		int color = swatchColor;

		if (color == -1)
		{
			// Item does not have themeColor specifies, so resolve the theme and get the Primary Swatch Color from it
			int themeResId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, themeResId));
				themeColor = color;
			}
		}
		else
		{
			themeColor = color;
		}

		tintColor = themeColor;

		int themeResId = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			// The accent color is derived from the same theme with themeColor as its fallback and
			// stored in tintColor; the views below are tinted with themeColor.
			tintColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeStyle(this, themeResId), themeColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(themeColor);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(themeColor);
		}

		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null)
		{
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/////////////////////////////// BroadcastReceivers for various intents

	/*
	 * This BroadcastReceiver listens for changes in the audio player's
	 * playback state, position, now playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so another screen's playback does not touch this UI.
			if ( !isPlayingPlaylist())
				return;

			if ("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.STATE");
				intent.getIntExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException on a name not in PlaybackState and
				// NullPointerException if the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// Preparing shows the new title, resets the seek bar and time to zero, and
					// stops any blinking from a previous pause.
					case Preparing:
						if(audioService!=null)
							setTrackTitle(audioService.getTrackTitle());

						setPlayControlsVisible(true);

						// Blinker
						if (timeBlinker != null && currentTimeView != null)
						{
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						setPlayControlsVisible(false);

						// Blinker
						if (timeBlinker != null && currentTimeView != null)
						{
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On Stopped the title is blanked unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();

						setPlayControlsVisible(true);

						// Blinker
						if (timeBlinker != null && currentTimeView != null)
						{
							timeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// On Paused the play button returns and the time starts blinking until another
					// state arrives.
					case Paused:
						setPlayControlsVisible(false);

						// Blinker
						if (timeBlinker != null)
						{
							// Start the blinker
							timeBlinker.start();
						}
						break;

					default:
						break;
				}

				// The adapter is redrawn after every state change so the rows can show the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			if ("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackText = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string; non-empty text arriving while the
				// service is stopped and the title is something other than no_track is replaced by
				// an empty title.
				if (trackText == null || trackText.length() == 0)
				{
					trackText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					trackText = "";
				}

				setTrackTitle(trackText);
				return;
			}

			// Only the ERROR action reaches this body; TRACK_CHANGED and any other action pass
			// through without effect, and an error without a message leaves the title unchanged.
			if (!"com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev295341.app366048.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE");

				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/////////////////////////////// Menu handling

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When the share action is enabled it is pinned to the toolbar with a share icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled)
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

		// The refresh item is kept only when needRefreshAction is set; its reference lets
		// showRefreshAction swap in a progress view, and a spinner requested earlier is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload also receives the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The shuffle cases leave handled false, so after switching mode those items still reach
		// the superclass.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// The share text prefers the service's current title and uri; without a service track
			// it formats the playlist's current item; if both give nothing, it names the app.
			case R.id.share:
				String nowPlaying = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
				{
					// Default case
					nowPlaying = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(intent);

				handled = true;
				break;

			// Stopping is requested through an intent to the service's stop action rather than a
			// direct call.
			case R.id.stop:
				if (audioService != null)
				{
					Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(svc);
				}
				handled = true;
				break;

			// The list position is saved first so refreshPlaylistList can scroll back to it once
			// the expanded playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				refreshPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio65572");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
				break;

			default:
				break;
		}

		// Items not handled here go to the superclass, which decides the result.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Applies the mode to the service and the playlist and commits it synchronously under
	 * REPEAT_MODE in the shared AudioActivity preferences; a toast appears only for a non-empty
	 * message, so menu calls passing null stay silent.
	 */
	private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences sp = getSharedPreferences("com.mivorio.dev295341.app366048.AudioActivity", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor e = sp.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", repeatMode.name());
				e.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Updates both the activity's playlist and the service's playlist, which may be the same
	 * object after onServiceConnected, and commits the mode under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.PlaylistShuffleMode shuffleMode, String toastMessage)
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

		SharedPreferences sp = getSharedPreferences("com.mivorio.dev295341.app366048.AudioActivity", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor e = sp.edit();
			if (e != null)
			{
				e.putString("PLAYLIST_MODE", shuffleMode.name());
				e.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			// Play hands the whole playlist to the service and starts at the playlist's current
			// index, or 0 without a playlist; nothing happens until the service is bound.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				svc.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				svc.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);
				startService(svc);

				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio65572");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist, prev and next go to the service; otherwise
			// only the local cursor moves and the list is redrawn.
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.PlaylistAdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms with a
			// toast.
			if (getPlaylistMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
			// the new mode each time.
			switch (getPlaylistRepeat())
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

	@Override
	public final void onTrackClick(int index)
	{
		// Negative indexes, such as a row with no adapter position, are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventKey();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio65572");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry uses the playlist index as its item id and the action as its group id, which
		// onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
		// share. The ringtone entry also needs a device with telephony.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int groupId = item.getGroupId();

		int index = item.getItemId();
		// An item id of -1 carries no playlist index, so it goes to the superclass.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;

		switch (groupId)
		{
			case 14: // play
			case 15: // play (detail)
				playTrack(index);

				getEventKey();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio65572");
				break;

			// Stop and pause act only when the index is the current item of the playlist the
			// service is playing; otherwise the switch breaks and the item still counts as
			// handled.
			case 17: // stop
				if (audioService != null && playlist != null)
				{
					boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (isPlaylist)
					{
						if (playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(svc);
							return true;
						}
					}
				}
				break;

			case 16: // pause
				if (audioService != null && playlist != null)
				{
					boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (isPlaylist)
					{
						if (playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(svc);
							return true;
						}
					}
				}
				break;

			// Resetting rewinds the service when the item is the current one, and stores position
			// 0 in the cache for that uri; the list is redrawn only when something changed and an
			// adapter exists.
			case 18: // reset position
				boolean updatePlaylist = false;

				if (audioService != null && playlist != null)
				{
					boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());

					if (isPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();

						if (cacheService != null)
						{
							cacheService.setPosition(playlist.getUri(index), 0);
						}
						updatePlaylist = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPosition(playlist.getUri(index), 0);
						updatePlaylist = true;
					}

					if (updatePlaylist)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			// Both branches record the item and show progress dialog 3; onPrepareDialog then picks
			// and starts the matching fetch.
			case 6: // track info
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						boolean isStream = audioItem.type.isLive();

						if (isStream)
						{
							pendingItem = audioItem;
							showDialog(3);
						}
						else
						{
							pendingItem = audioItem;
							showDialog(3);
						}
						return true;
					}
				}
				break;

			// Download-and-play applies only to cacheable, non-live items; with the cache service
			// bound the call is direct, otherwise a DOWNLOAD intent with AUTOPLAY true is sent.
			case 11: // download and play
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable())
					{
						if (!audioItem.type.isLive())
						{
							if (cacheService != null)
							{
								cacheService.downloadAudio(audioItem.uri, false, true);
							}
							else
							{
								Intent download = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", true);
								startService(download);
							}

							getEventKey();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio65572");
						}
					}
				}
				break;

			// Same path as download-and-play but with autoplay off and without the analytics
			// event.
			case 12: // download
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable())
					{
						if (!audioItem.type.isLive())
						{
							if (cacheService != null)
							{
								cacheService.downloadAudio(audioItem.uri, false, false);
								return true;
							}
							else
							{
								Intent download = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", false);
								startService(download);
								return true;
							}
						}
					}
				}
				break;

			case 13: // cancel download
				if (playlist != null && cacheService != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case 19: // remove from cache
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteAudio(audioItem.uri);
							return true;
						}
						else
						{
							Intent remove = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							remove.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
							startService(remove);
							return true;
						}
					}
				}
				break;

			// The three sound actions share one chain: WRITE_SETTINGS first, via the settings
			// screen if needed, then the storage permission, then setAsSound with the stored
			// index.
			case 1: // set as ringtone
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSetSound(PERMISSION_REQUEST_WRITE_SETTINGS_SET_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_SETTINGS_SET_RINGTONE, index);
					}
					return true;
				}
				break;

			case 2: // set as notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSetSound(PERMISSION_REQUEST_WRITE_SETTINGS_SET_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_SETTINGS_SET_NOTIFICATION, index);
					}
					return true;
				}
				break;

			case 3: // set as alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSetSound(PERMISSION_REQUEST_WRITE_SETTINGS_SET_ALARM, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_SETTINGS_SET_ALARM, index);
					}
					return true;
				}
				break;

			// A missing playlist or item is reported with a toast and the item still counts as
			// handled; the send chooser opens only when an intent was built.
			case 4: // share
				if (shareMenuEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(index);

						if (shareItem != null)
						{
							String nowPlaying = formatNowPlaying(shareItem);

							if (nowPlaying.length() == 0)
							{
								// Default case
								nowPlaying = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private void showRefreshAction()
	{
		// With no menu item yet, the request is remembered in startProgressWhenReady and replayed when
		// the options menu is created.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		// The flag is cleared even without a menu item, so a spinner requested before the menu
		// existed is not shown later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaylistList()
	{
		// The adapter is created once and later only given the new playlist, so scroll state and
		// listeners persist across reloads.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio65572));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls back to the first fully visible row that savePlaybackState stored, or 0 if none
		// was saved.
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null)
		{
			int position = state.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		// Autoplay needs both a playlist and a bound service; whichever of this method and
		// onServiceConnected sees both first consumes the flag.
		if (autoPlayPending && playlist != null && audioService != null)
		{
			boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());

			// Track 0 is started only if the service is stopped, or is paused on some other
			// playlist. A paused session on this playlist is kept.
			if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
			{
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private void refreshPlaylist()
	{
		// Expansion sends only resource ids in the intent; the playlist shell, with its id,
		// shuffle mode and repeat OFF, is passed through the manager's static slot.
		Intent playlistIntent = new Intent("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio65572_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = sPlaylistPath;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.PlaylistRepeatMode.OFF;
		expander.className = getClass().getName();

		Radio65572_PlaylistManager.setPlaylist(expander.build());

		playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID", R.array.Radio65572_track_files);
		playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio65572_track_titles);
		playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio65572_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio65572_track_types);
		playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", sSavedPlaylistFilename);
		// The manager is asked to save after expanding; the result arrives as PLAYLIST_EXPANDED or
		// ERROR, and both paths hide the spinner shown below.
		playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		showRefreshAction();
	}

	private void savePlaylist()
	{
		// The playlist is placed in the manager's static slot before the SAVE intent is sent,
		// since the intent carries only the file name.
		Intent playlistIntent = new Intent("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.action.SAVE", null, this, Radio65572_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", sSavedPlaylistFilename);
		Radio65572_PlaylistManager.setPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * The repeat mode is the playlist's own, OFF when there is no playlist yet.
	 */
	private Playlist.PlaylistRepeatMode getPlaylistRepeat()
	{
		return playlist != null ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
	}

	/**
	 * The mode comes from the playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.PlaylistShuffleMode getPlaylistMode()
	{
		Playlist.PlaylistShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePlaybackState()
	{
		// Stores the first fully visible row (0 when there is none) and, with a playlist, its
		// playback state name and current index, committing synchronously.
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences audioActivityState = getPreferences(MODE_PRIVATE);
			if (audioActivityState != null)
			{
				SharedPreferences.Editor e = audioActivityState.edit();
				if (e != null)
				{
					e.putInt("listIndex", position);
					if (playlist != null)
					{
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * Passes the playlist to the audio service and starts playing the given track.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The playlist's index is set first so the service, which receives the same playlist,
			// starts from it.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
		if (adapter != null)
		{
			// The item is looked up through the adapter; an index it cannot resolve stops here
			// without contacting the service.
			AudioItem item = adapter.getItem(index);

			if (item != null)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// Start the playback service and give it the current
					// playlist and the index to start at.
					Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					svc.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", index);
					startService(svc);

					// Clearing the cached view makes updatePlaybackUi look it up again and rewrite
					// the title for the new track.
					trackTitleView = null;
					// Without a live binding the play intent is also used to bind; with one, the
					// UI is refreshed now.
					if (!serviceBound)
					{
						serviceBindPending = true;
						bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
					}
					else
					{
						updatePlaybackUi();
					}
				}
			}
		}
	}

	private String getSoundTypeName(int soundType)
	{
		int stringId;
		// Only the three RingtoneManager types are accepted; any other value throws, and the
		// callers pass only those three.
		switch (soundType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+soundType);
		}

		return getString(stringId);
	}

	private String formatNowPlaying(AudioItem item)
	{
		// Builds "title (artist, album, year)" from the non-empty parts, then adds a space and the
		// uri when present. For example title "Song", artist "A", no album, year "1999" gives
		// "Song (A, 1999)"; with no title only the uri is used; the result is wrapped in the
		// listening_to string.
		String nowPlaying = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlaying = title + " (";

					if (haveArtist)
					{
						nowPlaying += artist;

						if (haveAlbum)
						{
							nowPlaying += ", " + album;
						}
						if (haveYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						nowPlaying += album;

						if (haveYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (haveYear)
					{
						nowPlaying += year;
					}

					nowPlaying += ")";
				}
				else
				{
					nowPlaying = title;
				}

				if (item.hasUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	private boolean canWriteSettings()
	{
		// Before Android M, writing system settings needs no runtime grant, so this returns true
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE makes this false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks the external storage permission before setting the item as a system sound.
	 */
	private void checkStoragePermissionAndSetSound(int requestCode, int index)
	{
		// The request is stored first, because the rationale dialog and the permission result
		// arrive later and read these fields.
		permissionRequestCode = requestCode;
		permissionItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// If a rationale is due, a dialog explains the need and the positive button requests
			// the permission; negative or cancel forget the request. Either way the answer comes
			// to onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								ActivityCompat.requestPermissions(Radio65572.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
							}
							else
							{
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionItemIndex = -1;
						}
					});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// With storage already granted the sound is set now and the pending request is cleared.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_SETTINGS_SET_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_WRITE_SETTINGS_SET_NOTIFICATION:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_WRITE_SETTINGS_SET_ALARM:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// The write-settings screen for this package opens with request code 50, which
		// onActivityResult matches to resume the chain.
		permissionRequestCode = requestCode;
		permissionItemIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev295341.app366048"));
						startActivityForResult(intent, 50);
					}
					else
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
			});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons, telling them apart by the which argument;
		// cancelling the dialog goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void setAsSound(int index, int soundType)
	{
		// Each check ends with a toast: storage not mounted, no playlist, invalid index, live
		// stream, or a ringtone request on a device without telephony.
		if (!"mounted".equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item;
		if (playlist.isValidIndex(index))
		{
			item = playlist.getItem(index);
		}
		else
		{
			item = null;
		}

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The actual change is done by SetRingtoneService, which receives the item, the playlist
		// folder and the sound type.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not consulted; the permission is checked again, and the stored
		// request resumes only if both stored values are set.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionItemIndex != -1)
				{
					checkStoragePermissionAndSetSound(permissionRequestCode, permissionItemIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The three request codes come from checkStoragePermissionAndSetSound; the stored item
		// index is used because the result carries none, and it is cleared below in every case.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_SETTINGS_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_WRITE_SETTINGS_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_WRITE_SETTINGS_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio65572_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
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
		return sParentChecker.matches(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A color of -1 leaves the controls' background unchanged; textColor is passed on, so -1
		// there also falls back to the theme.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomBar != null)
			{
				bottomBar.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 2 shows the collected track info; OK and cancel both clear showingTrackInfo
			// so it is not restored after recreation.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			// Dialog 3 is an indeterminate wait while info is fetched; cancelling it stops the
			// task and removes the dialog so the next showDialog(3) builds a fresh one.
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// The view is filled only while showingTrackInfo is set; each optional section hides
			// its heading, line and text together when its value is empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the previous scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the text is laid out;
							// scrolling now would be clamped to the old content height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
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
		else if (id == 3)
		{
			// Preparing dialog 3 starts the fetch. A live item whose uri differs from lastBadHtml
			// gets a BadHtmlTask, while other live items show at once with empty info.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLive())
				{
					if (differsFromLastBad(item.uri))
					{
						pendingItem = item;
						BadHtmlTask.ItemCallback listener = new BadHtmlTask.ItemCallback()
						{
							@Override
							public void onShoutcastInfo(ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						BadHtmlTask task = new BadHtmlTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}

					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingItem = item;
				// For non-live items the listener shows the item with empty Shoutcast info once
				// the task calls back.
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackMetadata info)
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				};

				if (item.isAsset())
				{
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					trackInfoTask = task;
					try
					{
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are resolved under the playlist folder when one is set, for
						// example folder "a" and uri "b.mp3" give "a/b.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened the fetch is abandoned and the dialog is
						// removed through the handler, after this prepare call returns.
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
						}
						return;
					}
				}

				HttpInfoTask task = new HttpInfoTask(listener);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}

			// With no pending item the dialog is removed in the same deferred way and the failure
			// is logged to analytics.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player mode is re-read on every start, so a changed preference applies on return.
		playerMode = PodcastPreferences.getPlayerMode(this);

		// The pending flag stops a second bind while the first is still connecting. onStop clears
		// both flags after unbinding.
		if (!serviceBound && !serviceBindPending)
		{
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev295341.app366048.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if none is held, pairing with onStop, which unregisters
		// and nulls it.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app366048.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app366048.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Refreshes the UI from a service still bound from an earlier start; after a new bind,
		// onServiceConnected repeats this.
		updatePlaybackUi();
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
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so it survives both recreation and process
		// death.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are written back on stop unless the manager is already saving.
		if (playlistExpandable && !Radio65572_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// Any running cache sync is cancelled so its callbacks do not touch a stopped screen.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The connection is unbound whenever a bind was requested, even one still pending or
		// disconnected.
		if (serviceBindPending)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next lookups fetch them again after restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A running info fetch is cancelled, and the service reference dropped, since the
		// connection was already unbound in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void setCurrentTimeText(String text)
	{
		// The view is looked up lazily, and the text is dropped silently if the layout lacks it.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// May run on a task's callback thread, so only the plain fields are cleared here and all
		// dialog and view work is posted to the main-thread handler.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String title;
					String shoutcastText = "";

					if (info != null && info != ShoutcastInfo.empty())
					{
						// With real Shoutcast info the title becomes the item title, two line
						// separators and the song title; the status text lists online state,
						// listeners, peak, maximum and bitrate, one per line.
						String eol = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
						{
							title = item.title + eol + eol + info.getSongTitle();
						}
						else
						{
							title = item.title;
						}

						// An online value of 0 means offline; any other value means online.
						shoutcastText = getString(info.online == 0 ? R.string.metadata_status_offline :R.string.metadata_status_online)           + eol +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, info.peakListeners)                                  + eol +
							getString(R.string.metadata_max_listeners, info.maxListeners)                                    + eol +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						title = item.title;
					}

					trackInfoTitle = title;

					trackInfoShoutcast = shoutcastText;

					// Artist, album and year are cleared and the scroll reset, so dialog 2 shows
					// only title, Shoutcast and description sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					Analytics.trackEvent("Radio", "Show Track Info", differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private boolean differsFromLastBad(String url)
	{
		// A null url counts as matching, so it is never fetched.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFilePresent(String url)
	{
		// True only when the cache service is bound, the url is non-empty, and the file at the
		// service's path exists.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// A single Toast is reused so rapid toggles replace the message instead of queueing
			// several.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even if the title view is missing, so saved state still holds the
		// latest text.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void updatePlaybackUi()
	{
		// Acts only when the service plays this playlist. The title is written only if the view
		// has not been found yet, and the progress loop starts when playing.
		if(audioService!= null && isPlayingPlaylist())
		{
			if(audioService.hasTrack())
			{
				int position;

				if(trackTitleView == null)
					setTrackTitle(audioService.getTrackTitle());

				position = audioService.getPosition();
				String timeNow = null;
				if (position != -1) {
					timeNow = TimeFormatter.format(position);
				} else {
					timeNow = "0:00";
				}
				setCurrentTimeText(timeNow);

				if (audioService.isPlaying() && currentTimeView!=null) {
					currentTimeView.postDelayed(progressUpdater, PROGRESS_INTERVAL);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			setPlayControlsVisible(audioService.isPlaying());
		}
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the
	 * currently playing track selected if it is still in the list.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Hands a newly loaded or expanded playlist to the service. The early return skips the
		// index mapping when the service plays an unrelated playlist; a playlist equal to the
		// current one is handed over as is.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();

				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Our playlist is currently playing, so update the playing
					// index to point to the current track in the new playlist.
					int currentIndex = servicePlaylist.getCurrentIndex();

					// If the service's stored index no longer points at the item it is playing,
					// the item is searched in the new playlist, first as an item and then by uri;
					// an index still not found leaves the new playlist's index unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();

						currentIndex = audioItem != null ? newPlaylist.indexOf(audioItem) : -1;

						if (currentIndex == -1)
						{
							currentIndex = audioItem != null ? newPlaylist.indexOfUri(audioItem.uri) : -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new playlist takes the service's playback state so rows render as playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Defines callbacks for service binding, passed to bindService() .
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service, which may be null, so every later use
			// is guarded.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			// Reconnecting to a paused service restarts the blinker so the pause stays visible.
			if (audioService != null && isPlayingPlaylist()) {
				if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (timeBlinker != null) {
						// Start the blinker
						timeBlinker.start();
					}
				}
			}

			if (playlist != null && audioService!=null) {

				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist or an empty one receives this activity's playlist,
				// with autoplay off.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service doesn't seem to have a playlist for us,
					// so give it ours so it can begin playing songs
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// The service has our playlist, so keep a reference to it
					playlist = servicePlaylist;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Is autoplay pending? Track 0 starts only if the service is stopped, or is paused
				// on some other playlist.
				if (autoPlayPending) {
					// Track 0 starts only when the service is stopped, or when it is paused and
					// not on this playlist.
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist()))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps the old reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// requestLoad is called right after the reference is taken, with no null check on the
			// service.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Ask the service to load the file where the cache keeps
			// its information.
			cacheService.requestLoad("Radio65572_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// cacheMap is cleared along with the flag, so nothing reads stale cache data after a
			// disconnect.
			cacheMap = null;
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service against the old
				// playlist.
				boolean keepService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist newPlaylist = Radio65572_PlaylistManager.getPlaylist();

				if (newPlaylist != null)
				{
					// The loaded playlist keeps the repeat and shuffle modes saved with it.
					playlist = newPlaylist;

					syncPlaylistWithService(playlist);

					// The list, service and blinker are brought up to date with the loaded
					// playlist, which is also written back to the same file.
					refreshPlaylistList();
					// Saving right after loading writes the playlist, with its repeat and shuffle
					// modes, back to the same file.
					savePlaylist();

					if (keepService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()) {
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (timeBlinker != null) {
								// Start the blinker
								timeBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, a full expansion from the resource
				// arrays is started instead.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean keepService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The current repeat and shuffle modes are captured before the playlist is
				// replaced, so the expanded list keeps the user's choice.
				Playlist.PlaylistRepeatMode repeatMode = getPlaylistRepeat();
				Playlist.PlaylistShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio65572_PlaylistManager.getPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshPlaylistList();

					if (keepService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if (!"com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev295341.app366048.Radio65572.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR reaches here; a status of ERROR_EXPANDING hides the spinner, and the
				// other statuses change nothing. valueOf throws on an unknown status name.
				final String statusStr = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					switch (PlaylistStatus.valueOf(statusStr))
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						default:
							break;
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
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound, a playlist exists, and the service's playlist is
		// the same one.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev295341.app366048.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Runs in the background over the playlist to bring cache entries in line with reality;
	 * onPostExecute redraws the list when any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Object>
	{
		Radio65572 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean rowsChanged = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.shouldAutoDownload();

				if (activity.audioService != null)
				{
					boolean onPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is used so no row
					// counts as current.
					AudioItem currentAudioItem = onPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null)
						{
							continue;
						}

						String filePath = playlistItem.uri;
						boolean isCurrent = playlistItem.isSameAs(currentAudioItem);

						if (activity.cacheService.containsItem(filePath))
						{
							CacheItem item = activity.cacheService.getItem(filePath);

							// A finished entry is marked unfinished when caching is off or its
							// file is gone.
							if (item.finished)
							{
								if (!keepCache || !activity.isCachedFilePresent(filePath))
								{
									activity.cacheService.setFinished(filePath, false);
									rowsChanged = true;
								}
							}

							CacheItem.CacheState state = item.state;

							// Queued entries are downloaded when auto-download is on, but only for
							// cacheable, non-live items.
							if (autoCache && state == CacheItem.CacheState.QUEUED)
							{
								if (playlistItem.isCacheable() && !playlistItem.type.isLive())
								{
									activity.cacheService.downloadAudio(playlistItem.uri, false, false);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// If this isn't the currently playing song, change
								// status to stopped.
								if (!onPlaylist || !isCurrent)
								{
									activity.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
									rowsChanged = true;
								}
							}
						}

						// The current item's entry is set to STREAMING or PLAYING while playing,
						// and to PAUSED while paused.
						if (onPlaylist && isCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
								}
								rowsChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
								rowsChanged = true;
							}
						}
					}
				}
				else
				{
					// With no service bound only the finished flags are checked, since no item can
					// be current.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null)
						{
							continue;
						}

						String filePath = playlistItem.uri;

						if (activity.cacheService.containsItem(filePath))
						{
							CacheItem item = activity.cacheService.getItem(filePath);

							if (item.finished)
							{
								if (!keepCache || !activity.isCachedFilePresent(filePath))
								{
									activity.cacheService.setFinished(filePath, false);
									rowsChanged = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(rowsChanged);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The redraw is skipped after cancellation, and also when nothing changed.
			boolean rowsChanged = (Boolean)result;

			if (!isCancelled() && rowsChanged)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}

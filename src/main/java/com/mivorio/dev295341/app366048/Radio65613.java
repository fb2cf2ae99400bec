/*
 * Shows a fixed radio playlist in a RecyclerView and drives a bound AudioService through explicit
 * intents for play, pause, stop, previous and next. The playlist is either built straight from
 * string-array resources or, when Playlist.isExpandable says so, loaded or expanded by
 * Radio65613_PlaylistManager and handed back through PlaylistManagerReceiver. onStart binds the
 * audio service and registers three broadcast receivers, and onStop undoes both, so
 * AudioServiceReceiver only updates the UI between those two calls. When the activity's playlist
 * and the service's playlist are the same list (isSameAs), the service's state drives the
 * play/pause buttons, the elapsed-time text and a blinking time while paused. Context-menu actions
 * open a track-info dialog filled by background tasks, build share text, or set a ringtone,
 * notification or alarm sound after write-settings and storage-permission checks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev295341.app366048.MivorioActivity.ThemeChecker;
import com.mivorio.dev295341.app366048.AudioService.PlaybackState;
import com.mivorio.dev295341.app366048.CacheItem.CacheState;
import com.mivorio.dev295341.app366048.Playlist.PlaylistAdvanceType;
import com.mivorio.dev295341.app366048.Playlist.PlaylistExpander;
import com.mivorio.dev295341.app366048.Playlist.PlaylistRepeatMode;
import com.mivorio.dev295341.app366048.Playlist.PlaylistShuffleMode;
import com.mivorio.dev295341.app366048.Playlist.PlaylistSource;
import com.mivorio.dev295341.app366048.PlaylistAdapter.ItemContextMenuListener;
import com.mivorio.dev295341.app366048.PlaylistAdapter.TrackClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons whose ids onClick checks, as the row-tap
 * listener, and as the adapter's context-menu builder, so the PlaylistAdapter is constructed with
 * this activity in three roles.
 */
public class Radio65613 extends MivorioActivity implements View.OnClickListener, TrackClickListener, ItemContextMenuListener {
	private static boolean initialized = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether this activity's theme matches
	 * "material".
	 */
	private static ThemeChecker themeChecker = new ThemeChecker();
	
	/**
	 * -1 means not resolved yet; onCreate fills it from ActivityUtils, and it names the app in the
	 * fallback "listening to" share text.
	 */
	int appLabelResId = -1;

	/**
	 * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track a permission
	 * flow is for, because the grant arrives later through onActivityResult or
	 * onRequestPermissionsResult; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * Set by onToolbarSwatchReady and used as the background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Last text written by setTrackTitle, kept even when the view is missing; it is saved in
	 * instance state and compared with the no_track string to decide whether a stop should blank
	 * the title.
	 */
	private String statusText;	
	
	/**
	 * Created in onCreate without a null check on the lookup; later code uses it without checking
	 * again.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Set when audioConnection connects and nulled in onDestroy; code that touches it checks for
	 * null first, since the connection is asynchronous.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true on connection; serviceStarting is true from the bindService call
	 * until onStop unbinds, and keeps onStart from binding a second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	
	private boolean cacheBound;
	/**
	 * Set only while cacheConnection is connected; the cache actions below fall back to starting
	 * AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Cancelled and dropped in onStop so a running sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Whether the playlist resources need PlaylistManager; it is saved across recreation and also
	 * gates the playlist save in onStop and AdHelper.resume in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh create; consumed by whichever of onServiceConnected or
	 * refreshPlaylistView first has both a playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the refresh spinner was asked for before refreshItem existed, so
	 * onCreateOptionsMenu starts it once the menu is built.
	 */
	private boolean refreshProgressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	
	/**
	 * Looked up lazily; onStop nulls trackTitleView and seekBar so they are found again, and
	 * playTrack nulls trackTitleView to make updatePlaybackUi rewrite the title.
	 */
	private TextView trackTitleView, timeCurrentView; 
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Only the Stopped branch of AudioServiceReceiver looks this up; every other use tolerates
	 * null and falls back to updating the time text alone.
	 */
	private SeekBar seekBar;

	/**
	 * The list shown by the adapter; it can be replaced by the service's own instance when both
	 * are the same list, or by the list PlaylistManager loaded or expanded.
	 */
	private Playlist playlist;
	
	/**
	 * Uri whose info page last failed; differsFromLastBad compares against it and it is saved
	 * under "LastBad7Html".
	 */
	volatile String lastBadHtml; 

	/**
	 * Non-null means registered; onStop unregisters each one and nulls it so onStart registers a
	 * fresh one.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private TrackInfoHelper cacheMap;

	/**
	 * pendingItem is the track whose info dialog (id 3) is loading and pendingTask the task
	 * fetching it; both clear in showTrackInfo, on dialog cancel, or in onDestroy, and pendingItem
	 * is saved as a parcelable so a recreated activity knows a lookup was running.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	
	/**
	 * One Toast reused by showToast, so quick repeated mode taps replace the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Found in onCreateOptionsMenu only when needRefresh; null before the menu exists or after the
	 * item is removed, in which case startRefreshProgress defers.
	 */
	private MenuItem refreshItem;

	/**
	 * textColor tints the control icons and texts; applyThemeColor overwrites both fields.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	
	/**
	 * Each flag gates both the context-menu entry and its handler in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * shareAllowed gates the share entry in row context menus; shareMenuEnabled decides whether
	 * the toolbar share item is kept.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Set true when a configuration-change instance is retained and back to false in onPause.
	 */
	private boolean retainedInstance;

	/**
	 * Flipped on every blink tick so successive ticks alternate between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so posts run on the main thread; showTrackInfo
	 * uses it because it can be reached from task callbacks.
	 */
	private final Handler mainHandler = new Handler();

	private int lastRotation = -1;
	
	/**
	 * Binding is started in onStart and by playTrack; both use this connection, so adoption of the
	 * playlist and deferred auto-play happen here once the binder arrives.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; audioService may still be null after
			// this, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			isProgressVisible();
			updatePlaybackUi();
			
			// On reconnecting while the service is paused on this list, blinking is restarted so
			// the paused state stays visible.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkHandler != null)
					blinkHandler.start();
			}
			
			// Three cases: the service has no list, so ours is handed over; the service holds the
			// same list, so its instance is adopted to keep its current index and state and the
			// adapter is pointed at it; otherwise the service keeps its own list.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// As wherever this class hands the service a playlist, playerType is set to 3,
					// the same value sent as the PLAYER_TYPE extra.
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheUiEnabled());
				} else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheUiEnabled());
					isCacheUiEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
					if (adapter != null)
						adapter.setPlaylist(currentPlaylist);
				}

				isCacheUiEnabled();
				
				// Auto-play is deferred until the service connects, because playTrack needs
				// audioService. It starts track 0 only if the service is stopped, or is paused on
				// a different list.
				if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService is nulled in onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once connected the service is asked to load its state from the named cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			cacheService.requestLoad("Radio65613_cache.dat");
			isCacheUiEnabled();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops the cached track info with the connection it came from.
			cacheMap = null;
			isCacheUiEnabled();
		}
	};
	
	/**
	 * Each run shows or hides the elapsed-time text according to blinkVisible and then flips it;
	 * start is called on pause, and stop is always followed by forcing the text visible again.
	 */
	private BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {

		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position and writes it to the seek bar and time text; it reposts itself
	 * after 1000 ms only while the service is playing, so it stops on its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// The service may have gone away between posts; no repost then, so the loop ends.
			if (audioService == null)
				return;

			if (seekBar != null) {
				int currentPos = audioService.getPosition();
				// A position of -1 means the service has none, so the text shows "0:00".
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					setTimeText(TimeFormatter.format(currentPos));
				}
				else {
					seekBar.setProgress(currentPos);
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				// Without a seek bar only the time text is updated, on the same one-second
				// cadence.
				isProgressVisible();
				int currentPos = audioService.getPosition();
				if (currentPos != -1)
					setTimeText(TimeFormatter.format(currentPos));
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}

		}
	};
	
	private static String getAnalyticsEvent() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Fixed feature answers for this screen: no seek bar, progress visible, now-playing text
	 * enabled, cache UI disabled, repeat OFF by default.
	 */
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isProgressVisible() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCacheUiEnabled() {
		return false;
	}

	private static PlaylistRepeatMode getDefaultRepeatMode() {
		return PlaylistRepeatMode.OFF;
	}


	// Activity methods
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen opened by requestWriteSettings. If the grant is
		// still missing the pending request is dropped; otherwise it continues with the
		// storage-permission step.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
				setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();

		// Play hands the service our playlist, then sends the play action with the playlist's
		// current index, or 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				// The intent uses the service's own action string and class, so startService
				// reaches the running service that this activity is bound to.
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);
				startService(i);
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio65613");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.prev) {
             
			// When the service holds this list it moves to the previous track itself; otherwise
			// only the local current index moves and the rows are redrawn to show it.
			if (this.isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(i);
			} else {
                
				if (this.playlist != null) {
					this.playlist.previous();

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
             
			// Same split as prev: the service advances when it holds this list, otherwise the
			// local list advances as a manual step.
			if (this.isPlayingCurrentPlaylist()) {
				Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(i);
			} else {
                
				if (this.playlist != null) {
					this.playlist.advance(PlaylistAdvanceType.MANUAL);

					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode, and shows a
			// toast naming the new state.
			if (getPlaylistMode() == PlaylistShuffleMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The switch starts from the playlist's current mode, so each tap moves on to the next
			// one with its toast.
			PlaylistRepeatMode mode = playlist != null ? playlist.repeatMode : PlaylistRepeatMode.OFF;

			switch (mode) {
			case OFF:
				mode = PlaylistRepeatMode.ONE_TRACK;
				setRepeatMode(mode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				mode = PlaylistRepeatMode.ALL_TRACKS;
				setRepeatMode(mode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				mode = PlaylistRepeatMode.OFF;
				setRepeatMode(mode, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		// Playing and logging happen even if the row no longer maps to an item; playTrack itself
		// does nothing further without an adapter item and a service.
		playTrack(position);

		getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio65613");
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id of each entry names the action and the item id carries the row index, which
		// onContextItemSelected reads back.
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		
		AudioItem item = playlist.getItem(index);
		
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 opens track info and is offered only when the row has an item.
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio, because startSetRingtoneService refuses
		// ringtones on devices without one.
		if (ringtoneAllowed && hasPhoneFeature())
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);

		if (notificationAllowed)
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

		if (alarmAllowed)
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 is not a row index, so the superclass handles it.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		// Groups 1 to 4 and 6 are the entries added in onCreateItemContextMenu; 11 to 19 cover
		// cache download, cancel, play, pause, stop, position reset and delete. Any case that
		// breaks still reaches the final return true, so every listed group consumes the
		// selection.
		switch (groupId) {
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLive();
					pendingItem = audioItem;
					// Showing dialog 3 triggers onPrepareDialog, which starts the lookup for
					// pendingItem.
					showDialog(3);
				}
			}
			break;

		case 1:
			if (ringtoneAllowed) {
				// With write-settings already granted the flow continues to the storage check;
				// otherwise the system settings screen is requested and the flow resumes in
				// onActivityResult.
				if (canWriteSettings())
					setRingtoneWithPermission(1, itemId);
				else
					requestWriteSettings(1, itemId);
				return true;
			}
			break;

		case 2:
			if (notificationAllowed) {
				if (canWriteSettings())
					setRingtoneWithPermission(2, itemId);
				else
					requestWriteSettings(2, itemId);
				return true;
			}
			break;

		case 3:
			if (alarmAllowed) {
				if (canWriteSettings())
					setRingtoneWithPermission(3, itemId);
				else
					requestWriteSettings(3, itemId);
				return true;
			}
			break;

		case 4:
			if (shareAllowed) {
				Intent sendIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// The share text is built from the row's title, album, artist, year and
						// uri; an empty result falls back to naming the app.
						String shareText = buildNowPlayingText(audioItem);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelResId));

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
					return true;
				}
			}
			break;

		// Downloads the row's file with autoplay on, through the bound cache service or, if
		// unbound, by starting AudioCacheService with a DOWNLOAD intent; live streams and
		// non-cacheable items are skipped.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.downloadAudio(audioItem.uri, false, true);
					} else {
						Intent i = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
						i.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", true);
						startService(i);
					}

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio65613");
					return true;
				}
			}
			break;

		// Same as group 11 but with autoplay off.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.downloadAudio(audioItem.uri, false, false);
						return true;
					}

					Intent i = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
					i.putExtra("com.mivorio.dev295341.app366048.extra.AUTOPLAY", false);
					startService(i);
					return true;
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; without it the selection falls through to
			// return true with nothing done.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;

		case 14:
		case 15:
			playTrack(itemId);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio65613");
			return true;

		case 16:
			// Pause applies only when the service holds this list and the row is its current item,
			// so a tap on another row does not pause the playing track.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
				return true;
			}
			break;

		case 17:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
				return true;
			}
			break;

		case 18:
			if (audioService != null && playlist != null) {
				// Tracks whether any saved position was reset, so the rows are redrawn only then.
				boolean positionReset = false;

				// For the track now playing, playback is reset in the service as well; for any
				// other row only the cache service's stored position goes back to 0.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayback();
					if (cacheService != null)
						cacheService.setPosition(playlist.getUri(itemId), 0);
					positionReset = true;
				} else if (cacheService != null) {
					cacheService.setPosition(playlist.getUri(itemId), 0);
					positionReset = true;
				}

				if (positionReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Deletes through the bound cache service, or with a DELETE intent when
					// unbound.
					if (cacheService != null) {
						cacheService.deleteAudio(audioItem.uri);
						return true;
					}

					Intent i = new Intent("com.mivorio.dev295341.app366048.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev295341.app366048.extra.FROM_URI", audioItem.uri);
					startService(i);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio65613_activity_title);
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
		// The parent screen is reachable only under a theme that matches "material".
		return themeChecker.matches(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(
			R.string.Radio65613_activity_title
		);
		
		// The ViewStub is replaced by the radio_controls layout; NO_ID leaves the inflated root's
		// own id in place, and a failed inflate hides the stub.
		ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(R.layout.radio_controls);
			musicControlsView.setInflatedId(ViewStub.NO_ID);
			if (musicControlsView.inflate() == null)
				musicControlsView.setVisibility(View.GONE);
		}

		// Each button is looked up once and registered with this activity as its click listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance.
		if (appLabelResId == -1)
			appLabelResId = ActivityUtils.getAppLabelResId(this);

		// A saved pendingItem means an info lookup was running when state was saved; it makes the
		// playlist load below request a max age of 0.
		boolean trackInfoPending = false;
		// Restores the fields onSaveInstanceState wrote under the same keys, including the
		// track-info dialog contents and the refresh flags.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}


		// Auto-play is armed only on a first create, not after recreation, so rotating does not
		// restart playback.
		autoPlayPending = savedInstanceState == null;
		
		// If the manager is not already loading, an expandable list is requested from it with a
		// LOAD intent (answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED), and a plain list is
		// built here from the four parallel string arrays.
		if (!Radio65613_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio65613_track_types, R.array.Radio65613_track_files);
			
			if (playlistExpandable) {
				needRefresh = true;
				
				Intent i = new Intent("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.action.LOAD", null, this, Radio65613_PlaylistManager.class);
				i.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65613_playlist.json");
				
				// The max-age extra is a day, 86,400,000 ms, normally, and 0 when the activity is
				// coming back with a track-info dialog shown or being fetched.
				long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0;
				i.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				
				startService(i);
			}
			else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.playlistId = "Radio65613/radio_playlist_366048_295341_65613";
				PlaylistExpander loaded = expander
				.withResources(this, R.array.Radio65613_track_files, R.array.Radio65613_track_titles, R.array.Radio65613_track_descriptions, R.array.Radio65613_track_types);
				// A freshly built list always starts with repeat OFF and the current shuffle mode.
				loaded.source = PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = PlaylistRepeatMode.OFF;
				loaded.className = getClass().getName();
				playlist = loaded.build();

				refreshPlaylistView();
			}
		}
		else {
			// While the manager is already loading, the flags are recomputed only on a fresh
			// create, since restored state already holds them; the spinner is shown if the manager
			// is expanding.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio65613_track_types, R.array.Radio65613_track_files);

			if (Radio65613_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		
		// Volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Records the display rotation at creation.
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 asks applyThemeColor to take the toolbar theme's primary colour.
		applyThemeColor(-1);
	}

	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
 	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			// Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
			// lookup and removes the dialog so the next show builds a fresh one.
			case 3: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							
							removeDialog(3);
						}
					}
				});
			
				return dlg;
			}

			// Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog to fill; OK
			// and cancel both clear showingTrackInfo so the dialog is not restored after
			// recreation.
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return
					new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			}

		
		    default:
		        return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When enabled the share item is pinned to the toolbar with a share icon; otherwise it is
		// removed.
		if (this.shareMenuEnabled) {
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

		// The refresh item is kept only when a refresh applies, and a spinner requested before the
		// menu existed is started now.
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshProgressActive)
				this.startRefreshProgress();
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops any running track-info lookup so it does not report back to a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// false means the selection was not fully handled here, so the superclass gets a turn and
		// decides the return value.
		boolean changesMade = true;
		
		if (id == R.id.shuffle_mode_off) {
			PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			// Mode changes from the menu pass a null status, so no toast is shown, and still let
			// the superclass see the item.
			changesMade = false;
		} else if (id == R.id.shuffle_mode_on) {
			PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			changesMade = false;
		} else if (id == R.id.repeat_mode_off) {
			// Repeat items need a playlist; without one the selection is passed to the superclass.
			if (playlist != null) {
				PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				changesMade = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				PlaylistRepeatMode repeatMode = PlaylistRepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				changesMade = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				PlaylistRepeatMode repeatMode = PlaylistRepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				changesMade = false;
			}
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			// Refresh saves the scroll position, then rebuilds the list from resources through the
			// manager's expand action.
			savePlaylistState();
			
			loadPlaylistFromResources();
			
			getAnalyticsEvent();
			this.getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio65613");
			Analytics.trackEvent("Radio", "Refresh", null);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		} else if (id == R.id.share) {
			// Share text comes from the service's track title and uri when it has a track, else
			// from the local current item, else it names the app.
			String shareText = "";
			
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getTrackTitle();
				// A title equal to the no_track placeholder is not shared.
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, trackName);
				
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUri()) {
					if (shareText.length() > 0)
						shareText += " ";
					
					shareText += audioItem.uri; 
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelResId));

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
		} else {
			changesMade = false;
		}

		if (!changesMade) {
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Scroll position, playback state and current index are written each time the activity
		// leaves the foreground.
		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Case 3 picks a lookup for pendingItem: a live stream uses BadHtmlTask unless its uri is
		// lastBadHtml, an asset uses AssetTrackInfoTask on a file descriptor, and anything else
		// uses HttpInfoTask on the uri.
		switch(id) {
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLive()) {
						// A stream whose info page failed last time, or whose uri is null, skips
						// the fetch and shows the dialog with empty stream info.
						if (differsFromLastBad(item.uri)) {
							pendingItem = item;
							BadHtmlTask.ItemCallback streamListener = new BadHtmlTask.ItemCallback() {

								@Override
								public void onShoutcastInfo(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}
							};
							BadHtmlTask streamTask = new BadHtmlTask(streamListener);
							pendingTask = streamTask;
							streamTask.execute(new String[] { item.uri });
							break;
						}

						showTrackInfo(item, ShoutcastInfo.empty());
						break;
					}

					pendingItem = item;
					TrackInfoListener tagListener = new TrackInfoListener() {

						@Override
						public void onTrackInfo(TrackMetadata info) {
							// The metadata passed in is not read; the dialog is filled from the
							// item's title and description only.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					};

					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
						pendingTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
							// or empty folder gives the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (mainHandler != null)
								mainHandler.post(new Runnable() {

									@Override
									public void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
						}
						break;
					}

					HttpInfoTask remoteTask = new HttpInfoTask(tagListener);
					pendingTask = remoteTask;
					remoteTask.execute(new String[] { item.uri });
					break;
				}

				// With no pending item the progress dialog is removed on a later main-thread pass
				// and the failure is logged.
				if (mainHandler != null)
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}
					});
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				break;
			}
			
			case 2:
				// Fills the dialog only while it is meant to be showing and its view exists.
				if (!showingTrackInfo || trackInfoView == null)
					break;

				// An empty or missing title falls back to the track_has_no_title string.
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider and text only when its value is
				// non-empty; otherwise all three are set to GONE.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (scHeading != null)
						scHeading.setVisibility(View.VISIBLE);
					
					if (scLine != null)
						scLine.setVisibility(View.VISIBLE);
					
					if (scText != null) {
						scText.setText(trackInfoShoutcast);
						scText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (scHeading != null)
						scHeading.setVisibility(View.GONE);
					
					if (scLine != null)
						scLine.setVisibility(View.GONE);
					
					if (scText != null)
						scText.setVisibility(View.GONE);
				}
				
				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null)
						descHeading.setVisibility(View.VISIBLE);
					
					if (descLine != null)
						descLine.setVisibility(View.VISIBLE);
					
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						
						// The scroll restore is posted so it runs after the view has been laid out
						// with the new text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
							
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else {
					if (descHeading != null)
						descHeading.setVisibility(View.GONE);
					
					if (descLine != null)
						descLine.setVisibility(View.GONE);
					
					if (descText != null)
						descText.setVisibility(View.GONE);
				}

				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionsArray, int[] grantResultsArray) {
		// Codes 1, 2 and 3 are the ones setRingtoneWithPermission passes to requestPermissions; a
		// grant starts the service for pendingTrackIndex with the matching RingtoneManager type.
		switch (requestCode) {
			case 1:
				// An empty result array, as when the request is interrupted, counts as a denial.
				if (grantResultsArray.length > 0	&& grantResultsArray[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResultsArray.length > 0	&& grantResultsArray[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResultsArray.length > 0	&& grantResultsArray[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissionsArray, grantResultsArray);
				break;
		}

		// The pending request is cleared after every result, including ones passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are resumed on restart only for an expandable playlist.
		if (playlistExpandable)
			AdHelper.resume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A non-null pendingItem tells the next onCreate that an info lookup was in progress.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is read only while it is showing; otherwise the last stored
		// value is saved.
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

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player mode preference is re-read on every start.
		playerType = PodcastPreferences.getPlayerMode(this);
		
		// Binding with BIND_AUTO_CREATE creates the service if needed; serviceStarting stays true
		// until onStop, so a second onStart does not bind again.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent i = new Intent("com.mivorio.dev295341.app366048.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 3);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Listens for the audio service's state, text, position, track and error broadcasts.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev295341.app366048.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		// Listens for the ringtone service's result broadcasts.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app366048.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		// Listens for the playlist manager's load, save, expand and error broadcasts; these
		// deliver the playlist for expandable lists.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Returns early until the service is bound and holds this list.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The current playlist is written to its file on stop unless the manager is already
		// saving.
		if (playlistExpandable && !Radio65613_PlaylistManager.isSaving(this))
			savePlaylistFile();
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds only if a bind was started, and resets both flags so the next onStart binds
		// again.
		if (serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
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

		// Views are forgotten so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		
		// Also clears refreshProgressActive, so a pending spinner is not started later.
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int textColor) {
		// -1 means no swatch colour; the controls bar keeps its background and only the text
		// colour logic runs.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 * Private methods
	 */

	private void applyThemeColor(int color) {
		
		
		// -1 means no swatch colour was supplied, so the toolbar theme's primary colour is used
		// when the theme defines one. Otherwise the previous text colour is kept.
		if (color == -1) {
			int theme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemeStyle(this, theme));
				// Example: a toolbar theme with a primary colour makes that colour the new text
				// colour; with no theme a -1 argument leaves textColor unchanged.
				textColor = color;
			}
		}
		else {
			textColor = color;
		}

		// The accent defaults to the text colour and is replaced by the theme's accent when a
		// toolbar theme exists.
		accentColor = textColor;
		
		int theme = ThemeAttributes.resolveAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeStyle(this, theme), textColor);
		}

		
		// SRC_IN keeps each icon's shape and alpha but paints it in the text colour.
		ImageView playImg = (ImageView)findViewById(R.id.play);
		if (playImg != null)
			playImg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseImg = (ImageView)findViewById(R.id.pause);
		if (pauseImg != null)
			pauseImg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(textColor);
		
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(textColor);

		ImageView stopImg = (ImageView)findViewById(R.id.stop);
		if (stopImg != null)
			stopImg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

	}
	
	private String buildNowPlayingText(AudioItem audioItem) {
		// Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)", then a
		// space and the uri when the item has one; with only a year it gives "Song (1999)".
		String name = "";
		
		if (audioItem != null) {
			String label = audioItem.title;
			
			if (label != null && label.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {
					label += " (";
					
					if (hasAlbum) {
						label += album;

						if (hasArtist)
							label += ", " + artist;
						
						if (hasYear)
							label += ", " + year;
					}
					else if (hasArtist) {
						label += artist;

						if (hasYear)
							label += ", " + year;
					}
					else {
						label += year;
					}
					
					label += ")";
				}
				
				if (audioItem.hasUri()) {
	
					if (label.length() > 0)
						label += " ";
	
					label += audioItem.uri; 
				}
				
				name = label;
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				name = audioItem.uri;
			}
		}
		
		// The name is always wrapped in the listening_to string.
		return getString(R.string.listening_to, name);
	}

	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		// Stored first because both permission paths below finish asynchronously and read these
		// fields back.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Without storage permission, a rationale dialog is shown when the system asks for one,
		// else permission is requested directly; either way the result arrives in
		// onRequestPermissionsResult with the sound type as request code.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio65613.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
							break;
						default:
							// Any button but OK drops the pending request.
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
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}

		// With permission already held the service is started at once and the pending request
		// cleared.
		switch (requestCode) {
		case 1:
			startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettings(int requestCode, int trackIndex) {
		// Opens the system screen that grants this package write-settings access, with request
		// code 50 so onActivityResult can resume the flow.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev295341.app366048"));
					startActivityForResult(intent, 50);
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

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles OK and Cancel, telling them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		// The checks run in order, and each failure shows a toast and stops: storage not mounted,
		// no playlist, invalid row, live stream, ringtone on a device without phone.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds are still allowed on devices without a phone radio.
		if (!hasPhoneFeature() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The service receives the item, the playlist's folder for locating asset files, and the
		// RingtoneManager type.
		Intent i = new Intent(this, SetRingtoneService.class);
		i.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_ITEM", item);
		i.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		i.putExtra("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(i);
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types used by this class have names; any other value
		// throws.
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

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Pending state clears at once, while dialog work is posted to the main thread because
		// this runs from task callbacks.
		pendingTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends on whether the item's uri differs from the last
					// failed info page.
					Analytics.trackEvent("Radio", "Show Track Info", differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;

		// ShoutcastInfo.empty() is compared by identity. Only real stream info adds the song line and
		// the listener and bitrate summary.
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: item title "Station" and song title "Song" give "Station", a blank line,
			// then "Song"; an empty song title leaves the item title alone.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;

			shoutcastText = new StringBuilder()
				.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared, so the dialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// true unless the url is the one whose info page last failed
	private boolean differsFromLastBad(String url) {
		// A null url counts as not differing.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String uri) {
		// True only when the cache service is bound, the uri is non-empty and a file exists at the
		// path the service maps it to.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	private void setPlaylistMode(PlaylistShuffleMode mode, String status) {
		// The mode is set on our list and on the service's list, which may be the same object,
		// then stored under PLAYLIST_MODE so later lists start with it.
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev295341.app366048.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously before returning.
				editor.commit();
			}
		}

		// A null or empty status shows no toast.
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	private void setRepeatMode(PlaylistRepeatMode mode, String status) {
		// The service applies the mode through its own setter; the local list and the REPEAT_MODE
		// preference are updated as well.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;
		
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev295341.app366048.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}
	
	private boolean isPlayingCurrentPlaylist() {
		// True when the service holds the same list as this activity, whether or not it is
		// playing.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Before Android 6.0 the permission is granted at install, so the check passes.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}
	
	private boolean hasPhoneFeature() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);   
        // A missing TelephonyManager is treated as having a phone.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); 
	}

	private void loadPlaylistFromResources() {
		// A base list with this activity's id, modes and class is placed in the manager's static
		// slot, then the EXPAND intent names the four resource arrays, the file and saving
		// afterwards; the result returns as PLAYLIST_EXPANDED.
		Intent i = new Intent("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio65613_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.playlistId = "Radio65613/radio_playlist_366048_295341_65613";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = PlaylistRepeatMode.OFF;
		expander.className = getClass().getName();

		Radio65613_PlaylistManager.setCurrentPlaylist(expander.build());

		i.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILES_RES_ID", R.array.Radio65613_track_files);
		i.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio65613_track_titles);
		i.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio65613_track_descriptions);
		i.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio65613_track_types);
		i.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65613_playlist.json");
		i.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		
		startRefreshProgress();
	}
	
	private void playTrack(int index) {
		// The local index moves even when no service is bound.
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is read through the adapter, so without an adapter or a service nothing more
		// happens.
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", index);
			startService(i);

			// Nulling the title view makes updatePlaybackUi write the new track title.
			trackTitleView = null;
			
			// If not yet bound, the same play intent is used to bind, and onServiceConnected then
			// updates the UI.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);			
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		
		// The adapter is created once; later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio65613);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// The scroll position saved by savePlaylistState is restored from the activity's
		// preferences, defaulting to row 0.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}

		// Same auto-play rule as onServiceConnected: start track 0 if the service is stopped, or
		// paused on another list, then disarm.
		if (autoPlayPending && playlist != null && audioService != null) {
			boolean playListEquals = playlist.isSameAs(audioService.getPlaylist());  
			if (audioService.isStopped() || (audioService.isPaused() && !playListEquals)) {
				playTrack(0);
			}
			
			autoPlayPending = false;
		}
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list nothing is handed over.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// When the service's list is not equal to ours but is the same list, the service's
			// position is carried into the new list.
			Playlist.ensureLoaded();
			if (!servicePlaylist.isEqualTo(playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				// The service's index is kept if it still points at its current item; otherwise
				// the current item is searched in the new list by item, then by uri. Example:
				// index 2 now holds another track and the playing one sits at 4, so indexOf
				// returns 4.
				int position = servicePlaylist.getCurrentIndex();
				if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						position = newPlaylist.indexOf(currentItem);
						if (position == -1)
							position = newPlaylist.indexOfUri(currentItem.uri);
					} else {
						position = -1;
					}
				}

				// An index the new list cannot hold, such as -1, leaves its current index
				// unchanged.
				if (newPlaylist.isValidIndex(position))
					newPlaylist.setCurrentIndex(position);
			}

			// The new list takes the service's playback state so the UI shows it correctly.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}
	
	private void savePlaylistFile() {
		Intent i = new Intent("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.action.SAVE", null, this, Radio65613_PlaylistManager.class);
		
		i.putExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.FILENAME", "Radio65613_playlist.json");

		// The playlist travels to the manager through its static slot, set before the SAVE intent
		// is sent.
		Radio65613_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(i);
	}
	
	private void savePlaylistState() {
		if (this.layoutManager == null)
			return;

		// Stores the first fully visible row; NO_POSITION, as for an empty list, is stored as 0.
		int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION)
			firstVisible = 0;

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	
	/**
	 * The mode comes from our playlist, else from the service, else SEQUENTIAL.
	 */
	private PlaylistShuffleMode getPlaylistMode() {
		PlaylistShuffleMode mode = null;
		
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = PlaylistShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current); 
		// Silently does nothing if the view is not in the layout.
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTrackTitle(String text) {
		// statusText is updated even if the view is missing, so saved state still holds the text.
		statusText = text;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	
	private void showToast(String status) {
		// Empty status strings show nothing.
		if (status != null && status.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(status);
				toast.show();
			}
		}
	}
	
	private void stopRefreshProgress() {
		// Clearing the action view brings back the plain refresh icon.
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);

		refreshProgressActive = false;
	}
	
	// shows the refresh progress now, or once the menu item exists
	private void startRefreshProgress() {
		boolean startWhenReady;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}

		// refreshProgressActive therefore means "start when the item exists" and is saved as
		// StartProgressWhenActionReady.
		refreshProgressActive = startWhenReady;
	}
	
	private void updatePlaybackUi() {
		// Returns early unless the bound service holds this list, so another screen's playback is
		// never shown here.
		if (audioService == null || !isPlayingCurrentPlaylist())
			return;
		
		if (audioService.hasTrack()) {
			// The title is written only when the view has been forgotten, as after playTrack or a
			// restart.
			if (trackTitleView == null)
				setTrackTitle(audioService.getTrackTitle());

			int currentPos = audioService.getPosition();
			if (currentPos != -1)
				setTimeText(TimeFormatter.format(currentPos));
			else
				setTimeText("0:00");
			
			// The progress loop is started only while playing; progressUpdater reposts itself from
			// there.
			if (audioService.isPlaying()) {
				if (timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause only while the service is playing this
		// list.
		boolean playingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playingThisPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingThisPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/*
	 * Inner classes
	 */
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheUiEnabled();
		}
		
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts are ignored while the service holds a different list.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.STATE");
				intent.getIntExtra("com.mivorio.dev295341.app366048.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws for any other
				// string or null.
				PlaybackState state = PlaybackState.valueOf(stateName);
				
				switch (state) {
				// Paused shows the play button and starts blinking the elapsed time.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkHandler != null)
						blinkHandler.start();
					
					break;
				// Playing refreshes the UI, which restarts the progress loop, then stops blinking
				// and forces the time visible in case a blink left it hidden.
				case Playing:
					isSeekBarEnabled();
					isProgressVisible();
					updatePlaybackUi();
					
					updatePlayPauseButtons(true);

					if (blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					break;
				// Preparing shows the new title and the pause button and resets the time to
				// "0:00".
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getTrackTitle());
					
					updatePlayPauseButtons(true);

					if (blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					
					break;
				// Stopped resets progress and shows play; the title is blanked unless it already
				// shows the no_track placeholder.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					
					updatePlayPauseButtons(false);

					if (blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					
					break;
				default:
					break;
				}
				
				// Rows are redrawn after every state change so the current-track marker follows
				// it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev295341.app366048.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts update the seek bar when present and always the time text; a
				// missing extra reads as 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					isProgressVisible();
					int seekPosition = intent.getIntExtra("com.mivorio.dev295341.app366048.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev295341.app366048.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String trackText = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; while stopped, real text is blanked
				// unless the title already shows the placeholder.
				if (trackText == null || trackText.length() == 0) {
					trackText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					trackText = "";
				}
				
				setTrackTitle(trackText);
			}
			else if ("com.mivorio.dev295341.app366048.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev295341.app366048.broadcast.ERROR".equals(action)) {
				// Service errors take the title's place, and a null message leaves the title as it
				// is.
				String exceptionText = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE");
				if (exceptionText != null)
					setTrackTitle(exceptionText);
			}
		}
	}
	
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads all its state through this
		 * reference.
		 */
		Radio65613 radio;
		
		@Override
		protected Object doInBackground(Object[] params) {
			// Walks the playlist and brings the cache service's entries in line with reality;
			// returns whether any entry changed so onPostExecute can redraw.
			boolean changesMade = false;
			
			if (radio.playlist != null && radio.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.shouldAutoDownload();
				if (radio.audioService != null) {
					boolean sameList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service holds another list, AudioItem.empty() stands in as the
					// current item.
					AudioItem currentItem = sameList ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int numEntries = radio.playlist.size();
					// The loop checks isCancelled on each item, so onStop's cancel ends the walk
					// early.
					for (int posInList = 0; posInList < numEntries && !isCancelled(); ++posInList) {
						AudioItem item = radio.playlist.getItem(posInList);
						if (item != null) {
							String filePath = item.uri;
							
							boolean isCurrentItem = item.isSameAs(currentItem);
							
							if (radio.cacheService.containsItem(filePath)) {
								CacheItem cacheItem = radio.cacheService.getItem(filePath);
								
								// A finished entry is marked unfinished when caching is off or its
								// file is gone.
								if (cacheItem.finished && !(cacheEnabled && radio.isCachedFileAvailable(filePath))) {
									radio.cacheService.setFinished(filePath, false);
									changesMade = true;
								}
								
								CacheState status = cacheItem.state;
								// With auto-download on, queued cacheable non-live items are
								// resumed; otherwise an entry marked PLAYING or STREAMING that is
								// not the current item is set to STOPPED.
								if (resumeQueued && status == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										radio.cacheService.downloadAudio(item.uri, false, false);
									}
								} else {
									if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
										if (!sameList || !isCurrentItem) {
											radio.cacheService.setStatus(filePath, CacheState.STOPPED);
											changesMade = true;
										}
									}
								}
							}
							
							// The current item of the service's list is marked STREAMING, PLAYING
							// or PAUSED from the service's state.
							if (sameList && isCurrentItem) {
								if (radio.audioService.isPlaying()) {
									radio.cacheService.setStatus(filePath, radio.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
									changesMade = true;
								}
								else if (radio.audioService.isPaused()) {
									radio.cacheService.setStatus(filePath, CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				} else {
					// Without a service only the finished-file check is applied.
					int numEntries = radio.playlist.size();
					for (int posInList = 0; posInList < numEntries && !isCancelled(); ++posInList) {
						AudioItem item = radio.playlist.getItem(posInList);
						if (item != null) {
							String filePath = item.uri;
							if (radio.cacheService.containsItem(filePath)) {
								CacheItem cacheItem = radio.cacheService.getItem(filePath);
								if (cacheItem.finished && !(cacheEnabled && radio.isCachedFileAvailable(filePath))) {
									radio.cacheService.setFinished(filePath, false);
									changesMade = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.cacheService;
			}
			return (new Boolean(changesMade));
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changesMade = ((Boolean) result).booleanValue();
			// A cancelled task or one with no changes leaves the list as it is.
			if (!isCancelled() && changesMade) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service is bound and
				// holds no list or the same list as the old one.
				boolean listsEqual = Radio65613.this.audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The loaded playlist keeps the repeat and shuffle modes saved with it.
				
				Playlist loadedPlaylist = Radio65613_PlaylistManager.getCurrentPlaylist(); 
				
				if (loadedPlaylist != null) {
					Radio65613.this.playlist = loadedPlaylist;
					
					// The loaded list becomes ours, is synced into the service, shown, and written
					// back to its file.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					savePlaylistFile();
					
					// When the service was on the old list or had none, it is handed the new list
					// again after syncing.
					if (listsEqual) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					isSeekBarEnabled();
					isProgressVisible();
					updatePlaybackUi();	

					// As in onServiceConnected, a paused service on this list restarts the blink.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkHandler != null)
							blinkHandler.start();
					}

					isCacheUiEnabled();
				}
			}
			else if ("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the list from resources.
				loadPlaylistFromResources();
			}
			else if ("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded lists get the default repeat mode, OFF, and the current shuffle mode,
				// unlike loaded lists.
				boolean listsEqual = Radio65613.this.audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				PlaylistRepeatMode repeatMode = getDefaultRepeatMode();
				PlaylistShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist expandedPlaylist = Radio65613_PlaylistManager.getCurrentPlaylist(); 
				
				if (expandedPlaylist != null) {
					Radio65613.this.playlist = expandedPlaylist;
					Radio65613.this.playlist.repeatMode = repeatMode;
					Radio65613.this.playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					
					if (listsEqual) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCacheUiEnabled();
				}
				// The spinner stops even if the manager had no list to give.
				stopRefreshProgress();
			}
			else {
				if ("com.mivorio.dev295341.app366048.Radio65613.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusString = intent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must name a PlaylistStatus constant; only an expansion
						// error changes the UI, by stopping the spinner.
						PlaylistStatus status = PlaylistStatus.valueOf(statusString);

						switch (status) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
						}
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev295341.app366048.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
}

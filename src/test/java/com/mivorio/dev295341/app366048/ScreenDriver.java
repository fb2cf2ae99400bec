package com.mivorio.dev295341.app366048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * What the radio screens' tests share: the screen opened from its entry on the home screen, the real AudioService
 * bound to it, the services it starts run as Android would (AudioService's commands, the playlist manager's
 * onHandleIntent), a stream server on 127.0.0.1 with its status page, and the taps a user makes. The protected
 * methods are the steps, with their checks, that several screens' tests take alike; each screen's test calls them
 * with its own titles and strings.
 */
public abstract class ScreenDriver<A extends Activity>
{
	private final Class<A> type;
	private final int trackMillis;
	private final int prepareMillis;

	Application app;
	AudioService audio;
	ActivityController<A> controller;
	A screen;
	/** The home screen's entry that open() tapped. */
	Object entry;
	/** Runs an intent of the screen's playlist manager: its onHandleIntent, on the instance the test chooses. */
	Consumer<Intent> runManager;
	/** The screen's running track-info lookup, read from the screen's own field. */
	Supplier<TrackInfoTask<?, ?>> task;
	/** Actions of the service intents run so far. */
	final List<String> handled = new ArrayList<>();
	/** How far each idle() moves the main looper's clock on; 0 runs only what is due. */
	long idleMillis;
	/** Passes over the bind intent (audio.action.START), which Robolectric lists among the started services. */
	boolean skipBind;

	HttpServer server;
	/** A stream on the server; its status page is /7.html. */
	String stream;
	/** The status page and the code it is served with. */
	volatile String page = "";
	volatile int status = 200;
	/** Requests for the status page. */
	final AtomicInteger hits = new AtomicInteger();

	ScreenDriver(Class<A> type, int trackMillis, int prepareMillis)
	{
		this.type = type;
		this.trackMillis = trackMillis;
		this.prepareMillis = prepareMillis;
	}

	@Before
	public void startServices() throws Exception
	{
		// Every source is a track of trackMillis that takes prepareMillis to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, prepareMillis));
		app = RuntimeEnvironment.getApplication();
		// As Android would, binding AudioService hands the screen its ServiceBinder.
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/** Serves the status page, and for any .pls a station playlist naming the stream. */
	private void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		int code = 404;
		String body = "";
		if (path.equals("/7.html"))
		{
			hits.incrementAndGet();
			code = status;
			body = page;
		}
		else if (path.endsWith(".pls"))
		{
			code = 200;
			body = "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\n";
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** Taps the screen's entry on the home screen, opens what it starts and runs the services it asks for. */
	List<String> open()
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		int at = Arrays.asList(HomeActivity.SCREENS).indexOf(type);
		entry = list.getItemAtPosition(at);
		list.performItemClick(null, at, at);
		controller = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		return pump();
	}

	/** Recreates the screen, as on a rotation, and runs the services the new one starts. */
	void recreate()
	{
		screen = controller.recreate().get();
		pump();
	}

	/** Runs the main looper and hands every started service intent to its service until none is left; returns their actions. */
	List<String> pump()
	{
		List<String> actions = new ArrayList<>();
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (skipBind && intent.getAction().endsWith("audio.action.START"))
				continue;
			String service = intent.getComponent().getClassName();
			if (service.equals(AudioService.class.getName()))
				audio.onStartCommand(intent, 0, 1);
			else if (service.equals(type.getName() + "_PlaylistManager"))
				runManager.accept(intent);
			actions.add(intent.getAction());
			handled.add(intent.getAction());
			idle();
		}
		return actions;
	}

	void idle()
	{
		if (idleMillis > 0)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis));
		else
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last part ("LOAD") of each action that starts with prefix. */
	static List<String> names(List<String> actions, String prefix)
	{
		List<String> names = new ArrayList<>();
		for (String action : actions)
			if (action.startsWith(prefix))
				names.add(action.substring(action.lastIndexOf('.') + 1));
		return names;
	}

	/** The screen's list, measured and laid out on 480 x 1600 so that each row has its view. */
	RecyclerView list()
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}

	View row(int position)
	{
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	AudioItem item(int position)
	{
		return ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	/** Text of a view in a row, dialog or screen; null when the view is hidden. */
	static String text(Object in, int id)
	{
		View v = in instanceof Dialog ? ((Dialog) in).findViewById(id)
				: in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id);
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	/** Taps a view of the screen and runs the services the tap starts. */
	void click(int id)
	{
		screen.findViewById(id).performClick();
		pump();
	}

	/** Long-presses a row and picks the entry of its context menu titled titleRes. */
	void contextMenu(int position, int titleRes)
	{
		assertTrue(row(position).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
		{
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(screen.getString(titleRes)))
			{
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		fail("no context entry " + screen.getString(titleRes));
	}

	/** The toolbar's options menu. */
	Menu menu()
	{
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** Lets a track-info lookup (if task is one) end and its answer reach the screen; returns the latest dialog. */
	Dialog await(TrackInfoTask<?, ?> task) throws Exception
	{
		if (task != null)
			task.get(10, TimeUnit.SECONDS);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/** The latest dialog, which must be showing. */
	static Dialog shown()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Opens track info for a row; a lookup must be running, and is let end. Returns the latest dialog. */
	protected Dialog trackInfoOf(int row) throws Exception
	{
		contextMenu(row, R.string.audio_context_menu_track_info);
		assertNotNull(task.get());
		return await(task.get());
	}

	/**
	 * Opens the screen: its playlist comes through the manager's expand action and is saved to file; opened again,
	 * with the manager's playlist forgotten, it comes from that file without an expansion.
	 */
	protected void expandsThenLoadsSavedFile(String expand, String file, Runnable forget, String first, String secondText2, String station)
	{
		open();
		assertTrue(handled.contains(expand));
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals(first, text(row(0), android.R.id.text1));
		assertEquals(secondText2, text(row(1), android.R.id.text2));
		assertEquals(station, text(row(2), android.R.id.text1));
		assertTrue(screen.getFileStreamPath(file).exists());

		controller.pause().stop().destroy();
		pump();
		handled.clear();
		forget.run();
		open();
		assertFalse(handled.contains(expand));
		assertEquals(station, text(row(2), android.R.id.text1));
	}

	/** Taps row 1 (titled title), then pause, play and stop: the service, the title and the buttons follow. */
	protected void rowTapPlayPauseStop(String title)
	{
		row(1).performClick();
		pump();
		assertTrue(audio.isPlaying());
		assertEquals(title, audio.getTrackTitle());
		assertEquals(title, text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(title, audio.getTrackTitle());

		click(R.id.stop);
		assertTrue(audio.isStopped());
		assertEquals("", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	/**
	 * The screen's toasts for the taps of shuffleRepeat a test checks, by index (0 shuffle on, 1 shuffle off,
	 * 2 to 4 the three repeat modes); null for the others.
	 */
	protected String[] toasts(int... checked)
	{
		int[] all = {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off, R.string.repeating_current_song,
				R.string.repeating_all_songs, R.string.repeat_is_off};
		String[] toasts = new String[all.length];
		for (int i : checked)
			toasts[i] = screen.getString(all[i]);
		return toasts;
	}

	/** Next and prev move between the first two tracks; then shuffleRepeat(toasts). */
	protected void prevNextShuffleRepeat(String first, String second, String... toasts)
	{
		click(R.id.next);
		assertEquals(second, audio.getTrackTitle());
		click(R.id.prev);
		assertEquals(first, audio.getTrackTitle());
		shuffleRepeat(toasts);
	}

	/**
	 * Shuffle on and off, then repeat through its three modes: each tap sets the service's mode and toasts
	 * toasts[i] (shuffle on, shuffle off, then each repeat mode), checked where it is not null.
	 */
	protected void shuffleRepeat(String... toasts)
	{
		Object[] modes = {Playlist.PlaylistShuffleMode.SHUFFLE, Playlist.PlaylistShuffleMode.SEQUENTIAL,
				Playlist.PlaylistRepeatMode.ONE_TRACK, Playlist.PlaylistRepeatMode.ALL_TRACKS, Playlist.PlaylistRepeatMode.OFF};
		for (int i = 0; i < modes.length; i++)
		{
			click(i < 2 ? R.id.indicator_shuffle : R.id.indicator_repeat);
			assertEquals(modes[i], i < 2 ? audio.getShuffleMode() : audio.getPlaylist().repeatMode);
			if (toasts[i] != null)
				assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
	}

	/** Track info of the station row (2) playing the test's stream: the title and song, then the status page's figures. */
	protected void streamInfo(String title, String statusStart) throws Exception
	{
		audio.getPlaylist().getItem(2).uri = stream;
		Dialog info = trackInfoOf(2);
		assertTrue(info.isShowing());
		assertEquals(title, text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(statusStart));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
	}

	/** Track info of the station row (2) playing the test's stream, whose status page fails: its title alone. */
	protected void streamInfoWithoutStatusPage(String title) throws Exception
	{
		audio.getPlaylist().getItem(2).uri = stream;
		Dialog info = trackInfoOf(2);
		assertEquals(title, text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("The station's live stream", text(info, R.id.description_text));
	}

	/** Track info of the first row, an asset: its title and description, no status; the lookup is done. */
	protected void assetInfo(String title, String description) throws Exception
	{
		Dialog info = trackInfoOf(0);
		assertTrue(info.isShowing());
		assertEquals(title, text(info, R.id.title_text));
		assertEquals(description, text(info, R.id.description_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertNull(task.get());
	}

	/** Shares a row from its context menu: a send intent with text. */
	protected void shareRow(int position, String text)
	{
		contextMenu(position, R.string.audio_context_menu_share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Refresh in the toolbar's menu shows a spinner, runs the expand action again and takes the spinner away. */
	protected void refreshExpandsAgain(String expand)
	{
		handled.clear();
		MenuItem refresh = menu().findItem(R.id.refresh);
		menu().performIdentifierAction(R.id.refresh, 0);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		pump();
		assertTrue(handled.contains(expand));
		assertNull(MenuItemCompat.getActionView(refresh));
		assertEquals(3, list().getAdapter().getItemCount());
	}

	/** Track info of the first row (titled first), then a recreation: the new screen shows the dialog and the title again. */
	protected void trackInfoSurvivesRecreation(String first) throws Exception
	{
		A before = screen;
		trackInfoOf(0);
		recreate();
		assertNotSame(before, screen);
		Dialog info = shown();
		assertEquals(first, text(info, R.id.title_text));
		assertEquals(first, text(screen, R.id.track_title));
	}

	/** The toolbar's up arrow brings the home screen back to the top and finishes the screen. */
	protected void upArrowGoesHome()
	{
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				toolbar.getChildAt(i).performClick();
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	/** Up in the action bar starts the home screen and finishes the screen; returns whether the menu took the tap. */
	protected boolean up()
	{
		boolean taken = shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		return taken;
	}

	/** Opens the screen fresh with its bind connecting only after its list is set up, as a slow bind would. */
	void openWithLateBind()
	{
		// Robolectric connects a bind before the list arrives; here the connection is handed over by hand after it.
		ComponentName name = new ComponentName(app, AudioService.class);
		shadowOf(app).declareComponentUnbindable(name);
		open();
		shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(name, audio.onBind(null));
		pump();
	}

	/** Another screen's list plays; this screen, opened fresh with a late bind, leaves it playing. */
	protected void lateBindLeavesAnotherListPlaying()
	{
		Playlist other = new Playlist.PlaylistExpander("Other/list", null).expand(new String[] { "http://127.0.0.1/a.mp3" },
				new String[] { "Other" }, new String[] { "" }, new String[] { "file" }).build();
		audio.setPlaylist(other);
		audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.mivorio.dev295341.app366048.extra.TRACK_INDEX", 0), 0, 1);
		openWithLateBind();
		assertTrue(audio.isPlaying());
		assertSame(other, audio.getPlaylist());
		assertEquals("Other", audio.getTrackTitle());
	}

	/** This list plays its second track (titled second); the screen, opened fresh again with a late bind, leaves it playing. */
	protected void lateBindLeavesLaterTrackPlaying(String second)
	{
		open();
		row(1).performClick();
		pump();
		controller.pause().stop().destroy();
		pump();
		openWithLateBind();
		assertTrue(audio.isPlaying());
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertEquals(second, audio.getTrackTitle());
	}

	/**
	 * An empty playlist file: the LOAD action of the manager whose names start with manager answers PLAYLIST_NOT_LOADED
	 * with ERROR_LOADING, and loading (the manager's own check) is false after it.
	 */
	protected void emptyPlaylistFileIsLoadError(String manager, BooleanSupplier loading) throws IOException
	{
		String extra = "com.mivorio.dev295341.app366048.PlaylistManager.extra.", file = type.getSimpleName() + "_playlist.json";
		app.openFileOutput(file, 0).close();
		runManager.accept(new Intent(manager + "action.LOAD").putExtra(extra + "FILENAME", file));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(manager + "broadcast.PLAYLIST_NOT_LOADED", sent.get(sent.size() - 1).getAction());
		assertEquals("ERROR_LOADING", sent.get(sent.size() - 1).getStringExtra(extra + "STATUS"));
		assertFalse(loading.getAsBoolean());
	}

	/** The statuses of the ERROR broadcasts of the playlist manager whose names start with manager. */
	protected List<String> errors(String manager)
	{
		List<String> errors = new ArrayList<>();
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if ((manager + "broadcast.ERROR").equals(sent.getAction()))
				errors.add(sent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS"));
		return errors;
	}
}

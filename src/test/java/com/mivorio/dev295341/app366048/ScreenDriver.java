package com.mivorio.dev295341.app366048;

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
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the radio screens' tests share: the screen opened from its entry on the home screen, the real AudioService
 * bound to it, the services it starts run as Android would (AudioService's commands, the playlist manager's
 * onHandleIntent), a stream server on 127.0.0.1 with its status page, and the taps a user makes.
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
}

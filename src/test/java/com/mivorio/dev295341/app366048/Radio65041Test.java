package com.mivorio.dev295341.app366048;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio65041Test
{
    private static final String PM = "com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private ActivityController<Radio65041> screen;
    private Radio65041 r;
    private HttpServer server;
    private final AtomicInteger pageHits = new AtomicInteger();
    private int pageStatus = 200;

    @Before
    public void setUp() throws Exception
    {
        Radio65041_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(null));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageHits.incrementAndGet();
            byte[] body = "<html><body>3,1,10,100,7,128,Song &amp; Title</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(pageStatus, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /** Opens the screen from the home screen's entry and lets the manager and player answer. */
    private List<String> open()
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView entries = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int at = Arrays.asList(HomeActivity.SCREENS).indexOf(Radio65041.class);
        entries.performItemClick(null, at, at);
        screen = Robolectric.buildActivity(Radio65041.class, shadowOf(home).getNextStartedActivity()).setup();
        r = screen.get();
        return run();
    }

    /** Hands every started service intent to the manager or the player, with their broadcasts. */
    private List<String> run()
    {
        List<String> actions = new ArrayList<>();
        shadowOf(getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null)
        {
            actions.add(i.getAction());
            if (i.getComponent().getClassName().endsWith("PlaylistManager"))
                Robolectric.buildService(Radio65041_PlaylistManager.class, i).create().get().onHandleIntent(i);
            else
                player.onStartCommand(i, 0, 1);
            shadowOf(getMainLooper()).idle();
        }
        return actions;
    }

    private RecyclerView list()
    {
        RecyclerView rv = (RecyclerView) r.findViewById(R.id.recycler);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    private String text(View root, int id)
    {
        TextView view = (TextView) root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void click(int id)
    {
        r.findViewById(id).performClick();
        run();
    }

    /** Long-press menu of a row: picks the entry of the given group. */
    private void choose(int row, int group)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(r);
        list().getChildAt(row).createContextMenu(menu);
        for (int k = 0; k < menu.size(); k++)
        {
            if (menu.getItem(k).getGroupId() == group)
            {
                r.onContextItemSelected(menu.getItem(k));
                return;
            }
        }
        fail("no entry of group " + group);
    }

    private View infoDialog()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d.findViewById(R.id.scrollview);
    }

    private void openStreamInfo() throws Exception
    {
        ((PlaylistAdapter) list().getAdapter()).getItem(2).uri =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        choose(2, 6);
        if (r.trackInfoTask != null)
            r.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void playlistExpandsThroughManagerAndComesBackFromItsFile()
    {
        List<String> first = open();
        assertTrue(first.containsAll(Arrays.asList(PM + "action.LOAD", PM + "action.EXPAND")));
        RecyclerView rv = list();
        assertEquals(3, rv.getChildCount());
        assertEquals("Low tone", text(rv.getChildAt(0), android.R.id.text1));
        assertEquals("A short 660 Hz tone", text(rv.getChildAt(1), android.R.id.text2));
        assertEquals("Station 65041", text(rv.getChildAt(2), android.R.id.text1));
        // a fresh start plays the first track
        assertEquals("Low tone", player.getCurrentItem().title);
        assertTrue(app.getFileStreamPath("Radio65041_playlist.json").exists());

        screen.pause().stop().destroy();
        List<String> next = open();
        assertTrue(next.contains(PM + "action.LOAD"));
        assertFalse(next.contains(PM + "action.EXPAND"));
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void rowTapPlayPauseStopDriveThePlayer()
    {
        open();
        list().getChildAt(1).performClick();
        run();
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("High tone", text(r.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, r.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        assertEquals(View.VISIBLE, r.findViewById(R.id.play).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("High tone", player.getCurrentItem().title);

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        assertEquals("", text(r.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, r.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void prevNextShuffleAndRepeat()
    {
        open();
        click(R.id.next);
        assertEquals("High tone", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Low tone", player.getCurrentItem().title);

        Playlist list = player.getPlaylist();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, list.shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, list.shuffleMode);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, list.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, list.repeatMode);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.PlaylistRepeatMode.OFF, list.repeatMode);
    }

    @Test
    public void streamInfoComesFromTheStatusPage() throws Exception
    {
        open();
        openStreamInfo();
        View info = infoDialog();
        assertEquals("Station 65041\n\nSong & Title", text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Stream is online\nListeners: 3 (7 in total)"));
        assertTrue(stats, stats.endsWith("Bitrate: 128 kbps"));
        assertEquals("The station's live stream", text(info, R.id.description_text));
    }

    @Test
    public void failedStatusPageIsNotAskedAgain() throws Exception
    {
        pageStatus = 404;
        open();
        openStreamInfo();
        View info = infoDialog();
        assertEquals("Station 65041", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));

        ShadowDialog.getLatestDialog().dismiss();
        openStreamInfo();
        assertEquals("Station 65041", text(infoDialog(), R.id.title_text));
        assertEquals(1, pageHits.get());
    }

    /**
     * Robolectric keeps the dialogs of showDialog in ShadowActivity and does not save or restore them, so the
     * dialog that was up is shown again from the new screen, as Activity.restoreManagedDialogs does.
     */
    private void restoreShowing(android.os.Bundle state, int dialogId)
    {
        r = Robolectric.buildActivity(Radio65041.class, r.getIntent()).setup(state).get();
        r.showDialog(dialogId);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void loadingDialogRestoredWithoutItsTrackToastsTheError() throws Exception
    {
        pageStatus = 404;
        open();
        openStreamInfo();
        ShadowDialog.getLatestDialog().dismiss();
        // the remembered address answers at once; the state is saved before the dialogs swap
        choose(2, 6);
        android.os.Bundle state = new android.os.Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        restoreShowing(state, 3);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetInfoDialogAndTitleSurviveRecreation() throws Exception
    {
        open();
        choose(0, 6);
        assertTrue(r.trackInfoTask instanceof AssetTrackInfoTask);
        r.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        Dialog before = ShadowDialog.getLatestDialog();
        View info = infoDialog();
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("A short 440 Hz tone", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));

        android.os.Bundle state = new android.os.Bundle();
        screen.saveInstanceState(state).pause().stop().destroy();
        restoreShowing(state, 2);
        assertTrue(before != ShadowDialog.getLatestDialog());
        assertEquals("Low tone", text(infoDialog(), R.id.title_text));
        assertEquals("A short 440 Hz tone", text(infoDialog(), R.id.description_text));
        assertEquals("Low tone", text(r.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shareRow()
    {
        open();
        choose(2, 4);
        Intent send = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Station 65041 http://localhost:8000/radio65041.pls",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshFromOptionsMenuExpandsAgain()
    {
        open();
        MenuItem refresh = ((Toolbar) r.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(r).clickMenuItem(R.id.refresh));
        assertNotNull(refresh.getActionView());
        assertTrue(run().contains(PM + "action.EXPAND"));
        assertNull(refresh.getActionView());
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void upGoesBackToHome()
    {
        open();
        assertTrue(shadowOf(r).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(r).getNextStartedActivity().getComponent().getClassName());
        assertTrue(r.isFinishing());
    }

    @Test
    public void cancelledExpandReportsOneError()
    {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.playlistId = "Radio65041/radio_playlist_366048_295341_65041";
        Radio65041_PlaylistManager.setCurrentPlaylist(seed.build());
        Radio65041_PlaylistManager pm = Robolectric.buildService(Radio65041_PlaylistManager.class).create().get();
        pm.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        pm.onHandleIntent(new Intent(PM + "action.EXPAND"));
        int errors = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
        {
            if ((PM + "broadcast.ERROR").equals(sent.getAction()))
            {
                errors++;
                assertEquals("CANCELLED_EXPANDING",
                        sent.getStringExtra("com.mivorio.dev295341.app366048.PlaylistManager.extra.STATUS"));
            }
        }
        assertEquals(1, errors);
    }
}

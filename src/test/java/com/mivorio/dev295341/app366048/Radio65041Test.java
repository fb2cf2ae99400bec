/*
 * Drives the Radio65041 screen through ScreenDriver, with each playlist intent handled by a
 * freshly built Radio65041_PlaylistManager service. The tests check that the first launch loads
 * and expands the playlist into three rows and saves it, and that a later launch reads the file
 * back. They also cover row taps and transport buttons, the stream status dialog fed from a local
 * page, and a remembered failing address. Recreation is covered by rebuilding the screen from
 * saved state and showing the dialog that was up again. Refresh, sharing, up navigation and the
 * manager's cancel and empty-file reports close the set.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio65041Test extends ScreenDriver<Radio65041>
{
    /**
     * The prefix shared by this manager's action, broadcast and error names. Tests compare full
     * action strings built from it.
     */
    private static final String PM = "com.mivorio.dev295341.app366048.Radio65041.PlaylistManager.";

    public Radio65041Test()
    {
        super(Radio65041.class, 60000, 0);
    }

    @Before
    public void setUp()
    {
        // Resets the manager's static playlist, so each test begins with nothing loaded.
        Radio65041_PlaylistManager.setCurrentPlaylist(null);
        // Each intent gets its own service instance, created with that intent and run
        // synchronously on the test thread. Nothing in the service survives between intents.
        runManager = i -> Robolectric.buildService(Radio65041_PlaylistManager.class, i).create().get().onHandleIntent(i);
        page = "<html><body>3,1,10,100,7,128,Song &amp; Title</body></html>";
    }

    /**
     * Points the station row at the local status server, opens its track info and waits for the
     * lookup to finish. The dialog is then ready for shown().
     */
    private void openStreamInfo() throws Exception
    {
        item(2).uri = stream;
        contextMenu(2, R.string.audio_context_menu_track_info);
        await(screen.trackInfoTask);
    }

    @Test
    public void playlistExpandsThroughManagerAndComesBackFromItsFile()
    {
        // open returns the full action strings handled during the launch. The first launch must
        // include both LOAD and EXPAND.
        List<String> first = open();
        assertTrue(first.containsAll(Arrays.asList(PM + "action.LOAD", PM + "action.EXPAND")));
        RecyclerView rv = list();
        assertEquals(3, rv.getChildCount());
        assertEquals("Low tone", text(rv.getChildAt(0), android.R.id.text1));
        // Row text2 holds the description, here the second tone's.
        assertEquals("A short 660 Hz tone", text(rv.getChildAt(1), android.R.id.text2));
        assertEquals("Station 65041", text(rv.getChildAt(2), android.R.id.text1));
        // a fresh start plays the first track
        assertEquals("Low tone", audio.getCurrentItem().title);
        assertTrue(app.getFileStreamPath("Radio65041_playlist.json").exists());

        // After the screen is destroyed, the reopen finds the saved file, so LOAD runs and EXPAND
        // does not.
        controller.pause().stop().destroy();
        List<String> next = open();
        assertTrue(next.contains(PM + "action.LOAD"));
        assertFalse(next.contains(PM + "action.EXPAND"));
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void rowTapPlayPauseStopDriveThePlayer()
    {
        open();
        // Tapping row 1 starts that track once the service work is pumped, and the play button is
        // hidden while it plays.
        list().getChildAt(1).performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("High tone", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("High tone", audio.getCurrentItem().title);

        // Stop clears the title and shows the play button again.
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void prevNextShuffleAndRepeat()
    {
        open();
        prevNextShuffleRepeat("Low tone", "High tone", "Shuffle is on", null, null, "Repeating all songs", null);
    }

    @Test
    public void streamInfoComesFromTheStatusPage() throws Exception
    {
        open();
        openStreamInfo();
        Dialog info = shown();
        assertEquals("Station 65041\n\nSong & Title", text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        // The first and fifth page fields appear as "Listeners: 3 (7 in total)", and the sixth,
        // 128, as the bitrate.
        assertTrue(stats, stats.startsWith("Stream is online\nListeners: 3 (7 in total)"));
        assertTrue(stats, stats.endsWith("Bitrate: 128 kbps"));
        assertEquals("The station's live stream", text(info, R.id.description_text));
    }

    @Test
    public void failedStatusPageIsNotAskedAgain() throws Exception
    {
        // The 404 is set before open, so the first lookup fails. The title falls back to the
        // station name with no status text.
        status = 404;
        open();
        openStreamInfo();
        Dialog info = shown();
        assertEquals("Station 65041", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));

        ShadowDialog.getLatestDialog().dismiss();
        openStreamInfo();
        assertEquals("Station 65041", text(shown(), R.id.title_text));
        // The second lookup reuses the remembered failure, so the server was hit only once.
        assertEquals(1, hits.get());
    }

    /**
     * Robolectric keeps the dialogs of showDialog in ShadowActivity and does not save or restore them, so the
     * dialog that was up is shown again from the new screen, as Activity.restoreManagedDialogs does.
     */
    private void restoreShowing(android.os.Bundle state, int dialogId)
    {
        screen = Robolectric.buildActivity(Radio65041.class, screen.getIntent()).setup(state).get();
        screen.showDialog(dialogId);
        idle();
    }

    @Test
    public void loadingDialogRestoredWithoutItsTrackToastsTheError() throws Exception
    {
        status = 404;
        open();
        openStreamInfo();
        ShadowDialog.getLatestDialog().dismiss();
        // the remembered address answers at once; the state is saved before the dialogs swap
        contextMenu(2, R.string.audio_context_menu_track_info);
        android.os.Bundle state = new android.os.Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        restoreShowing(state, 3);
        // The restored dialog has no track to show, so the screen reports the error as a toast.
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetInfoDialogAndTitleSurviveRecreation() throws Exception
    {
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        // Asset rows use AssetTrackInfoTask; await returns the dialog it produced, kept for
        // comparison after recreation.
        assertTrue(screen.trackInfoTask instanceof AssetTrackInfoTask);
        Dialog before = await(screen.trackInfoTask);
        Dialog info = shown();
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals("A short 440 Hz tone", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));

        android.os.Bundle state = new android.os.Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        restoreShowing(state, 2);
        // The restored screen shows a new dialog object with the same content, and the now-playing
        // title is kept.
        assertTrue(before != ShadowDialog.getLatestDialog());
        assertEquals("Low tone", text(shown(), R.id.title_text));
        assertEquals("A short 440 Hz tone", text(shown(), R.id.description_text));
        assertEquals("Low tone", text(screen, R.id.track_title));
    }

    @Test
    public void shareRow()
    {
        open();
        // The share text ends with the station row's playlist address.
        shareRow(2, "Listening to Station 65041 http://localhost:8000/radio65041.pls");
    }

    @Test
    public void refreshFromOptionsMenuExpandsAgain()
    {
        open();
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertNotNull(refresh.getActionView());
        // pump returns the actions it handled. The refresh must have run EXPAND, and the action
        // view is gone once that is done.
        assertTrue(pump().contains(PM + "action.EXPAND"));
        assertNull(refresh.getActionView());
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void upGoesBackToHome()
    {
        open();
        assertTrue(up());
    }

    @Test
    public void cancelledExpandReportsOneError()
    {
        // The seed playlist is built without expanding, carrying only an id. CANCEL reaches the
        // service through onStartCommand before EXPAND is handled.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.playlistId = "Radio65041/radio_playlist_366048_295341_65041";
        Radio65041_PlaylistManager.setCurrentPlaylist(seed.build());
        Radio65041_PlaylistManager pm = Robolectric.buildService(Radio65041_PlaylistManager.class).create().get();
        pm.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        pm.onHandleIntent(new Intent(PM + "action.EXPAND"));
        // The cancelled expand must report exactly one error, CANCELLED_EXPANDING.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors(PM));
    }

    @Test
    public void emptyPlaylistFileIsNotLoadedWithLoadError() throws Exception
    {
        // Runs the shared empty-file check, with this manager's loading flag as the state to
        // watch.
        emptyPlaylistFileIsLoadError(PM, () -> Radio65041_PlaylistManager.isLoading(app));
    }
}

/*
 * Drives AudioCacheService under Robolectric against a local HTTP server and checks its results
 * through the broadcasts it sends. Robolectric only records the services it starts, so runNext
 * pops the next recorded start and runs that service by hand, while await idles the main looper as
 * worker threads finish. Tests cover download, already-cached, HTML answers, deletion even after
 * destroy, saving and reloading entries, a missing cache file and cancelling a running transfer.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** AudioCacheService and the services it starts, as the screens send it DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions and extras are this package prefix plus a suffix, e.g. P + "extra.FROM_URI".
     */
    private static final String P = "com.mivorio.dev295341.app366048.";
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base reads it back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The server varies only the Content-Type by path: ".html" paths get text/html with
            // the same body that audio paths get.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // The slow answer declares 1 << 20 = 1,048,576 bytes, exactly 1024 writes of 1024
            // bytes, which at 20 ms each takes about 20 s if never cut off.
            exchange.sendResponseHeaders(200, slow ? 1 << 20 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow answer trickles 1 KiB every 20 ms until the client hangs up
                for (int i = 0; i < (slow ? 1024 : 1); i++) {
                    out.write(slow ? new byte[1024] : AUDIO);
                    out.flush();
                    if (slow) Thread.sleep(20);
                }
            } catch (Exception hungUp) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops with no delay so each test gets a fresh server on a new port.
        server.stop(0);
    }

    private Intent intent(String action, Class<?> service) {
        // Explicit intent aimed at the given service class, carrying the prefixed action.
        return new Intent(P + action, null, app, service);
    }

    private ServiceController<AudioCacheService> startCache(String action, String extra, String value) {
        Intent intent = intent("AudioCache.action." + action, AudioCacheService.class).putExtra(P + "extra." + extra, value);
        // create, then one start command with startId 1; later commands on the same controller use
        // startId 2.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /** Starts the service AudioCacheService asked for, as Android would. */
    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        Intent next = shadowOf(app).getNextStartedService();
        // Fails if the service asked for a different worker; if it asked for none, next is null
        // and the call throws NullPointerException.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildService(type, next).create().startCommand(0, 1);
    }

    private List<Intent> sent(String action) {
        // Robolectric keeps every broadcast sent during the test, so counts only grow here.
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<Intent> found = new java.util.ArrayList<>();
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).getAction().equals(P + action)) found.add(all.get(i));
        return found;
    }

    /** Lets the worker threads and the main looper run until the broadcast has been sent count times. */
    private Intent await(String action, int count) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s, before the assertion below fails with the
        // action as its message.
        for (int i = 0; i < 1000 && sent(action).size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(action, sent(action).size() >= count);
        // count is 1-based: count 2 returns the second matching broadcast.
        return sent(action).get(count - 1);
    }

    private ServiceController<AudioCacheService> download(String uri) {
        ServiceController<AudioCacheService> cache = startCache("DOWNLOAD", "FROM_URI", uri);
        // DOWNLOAD must hand the transfer to FileDownloader, which is run here.
        runNext(FileDownloader.class);
        return cache;
    }

    @Test
    public void downloadEndsInCacheAndSecondDownloadIsAlreadyInCache() throws Exception {
        String uri = base + "/track.mp3";
        ServiceController<AudioCacheService> cache = download(uri);
        Intent done = await("AudioCache.broadcast.DOWNLOADED", 1);
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.get().isCached(uri));

        // Same service instance, second command for the cached address; the earlier start was
        // already popped, so the queue must now stay empty.
        cache.withIntent(intent("AudioCache.action.DOWNLOAD", AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
        assertEquals(file.getPath(), await("AudioCache.broadcast.ALREADY_IN_CACHE", 1).getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        String uri = base + "/login.html";
        ServiceController<AudioCacheService> cache = download(uri);
        await("AudioCache.broadcast.ERROR", 1);
        assertEquals(CacheItem.CacheState.ERROR, cache.get().getStatus(uri));
        // No file may be left at the path the entry was given.
        assertFalse(new File(cache.get().getFilePath(uri)).exists());
        assertTrue(sent("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "/track.mp3";
        ServiceController<AudioCacheService> cache = download(uri);
        File file = new File(await("AudioCache.broadcast.DOWNLOADED", 1).getStringExtra(P + "extra.TO_PATH"));

        cache.withIntent(intent("AudioCache.action.DELETE", AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED", 1).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(uri));
    }

    @Test
    public void deleteEndingAfterServiceIsDestroyedStillReportsIt() throws Exception {
        String uri = base + "/track.mp3";
        ServiceController<AudioCacheService> cache = download(uri);
        File file = new File(await("AudioCache.broadcast.DOWNLOADED", 1).getStringExtra(P + "extra.TO_PATH"));
        // The deletion is held back until the service is gone
        List<Runnable> held = new java.util.ArrayList<>();
        // Every AsyncTask from here on is queued in held instead of running, so the deletion
        // exists but has not started when destroy runs; held.get(0) is the first task queued.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        cache.withIntent(intent("AudioCache.action.DELETE", AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
        cache.destroy();
        held.get(0).run();
        assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED", 1).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void saveThenLoadBringsTheEntriesBack() throws Exception {
        ServiceController<AudioCacheService> first = startCache("SAVE_CACHE", "FILENAME", "test_cache.dat");
        AudioCacheService service = first.get();
        // Entries set through the bound API before the saver runs
        service.setFilePath("http://host/a.mp3", "/cache/a.mp3");
        service.setFinished("http://host/a.mp3", true);
        service.setPositionWithStatus("http://host/b.mp3", 1500, CacheItem.CacheState.PAUSED);
        runNext(AudioCacheSaver.class);
        assertEquals("test_cache.dat", await("AudioCache.broadcast.SAVED", 1).getStringExtra(P + "extra.FILENAME"));
        first.destroy();

        // A new service instance, so the entries can only come back from the saved file.
        ServiceController<AudioCacheService> second = startCache("LOAD_CACHE", "FILENAME", "test_cache.dat");
        runNext(AudioCacheLoader.class);
        await("AudioCache.broadcast.LOADED", 1);
        AudioCacheService loaded = second.get();
        // a.mp3 counts as cached after setFinished(true) with its path; b.mp3 keeps position 1500
        // and PAUSED.
        assertTrue(loaded.isCached("http://host/a.mp3"));
        assertEquals("/cache/a.mp3", loaded.getFilePath("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getStatus("http://host/b.mp3"));
        assertEquals(1500, loaded.getItem("http://host/b.mp3").position);
    }

    @Test
    public void loadOfMissingFileGivesEmptyCache() throws Exception {
        ServiceController<AudioCacheService> cache = startCache("LOAD_CACHE", "FILENAME", "none.dat");
        runNext(AudioCacheLoader.class);
        await("AudioCache.broadcast.LOADED", 1);
        assertFalse(cache.get().containsItem("http://host/a.mp3"));
        // The new map reports status changes again
        cache.get().setStatus("http://host/a.mp3", CacheItem.CacheState.QUEUED);
        assertEquals("QUEUED", await("AudioCache.broadcast.STATUS_CHANGE", 1).getStringExtra(P + "extra.STATUS"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        // FileDownloader is started directly, not through AudioCacheService, with its target in
        // the app cache dir.
        File target = new File(app.getCacheDir(), "slow.mp3");
        Intent start = new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", target.getPath());
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, start).create().startCommand(0, 1);
        // The first PROGRESS shows bytes are flowing; the slow answer still has about 20 s to go,
        // longer than await ever waits.
        await("FileDownloader.broadcast.PROGRESS", 1);

        downloader.withIntent(intent("FileDownloader.action.CANCEL", FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
        // The second CANCELLED comes from the worker once the transfer has stopped
        await("FileDownloader.broadcast.CANCELLED", 2);
        assertTrue(sent("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertFalse(target.exists());
        // Neither the target nor its ".part" file may remain after a cancel.
        assertFalse(new File(target.getPath() + ".part").exists());
        downloader.destroy();
    }
}

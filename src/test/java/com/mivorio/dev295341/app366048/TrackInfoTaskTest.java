/*
 * Tests BadHtmlTask's parsing of a comma-separated status page, and its error callbacks, against a
 * local HTTP server started for each test. It also checks that AssetTrackInfoTask reports null for
 * a file with no readable tags and closes the descriptor it was given. Callbacks are collected in
 * order after the background work has finished and the main looper has been idled.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    private HttpServer server;
    private String stream;
    /**
     * The handler reads status and page at request time, so each test sets them before calling
     * lookup.
     */
    private int status;
    private String page;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port; the stream URL is built afterwards from the
        // port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, so the tests depend on the task fetching that page from the
        // stream URL's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    /** Runs a BadHtmlTask on the stream URL and returns the callbacks it made, in order. */
    private List<Object> lookup() throws Exception
    {
        final List<Object> calls = new ArrayList<>();
        BadHtmlTask task = new BadHtmlTask(new BadHtmlTask.ItemCallback()
        {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info)
            {
                calls.add(info);
            }

            @Override
            public void onError(String url, int error)
            {
                calls.add(url + " " + error);
            }
        });
        // get() blocks until the background work finishes. Idling then runs the callback posted to
        // the main looper.
        task.execute(stream).get();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void statusPageIsParsed() throws Exception
    {
        status = 200;
        // The body holds six numbers and then a title that itself contains a comma and an HTML
        // entity. The test expects the numbers as current, online, peak, max, unique and bitrate,
        // and the rest, decoded, as the title.
        page = "<html><head><title>x</title></head><body>12,1,40,100,30,128,Band - Song, Live &amp; Loud</body></html>";
        List<Object> calls = lookup();
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(30, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, Live & Loud", info.getSongTitle());
    }

    @Test
    public void failuresReportStreamUrlWithCode() throws Exception
    {
        status = 404;
        page = "not here";
        List<Object> calls = lookup();
        // Each failure makes two calls: onError with the stream URL and a code, then
        // onShoutcastInfo with null. The code is -3 for the 404 and -1 for a page without the
        // numbers.
        assertEquals(stream + " -3", calls.get(0));
        assertNull(calls.get(1));

        status = 200;
        page = "<html><body>Server is not a SHOUTcast server</body></html>";
        calls = lookup();
        assertEquals(stream + " -1", calls.get(0));
        assertNull(calls.get(1));
    }

    @Test
    public void tagReaderGivesNullWhenNothingCanBeRead() throws Exception
    {
        File file = File.createTempFile("notes", ".txt");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write("no audio here".getBytes("UTF-8"));
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The descriptor spans the whole file from offset 0.
        AssetFileDescriptor fd = new AssetFileDescriptor(pfd, 0, file.length());
        final List<TrackMetadata> calls = new ArrayList<>();
        new AssetTrackInfoTask(metadata -> calls.add(metadata)).execute(fd).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        assertNull(calls.get(0));
        // The task must close the descriptor even when no tags could be read.
        assertFalse(pfd.getFileDescriptor().valid());
    }
}

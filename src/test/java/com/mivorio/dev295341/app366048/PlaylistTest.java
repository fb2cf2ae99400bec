/*
 * Unit tests for Playlist and its nested helpers, run under Robolectric so an Android Context is
 * available. The expander tests feed parallel arrays of addresses, titles, descriptions and types,
 * and check how playlist entries fetched from a local JDK HttpServer are resolved. The loader
 * tests write a playlist to app storage, read it back, and check how an unreadable or absent file
 * is reported. The advance test steps a two-track list through its repeat and shuffle modes.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Registers a handler that answers the path with status 200 and the body's UTF-8 bytes. The
	 * length sent is the byte count, not the character count. Closing the response stream ends the
	 * exchange.
	 */
	private static void serve(HttpServer server, String path, String body)
	{
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
	}

	@Test
	public void expanderResolvesPlaylistEntries() throws Exception
	{
		// Port 0 lets the system pick a free port, so tests never clash on a fixed one. A backlog
		// of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Reads the port that was actually bound; every served URL in the test is built from this
		// base.
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		serve(server, "/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://live.example/stream\nTitle1=Live\n");
		serve(server, "/radio.m3u", "#EXTM3U\n#EXTINF:-1,Live\nlive/stream?type=mp3\n");
		server.start();
		try
		{
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio65041/radio_list", null);
			expander.creator = "Station";
			// A new expander reports pending before expand has been called.
			assertTrue(expander.isPending());
			Playlist p = expander.expand(
					new String[] { base + "/radio.pls", base + "/radio.m3u", base + "/gone.pls", "intro.mp3" },
					new String[] { "One", "Two", "Three", "Intro" },
					new String[] { "first" },
					new String[] { "playlist", "", "playlist", "" }).build();
			// Once expand has returned, the expander is neither running nor pending.
			assertFalse(expander.isRunning() || expander.isPending());
			assertEquals("radio_list", p.name);
			assertEquals("Radio65041", p.folder);
			assertEquals("Station", p.creator);
			assertEquals(4, p.size());
			assertEquals("http://live.example/stream", p.getUri(0));
			assertEquals("first", p.getItem(0).description);
			assertEquals(base + "/live/stream?type=mp3", p.getUri(1));
			// A playlist that cannot be fetched stays as a stream of its own address.
			assertEquals(base + "/gone.pls", p.getUri(2));
			assertTrue(p.getItem(2).type.isLive());
			assertTrue(p.getItem(3).isAsset());
			assertEquals("", p.getItem(3).description);
			// A freshly built playlist has no current track, shown by index -1.
			assertEquals(-1, p.getCurrentIndex());
		}
		finally
		{
			// Stops the server with no grace period, so the test does not wait on open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void cancelledExpanderStopsBetweenEntries()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x/y", null);
		// Cancelling before expand means no entry is processed. The null title, description and
		// type arrays are never read here.
		expander.cancel();
		assertEquals(0, expander.expand(new String[] { "a.mp3" }, null, null, null).build().size());
		assertTrue(expander.isCancelled());
	}

	/**
	 * Builds a playlist of one asset and one file track with an empty description array; several
	 * tests below rely on its current index starting at -1.
	 */
	private static Playlist twoTracks()
	{
		return new Playlist.PlaylistExpander("Radio/list", null)
				.expand(new String[] { "a.mp3", "http://h/b.mp3" }, new String[] { "A", "B" }, new String[0], new String[] { "asset", "file" })
				.build();
	}

	@Test
	public void loaderWritesAndReadsBack() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		Playlist p = twoTracks();
		p.setCurrentIndex(1);
		p.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
		p.getItem(1).artist = "Artist";
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(p).write(ctx, "list.json");
		assertFalse(ctx.getFileStreamPath("list.json.tmp").exists());

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(ctx, "list.json");
		assertFalse(loader.hasFailed());
		// The stored timestamp must be taken no earlier than the moment recorded just before the
		// write.
		assertTrue(loader.timestamp >= before);
		Playlist read = loader.readPlaylist(ctx);
		// Beyond isEqualTo, the lines below check that the current index, shuffle mode, artist and
		// file type each survive the round trip.
		assertTrue(read.isEqualTo(p));
		assertEquals(1, read.getCurrentIndex());
		assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, read.shuffleMode);
		assertEquals("Artist", read.getItem(1).artist);
		assertEquals(AudioItem.TrackType.FILE, read.getItem(1).type);
		assertEquals("Radio", read.folder);
	}

	@Test
	public void loaderReportsBadAndMissingFiles() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		try(FileOutputStream out = ctx.openFileOutput("bad.json", Context.MODE_PRIVATE))
		{
			// A JSON object holding only an id is not a usable playlist. open marks the loader as
			// failed instead of throwing, and readPlaylist then returns null.
			out.write("{\"id\":\"x\"}".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(ctx, "bad.json");
		assertTrue(loader.hasFailed());
		assertNull(loader.readPlaylist(ctx));
		try
		{
			// A file that does not exist makes open throw FileNotFoundException rather than
			// setting the failed flag.
			new Playlist.PlaylistLoader().open(ctx, "missing.json");
			fail();
		}
		catch(FileNotFoundException expected)
		{
		}
	}

	@Test
	public void advanceFollowsRepeatMode()
	{
		Playlist p = twoTracks();
		// From index -1, two automatic advances step to 0 and then to 1.
		assertTrue(p.advance(Playlist.PlaylistAdvanceType.AUTOMATIC));
		assertTrue(p.advance(Playlist.PlaylistAdvanceType.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		// At the end, repeat off: an automatic advance stops, a manual one wraps.
		assertFalse(p.advance(Playlist.PlaylistAdvanceType.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		// With ONE_TRACK, an automatic advance replays track 1 and returns true, but a manual one
		// still moves on, wrapping from 1 to 0.
		p.repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
		assertTrue(p.advance(Playlist.PlaylistAdvanceType.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.PlaylistAdvanceType.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		// previous from index 0 wraps backwards to the last track, index 1.
		p.previous();
		assertEquals(1, p.getCurrentIndex());
		// With two tracks and shuffle on, a manual advance from 1 can only land on the other
		// track, 0.
		p.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
		assertTrue(p.advance(Playlist.PlaylistAdvanceType.MANUAL));
		assertEquals(0, p.getCurrentIndex());
	}
}

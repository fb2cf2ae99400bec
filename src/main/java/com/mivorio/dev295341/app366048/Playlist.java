/*
 * Holds the tracks of one playlist with a cursor and decides which track comes next under its
 * shuffle and repeat modes. PlaylistExpander builds one from the app's resource string arrays,
 * replacing playlist entries with the first stream they name. PlaylistLoader saves and restores
 * one as JSON in private storage. The cursor is always -1 or an index into items: setCurrentIndex
 * rejects anything else, previous and advance move only within the list, and items are added only
 * before the cursor is set.
 */
package com.mivorio.dev295341.app366048;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of AudioItems with a cursor, shuffle and repeat modes and an identity.
 */
public class Playlist
{
	public enum PlaylistShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * ONE_TRACK repeats only on AUTOMATIC advances; ALL_TRACKS wraps from the last track to the
	 * first.
	 */
	public enum PlaylistRepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	public enum PlaylistAdvanceType
	{
		/** The user asked for the next or previous track. */
		MANUAL,
		/** A track finished playing. */
		AUTOMATIC
	}

	private static final String[] PLAYLIST_SUFFIXES = { ".pls", ".m3u", ".m3u8", ".xspf" };
	private static final Random random = new Random();

	public String id = "";
	public String name = "";
	public String folder = "";
	public String className;
	public PlaylistSource source;
	public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
	public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public String description;
	public String creator;
	public String image;
	public String info;
	public String category;
	public String type;
	public String options;
	public String version;
	public String album;
	public int flags;

	/**
	 * Filled only by PlaylistExpander.build and PlaylistLoader.readPlaylist, both while the cursor
	 * is still unset.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	Playlist()
	{
	}

	/** Sets the id, and the name and folder derived from it. */
	void setId(String id, String name)
	{
		// For id "radio/rock/hits" with a null name, name becomes "hits" and folder "radio/rock".
		// An id without a slash gives the whole id as name and an empty folder, and a null id is
		// stored as empty.
		this.id = id == null ? "" : id;
		int slash = this.id.lastIndexOf('/');
		this.name = name != null ? name : this.id.substring(slash + 1);
		this.folder = slash < 0 ? "" : this.id.substring(0, slash);
	}

	public int size()
	{
		return items.size();
	}

	/**
	 * Identity by id alone; isEqualTo also requires the same track URIs in the same order.
	 */
	public boolean isSameAs(Playlist other)
	{
		return other != null && id.equals(other.id);
	}

	public boolean isEqualTo(Object o)
	{
		if(o == this)
			return true;
		if(!(o instanceof Playlist))
			return false;
		Playlist other = (Playlist) o;
		if(!id.equals(other.id) || items.size() != other.items.size())
			return false;
		for(int i = 0; i < items.size(); i++)
		{
			if(!items.get(i).uri.equals(other.items.get(i).uri))
				return false;
		}
		return true;
	}

	/**
	 * Does nothing; calling it makes sure the class is initialised.
	 */
	public static void ensureLoaded()
	{
	}

	/**
	 * True when the track arrays name a playlist (.pls, .m3u, ...) that the playlist manager must expand.
	 */
	public static boolean isExpandable(Context ctx, int typesArrayRes, int filesArrayRes)
	{
		// When the types array is shorter than files, the missing codes are passed as null. A
		// single playlist entry is enough to return true.
		Resources res = ctx.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);
		for(int i = 0; i < files.length; i++)
		{
			String code = i < types.length ? types[i] : null;
			if(AudioItem.TrackType.fromCode(code, files[i]) == AudioItem.TrackType.PLAYLIST || hasPlaylistSuffix(files[i]))
				return true;
		}
		return false;
	}

	static boolean hasPlaylistSuffix(String uri)
	{
		if(uri == null)
			return false;
		// The query is cut off before matching, so an address ending in "live.M3U?sid=1" is tested
		// as ending in "live.m3u" and counts as a playlist.
		int query = uri.indexOf('?');
		String path = (query < 0 ? uri : uri.substring(0, query)).toLowerCase(Locale.US);
		for(String suffix : PLAYLIST_SUFFIXES)
		{
			if(path.endsWith(suffix))
				return true;
		}
		return false;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// Any other value is ignored and the cursor stays where it was, which keeps it at -1 or a
		// valid index.
		if(index == -1 || isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && index == currentIndex;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public String getUri(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int indexOf(AudioItem item)
	{
		for(int i = 0; i < items.size(); i++)
		{
			// Matches by AudioItem.isSameAs, while indexOfUri compares only the uri strings; both
			// return the first match, or -1 when there is none.
			if(items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for(int i = 0; i < items.size(); i++)
		{
			if(items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	public void previous()
	{
		if(items.isEmpty())
			return;
		// Wraps around: with three tracks, 0 goes to 2, and -1 (no current track) also goes to the
		// last track.
		currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
	}

	/**
	 * Moves the cursor on by the shuffle and repeat modes.
	 * @return true when the cursor points at a track to play
	 */
	public boolean advance(PlaylistAdvanceType type)
	{
		int size = items.size();
		if(size == 0)
			return false;
		// A finished track plays again under ONE_TRACK, but a manual skip ignores ONE_TRACK and
		// moves on.
		if(type == PlaylistAdvanceType.AUTOMATIC && repeatMode == PlaylistRepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		if(shuffleMode == PlaylistShuffleMode.SHUFFLE)
		{
			// A single track is chosen directly, because the loop below could never find an index
			// other than the current 0.
			if(size == 1)
			{
				currentIndex = 0;
				return true;
			}
			int next;
			// Draws until the pick differs from the current track, so no track plays twice in a
			// row; from -1 the first draw is kept. Shuffle never returns false, so repeat OFF does
			// not end a shuffled list.
			do
			{
				next = random.nextInt(size);
			}
			while(next == currentIndex);
			currentIndex = next;
			return true;
		}
		if(currentIndex + 1 < size)
		{
			currentIndex++;
			return true;
		}
		// At the end of the list, with three tracks and the cursor on 2, MANUAL or ALL_TRACKS
		// wraps to 0. An AUTOMATIC advance with repeat OFF returns false and leaves the cursor on
		// 2.
		if(type == PlaylistAdvanceType.MANUAL || repeatMode == PlaylistRepeatMode.ALL_TRACKS)
		{
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Builds a Playlist from the four track arrays, or expands their playlist entries over the network.
	 */
	public static class PlaylistExpander
	{
		/**
		 * expand moves state from PENDING to RUNNING and then to DONE, even when it ends by an
		 * exception. cancelled is volatile, so cancel() from another thread is seen between
		 * entries.
		 */
		private static final int PENDING = 0, RUNNING = 1, DONE = 2;

		public String playlistId;
		String name;
		public PlaylistSource source;
		public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
		public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
		public String className;
		public String description;
		public String creator;
		public String image;
		public String info;
		public String category;
		public String type;
		public String options;
		public String version;
		public String album;
		public int flags;

		private Context context;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile int state = PENDING;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context)
		{
			this.context = context.getApplicationContext();
		}

		public PlaylistExpander(String id, String name)
		{
			this.playlistId = id;
			this.name = name;
		}

		public PlaylistExpander withResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources res = ctx.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// The files array sets the track count; shorter title, description or type arrays give
			// "" for the missing places.
			for(int i = 0; i < files.length; i++)
				items.add(newItem(files, titles, descriptions, types, i));
			return this;
		}

		private static String at(String[] array, int i)
		{
			return array != null && i < array.length ? array[i] : "";
		}

		private static AudioItem newItem(String[] files, String[] titles, String[] descriptions, String[] types, int i)
		{
			return new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromCode(at(types, i), files[i]));
		}

		/**
		 * Adds the entries, fetching each playlist entry and keeping the first stream it names.
		 * Runs on the caller's thread and stops between entries once cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = RUNNING;
			try
			{
				// Cancellation is checked only before each entry, so later entries are left out,
				// but a fetch already in progress runs to completion.
				for(int i = 0; i < files.length && !cancelled; i++)
				{
					AudioItem item = newItem(files, titles, descriptions, types, i);
					if(item.type == AudioItem.TrackType.PLAYLIST || (item.hasUri() && hasPlaylistSuffix(item.uri)))
					{
						// This is network I/O on the calling thread, so on Android expand must not
						// be called from the main thread.
						String stream = fetchFirstStream(item.uri);
						if(stream != null)
							item.uri = stream;
						// The type becomes STREAM even when the fetch failed, and in that case the
						// playlist's own URI is kept.
						item.type = AudioItem.TrackType.STREAM;
					}
					items.add(item);
				}
			}
			finally
			{
				state = DONE;
			}
			return this;
		}

		/**
		 * @return the first stream URL of the .pls or .m3u at url, or null when it cannot be had
		 */
		private static String fetchFirstStream(String url)
		{
			String text;
			try
			{
				HttpURLConnection conn = HttpDownloader.openConnection(url, "audio/x-scpls, audio/x-mpegurl, */*", null, 30000, 60000);
				if(conn == null)
					return null;
				try
				{
					text = readText(conn.getInputStream());
				}
				finally
				{
					conn.disconnect();
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return null;
			}
			String m3uEntry = null;
			boolean pls = false;
			// Blank lines and #-lines, such as M3U comments and #EXTINF tags, are skipped. The
			// first line that is neither a [section] nor a Key=value pair becomes the M3U
			// candidate.
			for(String line : text.split("\r?\n"))
			{
				line = line.trim();
				if(line.isEmpty() || line.startsWith("#"))
					continue;
				if(line.equalsIgnoreCase("[playlist]"))
					pls = true;
				else if(line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 4)
				{
					// A PLS "File1=..." line returns its value at once. There must be a character
					// between "File" and '=', so "File=x" is not taken here and, matching
					// Key=value, is skipped.
					String value = line.substring(line.indexOf('=') + 1).trim();
					if(!value.isEmpty())
						return value;
				}
				else if(m3uEntry == null && !line.startsWith("[") && !line.matches("[A-Za-z]+[0-9]*=.*"))
					m3uEntry = line;
			}
			// A PLS file without a usable File entry gives null instead of falling back to a stray
			// line.
			if(pls || m3uEntry == null)
				return null;
			// An entry "stream.mp3" in a playlist at ".../list/a.m3u" becomes
			// ".../list/stream.mp3"; an absolute entry is kept as it is, and a malformed one gives
			// null.
			try
			{
				// M3U entries may be relative to the playlist's own address.
				return new URL(new URL(url), m3uEntry).toString();
			}
			catch(IOException e)
			{
				return null;
			}
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.setId(playlistId, name);
			playlist.className = className;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.creator = creator;
			playlist.image = image;
			playlist.info = info;
			playlist.category = category;
			playlist.type = type;
			playlist.options = options;
			playlist.version = version;
			playlist.album = album;
			playlist.flags = flags;
			// The list is copied, so later additions to the expander don't reach the playlist,
			// though the AudioItem objects are shared; the cursor stays -1.
			playlist.items.addAll(items);
			return playlist;
		}

		public boolean isPending()
		{
			return state == PENDING;
		}

		public boolean isRunning()
		{
			return state == RUNNING;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}
	}

	/**
	 * Reads the whole stream into memory, decodes it as UTF-8 and closes the stream even when
	 * reading fails.
	 */
	static String readText(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Reads and writes one playlist as a JSON file in the app's private storage.
	 */
	public static class PlaylistLoader
	{
		public enum StopMode
		{
			NONE, CANCEL
		}

		private static final int PENDING = 0, RUNNING = 1, DONE = 2;

		/**
		 * Can be set to CANCEL from another thread; open and readPlaylist check it, but write does
		 * not.
		 */
		public volatile StopMode stopMode = StopMode.NONE;
		public long timestamp;

		private final Playlist playlist;
		private JSONObject document;
		private boolean failed;
		private volatile int state = PENDING;

		public PlaylistLoader()
		{
			this(null);
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public void open(Context ctx, String fileName) throws IOException
		{
			// When cancelled before starting, it returns at once and the state stays PENDING.
			if(isCancelled())
				return;
			state = RUNNING;
			try
			{
				document = null;
				failed = false;
				// A missing file throws FileNotFoundException from openFileInput; the finally
				// block still marks the loader DONE.
				String text = readText(ctx.openFileInput(fileName));
				if(isCancelled())
					return;
				try
				{
					JSONObject json = new JSONObject(text);
					// A file without a "timestamp" key is treated as corrupt: failed is set and
					// document stays null.
					timestamp = json.getLong("timestamp");
					document = json;
				}
				catch(JSONException e)
				{
					failed = true;
				}
			}
			finally
			{
				state = DONE;
			}
		}

		public Playlist readPlaylist(Context ctx) throws IOException
		{
			// Needs a successful open first; otherwise, or once cancelled, it returns null.
			if(document == null || failed || isCancelled())
				return null;
			state = RUNNING;
			try
			{
				JSONObject json = document;
				Playlist p = new Playlist();
				p.setId(json.optString("id", ""), json.has("name") ? json.optString("name") : null);
				// A stored folder overrides the one that setId derived from the id.
				p.folder = json.optString("folder", p.folder);
				p.className = optString(json, "className");
				p.source = optEnum(PlaylistSource.class, json, "source", null);
				p.shuffleMode = optEnum(PlaylistShuffleMode.class, json, "shuffleMode", PlaylistShuffleMode.SEQUENTIAL);
				p.repeatMode = optEnum(PlaylistRepeatMode.class, json, "repeatMode", PlaylistRepeatMode.OFF);
				p.playbackState = optEnum(AudioService.PlaybackState.class, json, "playbackState", AudioService.PlaybackState.Stopped);
				p.description = optString(json, "description");
				p.creator = optString(json, "creator");
				p.image = optString(json, "image");
				p.info = optString(json, "info");
				p.category = optString(json, "category");
				p.type = optString(json, "type");
				p.options = optString(json, "options");
				p.version = optString(json, "version");
				p.album = optString(json, "album");
				p.flags = json.optInt("flags");
				JSONArray array = json.optJSONArray("items");
				for(int i = 0; array != null && i < array.length(); i++)
				{
					JSONObject o = array.optJSONObject(i);
					if(o == null)
						continue;
					// An unknown or missing type name gives a null type; array slots that are not
					// objects were skipped above.
					AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"), o.optString("description"),
							optEnum(AudioItem.TrackType.class, o, "type", null));
					item.artist = o.optString("artist");
					item.album = o.optString("album");
					item.year = o.optString("year");
					p.items.add(item);
				}
				// Set last so it is checked against the loaded items: a stored 5 with three items
				// leaves the cursor at -1.
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				return p;
			}
			finally
			{
				state = DONE;
			}
		}

		private static String optString(JSONObject json, String key)
		{
			// isNull is true for a missing key as well as for a JSON null, so both read back as
			// null.
			return json.isNull(key) ? null : json.optString(key);
		}

		private static <E extends Enum<E>> E optEnum(Class<E> type, JSONObject json, String key, E fallback)
		{
			String value = optString(json, key);
			if(value != null)
			{
				try
				{
					return Enum.valueOf(type, value);
				}
				catch(IllegalArgumentException e)
				{
					// Unknown name: keep the default.
				}
			}
			return fallback;
		}

		/**
		 * Writes the playlist to fileName + ".tmp" and renames it over fileName.
		 */
		public void write(Context ctx, String fileName) throws IOException
		{
			state = RUNNING;
			try
			{
				Playlist p = playlist;
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", p.id);
				json.put("name", p.name);
				json.put("folder", p.folder);
				json.put("className", p.className);
				// JSONObject.put with a null value removes the key, so null fields are left out of
				// the file and read back as null through optString.
				json.put("source", p.source == null ? null : p.source.name());
				json.put("shuffleMode", p.shuffleMode == null ? null : p.shuffleMode.name());
				json.put("repeatMode", p.repeatMode == null ? null : p.repeatMode.name());
				json.put("playbackState", p.playbackState == null ? null : p.playbackState.name());
				json.put("description", p.description);
				json.put("creator", p.creator);
				json.put("image", p.image);
				json.put("info", p.info);
				json.put("category", p.category);
				json.put("type", p.type);
				json.put("options", p.options);
				json.put("version", p.version);
				json.put("album", p.album);
				json.put("flags", p.flags);
				json.put("currentIndex", p.currentIndex);
				JSONArray array = new JSONArray();
				for(AudioItem item : p.items)
				{
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("year", item.year);
					o.put("type", item.type.name());
					array.put(o);
				}
				json.put("items", array);

				// Writing under a temporary name and then renaming leaves the previous file intact
				// if writing fails part way.
				String tmpName = fileName + ".tmp";
				FileOutputStream out = ctx.openFileOutput(tmpName, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				File target = ctx.getFileStreamPath(fileName);
				if(!ctx.getFileStreamPath(tmpName).renameTo(target))
					throw new IOException("Cannot rename " + tmpName + " to " + fileName);
			}
			catch(JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				state = DONE;
			}
		}

		public boolean isPending()
		{
			return state == PENDING;
		}

		public boolean isRunning()
		{
			return state == RUNNING;
		}

		public boolean isCancelled()
		{
			return stopMode == StopMode.CANCEL;
		}

		public boolean hasFailed()
		{
			// Reports only a JSON parse failure in open; I/O errors are thrown instead.
			return failed;
		}
	}
}

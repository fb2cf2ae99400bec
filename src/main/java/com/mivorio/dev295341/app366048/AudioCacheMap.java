/*
 * Keeps one CacheItem per audio address, reports status changes to a listener, and converts to and
 * from JSON and a Parcel. Setters go through obtainItem, which creates the entry on first write.
 * Getters never create entries and fall back to CacheItem.empty(), NONE or "" for unknown
 * addresses. toJson/fromJson and writeToParcel/CREATOR each handle cacheDirectory plus the same
 * five item fields, so a new field must be added to all four. The read-only instance behind EMPTY
 * ignores every setter and the listener.
 */
package com.mivorio.dev295341.app366048;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

/**
 * The audio cache map kept by AudioCacheService, written to a file by AudioCacheSaver and read
 * back by AudioCacheLoader. Methods are synchronized because the saver reads it on its worker thread.
 */
public class AudioCacheMap implements TrackInfoHelper, Parcelable {

    // Shared empty map; its setters do nothing
    public static final AudioCacheMap EMPTY = new AudioCacheMap(true);

    /**
     * Insertion order is kept, so JSON and Parcel output list items in the order they were first
     * written, and reading them back keeps that order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Only the private constructor can set this to true, and only EMPTY is built that way.
     */
    private final boolean readOnly;
    /**
     * Starts as AudioCache under the app's folder on external storage; fromJson and CREATOR
     * overwrite it with the stored value.
     */
    private String cacheDirectory;
    private StatusListener listener;

    public AudioCacheMap() {
        this(false);
    }

    private AudioCacheMap(boolean readOnly) {
        this.readOnly = readOnly;
        cacheDirectory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev295341.app366048/files/AudioCache").getPath();
    }

    @Override
    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Unknown addresses get CacheItem.empty() instead of null, and no entry is added.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Only entries marked finished count as cached; an entry whose download is still running
        // returns false.
        return item != null && item.finished;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // Returns "" for unknown addresses; getPartialPath relies on this to return "" as well.
        return item != null ? item.filePath : "";
    }

    @Override
    public synchronized String getCacheDirectory() {
        return cacheDirectory;
    }

    // The file a running download writes to
    @Override
    public synchronized String getPartialPath(String uri) {
        String filePath = getFilePath(uri);
        // For example, a stored path ending in abc.mp3 gives abc.mp3.part, and no stored path
        // gives "" rather than ".part".
        return filePath.length() > 0 ? filePath + ".part" : "";
    }

    @Override
    public synchronized String generateFilePath(String uri) {
        // The name is the 32-digit lowercase hex MD5 of the address, so one address always maps to
        // the same file. When MimeTypeMap finds an extension in the URL it is appended, e.g. an
        // address ending in song.mp3 gives cacheDirectory, "/", 32 hex digits and ".mp3". Nothing
        // is stored here.
        String path = cacheDirectory + "/" + md5Hex(uri);
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0)
            path += "." + extension;
        return path;
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        // The read-only map keeps no listener, so EMPTY never notifies anyone.
        if (!readOnly)
            this.listener = listener;
    }

    @Override
    public synchronized void setPosition(String uri, int position) {
        CacheItem item = obtainItem(uri);
        if (item != null)
            item.position = position;
    }

    @Override
    public synchronized void setPositionWithStatus(String uri, int position, CacheItem.CacheState status) {
        // The position is written before the status, so a listener notified by setStatus already
        // sees the new position.
        setPosition(uri, position);
        setStatus(uri, status);
    }

    @Override
    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = obtainItem(uri);
        if (item != null) {
            // The listener runs while this map's lock is held, and it is called on every call,
            // even when the status is unchanged.
            item.state = status;
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setFilePath(String uri, String filePath) {
        CacheItem item = obtainItem(uri);
        if (item != null)
            item.filePath = filePath;
    }

    @Override
    public synchronized void setFinished(String uri, boolean finished) {
        CacheItem item = obtainItem(uri);
        if (item != null)
            item.finished = finished;
    }

    // The entry for the address, created when missing; null for the read-only map
    private CacheItem obtainItem(String uri) {
        if (readOnly)
            return null;
        CacheItem item = items.get(uri);
        // Any setter creates the entry, so even setPosition on an unknown address adds an item
        // with default fields.
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private static String md5Hex(String text) {
        try {
            // Hashing the UTF-8 bytes keeps the name independent of the platform's default
            // charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this path is not expected; wrapping
            // it keeps callers free of a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes {"cacheDirectory": ..., "items": [{uri, filePath, position, finished, state}, ...]}.
     * The state is stored by enum name, so renaming a CacheState constant breaks reading files
     * written earlier.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("filePath", item.filePath);
            entry.put("position", item.position);
            entry.put("finished", item.finished);
            entry.put("state", item.state.name());
            array.put(entry);
        }
        JSONObject object = new JSONObject();
        object.put("cacheDirectory", cacheDirectory);
        object.put("items", array);
        return object;
    }

    /**
     * cacheDirectory, items and each uri are required, and a missing one throws JSONException. The
     * other fields default to "", 0, false and NONE. An unknown state name throws
     * IllegalArgumentException from valueOf, and a repeated uri replaces the earlier entry.
     */
    static AudioCacheMap fromJson(JSONObject object) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        map.cacheDirectory = object.getString("cacheDirectory");
        JSONArray array = object.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem(entry.getString("uri"));
            item.filePath = entry.optString("filePath", "");
            item.position = entry.optInt("position");
            item.finished = entry.optBoolean("finished");
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            map.items.put(item.uri, item);
        }
        return map;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The order written here must match the order createFromParcel reads exactly.
        out.writeString(cacheDirectory);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.uri);
            out.writeString(item.filePath);
            out.writeInt(item.position);
            out.writeInt(item.finished ? 1 : 0);
            out.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // readOnly is not parcelled, so the result is always a writable map without a
            // listener, even when EMPTY was written.
            AudioCacheMap map = new AudioCacheMap();
            map.cacheDirectory = in.readString();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem(in.readString());
                item.filePath = in.readString();
                item.position = in.readInt();
                item.finished = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                map.items.put(item.uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

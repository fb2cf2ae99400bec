/*
 * Loads a saved AudioCacheMap and reports the outcome by broadcast. onHandleIntent reads the whole
 * named file, parses it as UTF-8 JSON through AudioCacheMap.fromJson, then checks the destroyed
 * flag that onDestroy sets before it reports. Every exit goes through sendResult, which echoes the
 * file name so receivers can match a result to its request.
 */
package com.mivorio.dev295341.app366048;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AudioCacheMap from a file in app storage and broadcasts LOADED (with the map),
 * CANCELLED or ERROR. A missing file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    // Set by onDestroy; a load still running then ends as CANCELLED
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FILENAME");
        // An absent or empty name gives ERROR with no file access, and the echoed name may then be
        // null.
        if (fileName == null || fileName.length() == 0) {
            sendResult("com.mivorio.dev295341.app366048.AudioCacheLoader.broadcast.ERROR", fileName, null);
            return;
        }
        try {
            AudioCacheMap cache;
            // A file that was never written loads as a fresh empty map, so a first run reports
            // LOADED rather than ERROR.
            if (!getFileStreamPath(fileName).exists()) {
                cache = new AudioCacheMap();
            } else {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                InputStream in = openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Reads 8 KB at a time until read returns -1, keeping the whole file in memory
                    // before parsing.
                    while ((count = in.read(buffer)) != -1)
                        data.write(buffer, 0, count);
                } finally {
                    in.close();
                }
                cache = AudioCacheMap.fromJson(new JSONObject(data.toString("UTF-8")));
            }
            // The check comes after the read, so a load that finishes after onDestroy reports
            // CANCELLED and drops the map.
            if (destroyed) {
                sendResult("com.mivorio.dev295341.app366048.AudioCacheLoader.broadcast.CANCELLED", fileName, null);
                return;
            }
            sendResult("com.mivorio.dev295341.app366048.AudioCacheLoader.broadcast.LOADED", fileName, cache);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            sendResult("com.mivorio.dev295341.app366048.AudioCacheLoader.broadcast.ERROR", fileName, null);
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private void sendResult(String action, String fileName, AudioCacheMap cache) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev295341.app366048.extra.FILENAME", fileName);
        // Only LOADED carries the map, as a Parcelable extra; the other results carry just the
        // file name.
        if (cache != null)
            broadcast.putExtra("com.mivorio.dev295341.app366048.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}

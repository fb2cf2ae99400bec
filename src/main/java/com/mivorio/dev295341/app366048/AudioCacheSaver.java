/*
 * Persists an AudioCacheMap received as a Parcelable extra and reports the outcome by broadcast.
 * onHandleIntent serialises the map with toJson and writes it as UTF-8 to a ".tmp" file in private
 * app storage. It checks the destroyed flag from onDestroy and only then renames the file over the
 * target. Each outcome broadcasts the file name back through sendResult, and none carries the map.
 */
package com.mivorio.dev295341.app366048;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an AudioCacheMap to a file in app storage and broadcasts SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    // Set by onDestroy; a save still running then ends as CANCELLED
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev295341.app366048.extra.AUDIO_CACHE");
        String fileName = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.FILENAME");
        // A missing map or name gives ERROR before any file is touched.
        if (cache == null || fileName == null || fileName.length() == 0) {
            sendResult("com.mivorio.dev295341.app366048.AudioCacheSaver.broadcast.ERROR", fileName);
            return;
        }
        // Write a temporary file first, so a failed save leaves the previous file intact
        String tempName = fileName + ".tmp";
        try {
            byte[] data = cache.toJson().toString().getBytes("UTF-8");
            // MODE_PRIVATE truncates any temp file left over from an earlier attempt.
            OutputStream out = openFileOutput(tempName, MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // A cancel between the write and the rename deletes the temp file and leaves the
            // previous saved file as it was.
            if (destroyed) {
                deleteFile(tempName);
                sendResult("com.mivorio.dev295341.app366048.AudioCacheSaver.broadcast.CANCELLED", fileName);
                return;
            }
            // renameTo reports failure only by returning false, so it is turned into an
            // IOException to reach the same cleanup and ERROR path.
            if (!getFileStreamPath(tempName).renameTo(getFileStreamPath(fileName)))
                throw new IOException("Unable to rename " + tempName);
            sendResult("com.mivorio.dev295341.app366048.AudioCacheSaver.broadcast.SAVED", fileName);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // When the failure came before the temp file existed, for example in toJson,
            // deleteFile just returns false.
            deleteFile(tempName);
            sendResult("com.mivorio.dev295341.app366048.AudioCacheSaver.broadcast.ERROR", fileName);
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private void sendResult(String action, String fileName) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev295341.app366048.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}

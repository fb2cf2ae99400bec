package com.mivorio.dev295341.app366048;

import android.os.Environment;

/**
 * Whether the audio cache can be used, and whether queued downloads start by themselves.
 */
public final class CacheSettings {

    // Queued downloads start only on request
    private static volatile boolean autoDownload;

    private CacheSettings() {
    }

    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // A cached file on unwritable or unmounted storage is not usable
    public static boolean isCacheEnabled() {
        return isStorageWritable();
    }

    public static boolean shouldAutoDownload() {
        return autoDownload;
    }
}

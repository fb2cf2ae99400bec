/*
 * Per-address cache entries: readers for an entry, its status, its file and partial paths and the
 * cache directory, plus setters keyed by the same address string. StatusListener is the callback
 * registered through setListener for status changes.
 */
package com.mivorio.dev295341.app366048;

/**
 * The audio cache map: one CacheItem per remote address.
 */
public interface TrackInfoHelper {

    boolean containsItem(String uri);
    CacheItem getItem(String uri);
    boolean isCached(String uri);
    CacheItem.CacheState getStatus(String uri);
    String getFilePath(String uri);
    String getCacheDirectory();
    String getPartialPath(String uri);
    String generateFilePath(String uri);

    void setListener(StatusListener listener);
    void setPosition(String uri, int position);
    void setPositionWithStatus(String uri, int position, CacheItem.CacheState status);
    void setStatus(String uri, CacheItem.CacheState status);
    void setFilePath(String uri, String filePath);
    void setFinished(String uri, boolean finished);

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}

package com.mivorio.dev295341.app366048;

/**
 * One entry of the audio cache map: the remote address, the file it is cached in, and its state.
 */
public class CacheItem {

    public String uri;
    public String filePath = "";
    // Resume position in milliseconds
    public int position;
    // The download completed and filePath holds the cached copy
    public boolean finished;
    public CacheState state = CacheState.NONE;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }

    public static enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }
}

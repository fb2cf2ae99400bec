package com.mivorio.dev295341.app366048;

/**
 * Station statistics from a SHOUTcast server's /7.html status page, in the page's field order.
 */
final class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source feeds the server, else 0. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /** The song now playing; "" when the page has none. */
    String getSongTitle()
    {
        return songTitle;
    }

    /**
     * The one shared instance meaning "no station statistics"; the screens compare against it by
     * identity.
     */
    static ShoutcastInfo empty()
    {
        return EMPTY;
    }
}

package com.mivorio.dev295341.app366048;

/**
 * Receives the tags AssetTrackInfoTask or HttpInfoTask read, on the main thread. The metadata is
 * null when the file could not be read or has no tags.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackMetadata metadata);
}

/*
 * Shows the track-info dialog for one audio item with only its title and description. It closes
 * dialog 3, clears trackInfoTask and pendingItem, and blanks artist, album, year and shoutcast. It
 * then rebuilds dialog 2, scrolled to the top, and logs an analytics event.
 */
package com.mivorio.dev295341.app366048;

final class TrackInfoFallback implements Runnable
{
    final Radio65572 radio;
    final AudioItem audioItem;

    TrackInfoFallback(final Radio65572 radio, final AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingItem = null;
        radio.removeDialog(2);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

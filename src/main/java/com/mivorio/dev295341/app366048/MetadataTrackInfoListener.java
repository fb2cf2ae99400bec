/*
 * Fills the Radio65572 track-info fields for one audio item from media metadata, then reopens
 * dialog 2 to show them. It first closes dialog 3 and clears trackInfoTask and pendingItem, which
 * ends the pending lookup. Null metadata leaves artist, album and year empty, and title and
 * description always come from the item.
 */
package com.mivorio.dev295341.app366048;

final class MetadataTrackInfoListener implements TrackInfoListener
{
    final Radio65572 radio;
    final AudioItem audioItem;

    MetadataTrackInfoListener(final Radio65572 radio, final AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackMetadata)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = audioItem.title;
        if (trackMetadata != null)
        {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        }
        else
        {
            radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Dialog 2 is removed before it is shown, so Android builds it again from the fields set
        // above and does not reuse an earlier instance.
        radio.removeDialog(2);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

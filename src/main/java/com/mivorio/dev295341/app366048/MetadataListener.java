/*
 * TrackInfoListener that takes metadata for one audio item once it arrives. It closes dialog 3,
 * clears the pending task and fills the activity's track info fields. It then rebuilds dialog 2
 * scrolled to the top and logs the MediaMetadata analytics event.
 */
package com.mivorio.dev295341.app366048;

final class MetadataListener implements TrackInfoListener {
    final Radio65613 radio;
    final AudioItem audioItem;

    MetadataListener(Radio65613 activity, AudioItem item) {
        super();
        this.radio = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        radio.removeDialog(3);
        radio.pendingTask = null; radio.pendingItem = null;
        radio.trackInfoTitle = audioItem.title;
        // Null metadata still opens the dialog, with artist, album and year left blank.
        if (trackMetadata != null) {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.removeDialog(2);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

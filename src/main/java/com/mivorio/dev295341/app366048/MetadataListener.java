package com.mivorio.dev295341.app366048;

/**
 * Fills in the track info fields from loaded metadata, then switches from dialog 3 to dialog 2.
 */
final class MetadataListener implements TrackInfoListener {
    final Radio65613 this$0;
    final AudioItem val$a;

    MetadataListener(Radio65613 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata) {
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$a.title;
        // With null metadata, the artist, album and year are set to empty strings. The title and
        // description always come from the AudioItem.
        if (trackmetadata != null) {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is cleared so text from an earlier stream is not shown.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.removeDialog(2);
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

/*
 * Shows the track info dialog for an audio item when no metadata could be read. It clears the
 * pending task, fills the activity's fields with only the item's title and description, and logs
 * the AssetFileDescriptor error event.
 */
package com.mivorio.dev295341.app366048;

final class FileErrorFallback implements Runnable {
    final Radio65613 radio;
    final AudioItem audioItem;

    FileErrorFallback(Radio65613 activity, AudioItem item) {
        super();
        this.radio = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.pendingTask = null; radio.pendingItem = null;
        // Removing dialog 2 before showing it makes the activity rebuild it from the fields set
        // below.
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

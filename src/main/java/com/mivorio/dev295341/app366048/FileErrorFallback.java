package com.mivorio.dev295341.app366048;

/**
 * Used when the file cannot be opened for metadata. It still shows the track info dialog, built
 * only from the AudioItem's title and description.
 */
final class FileErrorFallback implements Runnable {
    final Radio65613 this$0;
    final AudioItem val$a;

    FileErrorFallback(Radio65613 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.removeDialog(2);
        this$0.trackInfoTitle = val$a.title;
        // Every metadata field is blanked so values from an earlier track do not remain.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

package com.mivorio.dev295341.app366048;

/**
 * Fallback when metadata could not be read: shows dialog 2 with only the track's own title and
 * description.
 */
final class RadioTrackInfoErrorTask implements Runnable {
	final Radio65041 thiz;
	final AudioItem track;
	
	RadioTrackInfoErrorTask(Radio65041 thiz, AudioItem track) {
		this.thiz = thiz;
		this.track = track;
	}
	
	@Override
	public final void run() {
        thiz.removeDialog(3);
        thiz.trackInfoTask = null; thiz.trackInfoItem = null;
        // Prepared before the fields are set, unlike RadioTrackInfoCallback;
        // showDialog(2) below fills them in.
        thiz.removeDialog(2);
        thiz.trackInfoTitle = this.track.title;
        thiz.trackInfoArtist = "";
        thiz.trackInfoAlbum = "";
        thiz.trackInfoYear = "";
        thiz.trackInfoShoutcast = "";
        thiz.trackInfoDescription = this.track.description;
        thiz.trackInfoScrollY = 0;
        thiz.showingTrackInfo = true;
        thiz.showDialog(2);

        Analytics.logEvent("Radio"
        		, "Show Track Info"
        		, "Error (AssetFileDescriptor)"
        		);
	}
}

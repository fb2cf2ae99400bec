package com.mivorio.dev295341.app366048;

/**
 * Fills the track-info fields from fetched metadata and shows dialog 2.
 */
final class RadioTrackInfoCallback implements TrackInfoListener {
	final Radio65041 thiz;
	final AudioItem track;

	RadioTrackInfoCallback(Radio65041 thiz, AudioItem track) {
		this.thiz = thiz;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		final String title = this.track.title;
        
        // Dialog 3 is dismissed before the info dialog is shown.
        thiz.removeDialog(3);
        thiz.trackInfoTask = null; thiz.trackInfoItem = null;
        thiz.trackInfoTitle = title;
    	if (trackInfo != null) {
    		thiz.trackInfoArtist = trackInfo.artist;
    		thiz.trackInfoAlbum = trackInfo.album;
    		thiz.trackInfoYear = trackInfo.year;
    	}
    	else {
    		thiz.trackInfoArtist = "";
    		thiz.trackInfoAlbum = "";
    		thiz.trackInfoYear = "";
    	}
        thiz.trackInfoShoutcast = "";
        thiz.trackInfoDescription = this.track.description;
        thiz.trackInfoScrollY = 0;
        thiz.showingTrackInfo = true;
        thiz.removeDialog(2);
        thiz.showDialog(2);

		Analytics.logEvent("Radio"
            		, "Show Track Info"
            		, "MediaMetadata"
            		);
	}

}

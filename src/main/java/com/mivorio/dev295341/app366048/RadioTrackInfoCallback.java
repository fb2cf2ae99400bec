package com.mivorio.dev295341.app366048;

/**
 * Fills the track-info fields from fetched metadata and shows dialog 2.
 */
final class RadioTrackInfoCallback implements TrackInfoListener {
	final Radio65041 radio;
	final AudioItem track;

	RadioTrackInfoCallback(Radio65041 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		final String title = this.track.title;
        
        // Dialog 3 is dismissed before the info dialog is shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        radio.trackInfoTitle = title;
    	if (trackInfo != null) {
    		radio.trackInfoArtist = trackInfo.artist;
    		radio.trackInfoAlbum = trackInfo.album;
    		radio.trackInfoYear = trackInfo.year;
    	}
    	else {
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    	}
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.track.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.removeDialog(2);
        radio.showDialog(2);

		Analytics.logEvent("Radio"
            		, "Show Track Info"
            		, "MediaMetadata"
            		);
	}

}

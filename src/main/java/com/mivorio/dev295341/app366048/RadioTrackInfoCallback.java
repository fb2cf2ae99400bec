/*
 * Receives the fetched metadata and copies the track's own title and description, plus the
 * metadata's artist, album and year, into the screen's trackInfo fields. It then swaps the loading
 * dialog for a rebuilt track-info dialog and logs an analytics event.
 */
package com.mivorio.dev295341.app366048;

/**
 * Fills the track-info fields from fetched metadata and shows the track info dialog.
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
        
        // The loading dialog is dismissed before the info dialog is shown.
        radio.removeDialog(Radio65041.LOADING_TRACK_INFO_DIALOG_ID);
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
        // removeDialog drops any cached dialog instance, so showDialog builds it afresh from the
        // fields set above.
        radio.removeDialog(Radio65041.TRACK_INFO_DIALOG_ID);
        radio.showDialog(Radio65041.TRACK_INFO_DIALOG_ID);

		Analytics.logEvent("Radio"
            		, "Show Track Info"
            		, "MediaMetadata"
            		);
	}

}

package com.mivorio.dev295341.app366048;

/**
 * Fallback when metadata could not be read: shows the info dialog with only the track's own title and
 * description.
 */
final class RadioTrackInfoErrorTask implements Runnable {
	final Radio65041 radio;
	final AudioItem track;
	
	RadioTrackInfoErrorTask(Radio65041 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(Radio65041.LOADING_TRACK_INFO_DIALOG_ID);
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        // Prepared before the fields are set, unlike RadioTrackInfoCallback;
        // showDialog below fills them in.
        radio.removeDialog(Radio65041.TRACK_INFO_DIALOG_ID);
        radio.trackInfoTitle = this.track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.track.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(Radio65041.TRACK_INFO_DIALOG_ID);

        Analytics.logEvent("Radio"
        		, "Show Track Info"
        		, "Error (AssetFileDescriptor)"
        		);
	}
}

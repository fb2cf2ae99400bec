package com.mivorio.dev295341.app366048;

/**
 * Fallback when metadata could not be read: shows dialog 2 with only the track's own title and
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
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        // Prepared before the fields are set, unlike RadioTrackInfoCallback;
        // showDialog(2) below fills them in.
        radio.removeDialog(2);
        radio.trackInfoTitle = this.track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.track.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.logEvent("Radio"
        		, "Show Track Info"
        		, "Error (AssetFileDescriptor)"
        		);
	}
}

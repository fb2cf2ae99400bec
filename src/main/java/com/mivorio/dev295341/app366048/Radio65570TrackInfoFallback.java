/*
 * A Runnable that replaces the busy dialog with the track info dialog, filled only from the audio
 * item's title and description, and blanks the artist, album, year and Shoutcast fields. It also
 * clears the pending task and item, resets scrolling and logs an analytics event.
 */
package com.mivorio.dev295341.app366048;

final class Radio65570TrackInfoFallback implements Runnable {
	final Radio65570 radio;
	final AudioItem audioItem;
	Radio65570TrackInfoFallback(final Radio65570 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	@Override
	public final void run() {
		radio.removeDialog(Radio65570.TRACK_INFO_DIALOG_BUSY);
		
		radio.trackInfoTask = null; radio.pendingItem = null;
		
		radio.removeDialog(Radio65570.TRACK_INFO_DIALOG);
		
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;				
		radio.showingTrackInfo = true;
		
		radio.showDialog(Radio65570.TRACK_INFO_DIALOG);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		
	}
}

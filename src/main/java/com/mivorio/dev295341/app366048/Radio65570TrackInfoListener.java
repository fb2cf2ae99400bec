/*
 * Title and description always come from the audio item; artist, album and year come from the
 * metadata, or are blank when it is null. The pending task and item are cleared first. The info
 * dialog is removed before it is shown, so it is built again from the new fields, and the event is
 * logged last.
 */
package com.mivorio.dev295341.app366048;

/** Fills and shows the track info dialog from the track metadata. */
final class Radio65570TrackInfoListener implements TrackInfoListener {
	final Radio65570 radio;
	final AudioItem audioItem;
	Radio65570TrackInfoListener(final Radio65570 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfo(final TrackMetadata info) {
		radio.removeDialog(Radio65570.TRACK_INFO_DIALOG_BUSY);
		
		radio.trackInfoTask = null; radio.pendingItem = null;
		
		radio.trackInfoTitle = audioItem.title;

		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;				
		radio.showingTrackInfo = true;
		
		radio.removeDialog(Radio65570.TRACK_INFO_DIALOG);
		radio.showDialog(Radio65570.TRACK_INFO_DIALOG);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

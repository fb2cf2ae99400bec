/*
 * Shows received track metadata in the track-info dialog. The title and description come from the
 * item, and artist, album and year come from the metadata; these three are blanked when the
 * metadata is null. The pending task and item are cleared and an analytics event is logged.
 */
package com.mivorio.dev295341.app366048;

final class Radio65603TrackInfoListener implements TrackInfoListener
{
	final Radio65603	radio;
	final AudioItem item;

	Radio65603TrackInfoListener(Radio65603 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info)
	{
		radio.removeDialog(Radio65603.TRACKINFO_DIALOG_PROGRESS);
		radio.trackInfoTask = null; radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Removed and shown again so the dialog is rebuilt with these fields rather than reusing
		// an earlier copy.
		radio.removeDialog(Radio65603.TRACKINFO_DIALOG);
		radio.showDialog(Radio65603.TRACKINFO_DIALOG);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

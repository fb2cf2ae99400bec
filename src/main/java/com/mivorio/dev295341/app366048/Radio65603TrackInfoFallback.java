package com.mivorio.dev295341.app366048;

final class Radio65603TrackInfoFallback implements Runnable
{
	final Radio65603	radio;
	final AudioItem item;

	Radio65603TrackInfoFallback(Radio65603 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.pendingTrackInfoItem = null;
		radio.removeDialog(2);
		// Fallback when the file descriptor fails: only the item's own title and description are
		// shown, and every other field is blanked.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

/*
 * Shows the track-info dialog with only the item's title and description when no metadata could be
 * read. It blanks the other fields, clears the pending task and item, and logs an analytics event.
 */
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
		radio.removeDialog(Radio65603.TRACKINFO_DIALOG_PROGRESS);
		radio.trackInfoTask = null; radio.pendingTrackInfoItem = null;
		// Removing the dialog first makes showDialog build it again from the new fields instead of
		// reusing the earlier one.
		radio.removeDialog(Radio65603.TRACKINFO_DIALOG);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Resets scrolling so the new text opens at its top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio65603.TRACKINFO_DIALOG);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

package com.mivorio.dev295341.app366048;

final class Radio65603$16 implements TrackInfoListener
{
	final Radio65603	outer;
	final AudioItem item;

	Radio65603$16(Radio65603 radio65603, AudioItem audioitem)
	{
		outer = radio65603;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info)
	{
		// Closes dialog 3 before dialog 2 is shown, so the two are never up at once.
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			// Without metadata the fields become empty strings instead of null, and none of the
			// previous track's values remain.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast info is always cleared here because this path uses media metadata only.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.removeDialog(2);
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

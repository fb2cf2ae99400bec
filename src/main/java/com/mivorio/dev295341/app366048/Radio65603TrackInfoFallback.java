package com.mivorio.dev295341.app366048;

final class Radio65603$17 implements Runnable
{
	final Radio65603	outer;
	final AudioItem item;

	Radio65603$17(Radio65603 radio65603, AudioItem audioitem)
	{
		outer = radio65603;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null; outer.pendingTrackInfoItem = null;
		outer.removeDialog(2);
		// Fallback when the file descriptor fails: only the item's own title and description are
		// shown, and every other field is blanked.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

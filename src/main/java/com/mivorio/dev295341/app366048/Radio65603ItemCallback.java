package com.mivorio.dev295341.app366048;

final class Radio65603$15 implements BadHtmlTask.ItemCallback
{
	final Radio65603	outer;
	final AudioItem item;

	Radio65603$15(Radio65603 radio65603, AudioItem audioitem)
	{
		outer = radio65603;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String s, int errorTypeId)
	{
		// Only error types -3 and -1 record the text in lastBadHtml; every other error type is
		// ignored.
		if (errorTypeId != -3 && errorTypeId != -1)
		{
			return;
		}
		else
		{
			outer.lastBadHtml = s;
			return;
		}
	}
}

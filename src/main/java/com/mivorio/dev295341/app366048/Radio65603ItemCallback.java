package com.mivorio.dev295341.app366048;

final class Radio65603ItemCallback implements BadHtmlTask.ItemCallback
{
	final Radio65603	radio;
	final AudioItem item;

	Radio65603ItemCallback(Radio65603 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorTypeId)
	{
		// Only error types -3 and -1 record the text in lastBadHtml; every other error type is
		// ignored.
		if (errorTypeId != -3 && errorTypeId != -1)
		{
			return;
		}
		else
		{
			radio.lastBadHtml = html;
			return;
		}
	}
}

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
	public final void onError(String url, int errorTypeId)
	{
		// Only an HTTP status or a bad page records the URL in lastBadHtml; every other error type
		// is ignored.
		if (errorTypeId != BadHtmlTask.ERROR_HTTP && errorTypeId != BadHtmlTask.ERROR_BAD_PAGE)
		{
			return;
		}
		else
		{
			radio.lastBadHtml = url;
			return;
		}
	}
}

package com.mivorio.dev295341.app366048;

final class Radio65570ItemCallback implements BadHtmlTask.ItemCallback {
	final Radio65570 radio;
	final AudioItem audioItem;
	Radio65570ItemCallback(final Radio65570 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		radio.showTrackInfo(audioItem, info);
	}
	
	@Override
	public final void onError(final String url, final int reasonCode) {
		// Only an HTTP status or a bad page keeps the URL; other errors are ignored.
		switch(reasonCode) {
		case BadHtmlTask.ERROR_HTTP:
		case BadHtmlTask.ERROR_BAD_PAGE:
			radio.lastBadHtml = url;
			break;
		}
	}
}

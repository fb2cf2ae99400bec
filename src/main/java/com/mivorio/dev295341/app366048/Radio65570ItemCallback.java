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
		// Only reason codes -3 and -1 keep the URL; other errors are ignored.
		switch(reasonCode) {
		case -3:
		case -1:
			radio.lastBadHtml = url;
			break;
		}
	}
}

package com.mivorio.dev295341.app366048;

/**
 * Handles the result of a track lookup for the Radio65041 screen.
 */
final class RadioTrackLoadListener implements BadHtmlTask.ItemCallback {
	final Radio65041 radio;
	final AudioItem track;
	
	RadioTrackLoadListener(Radio65041 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onError(String url, int error) {		
		// Every failure code records the failing address, as the screen's own
		// listener does; onShoutcastInfo(null) follows and closes the loading dialog.
		switch (error) {
			case BadHtmlTask.ERROR_HTTP:
			case BadHtmlTask.ERROR_IO:
			case BadHtmlTask.ERROR_BAD_PAGE:
				radio.lastBadHtml = url;
				break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo item) {
		radio.showTrackInfo(track, item);
	}
	
}

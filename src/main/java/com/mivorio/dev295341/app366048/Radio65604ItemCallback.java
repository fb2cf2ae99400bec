package com.mivorio.dev295341.app366048;

/**
 * Callback that shows track info for one audio item once its media item has loaded.
 */
final class Radio65604ItemCallback implements BadHtmlTask.ItemCallback {
		final Radio65604 radio;
		final AudioItem item;
		Radio65604ItemCallback(Radio65604 radio, AudioItem audioItem) {
			this.radio = radio;
			item = audioItem;
		}
		@Override
		public final void onShoutcastInfo(final ShoutcastInfo info) {
			radio.showTrackInfo(item, info);
		}
		@Override
		public final void onError(final String url, final int errorType) {
		    // Only an HTTP status or a bad page keeps the URL; all other errors are ignored.
		    if ((errorType != BadHtmlTask.ERROR_HTTP) && (errorType != BadHtmlTask.ERROR_BAD_PAGE)) {
			    return;
		    }
		    radio.lastBadHtml = url;
		}
	}

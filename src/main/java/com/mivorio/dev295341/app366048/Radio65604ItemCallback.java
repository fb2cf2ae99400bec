package com.mivorio.dev295341.app366048;

/**
 * Callback that shows track info for one audio item once its media item has loaded.
 */
final class Radio65604$15 implements BadHtmlTask.ItemCallback {
		final Radio65604 radio;
		final AudioItem item;
		Radio65604$15(Radio65604 __this, AudioItem audioItem) {
			radio = __this;
			item = audioItem;
		}
		@Override
		public final void onShoutcastInfo(final ShoutcastInfo mediaItem) {
			radio.showTrackInfo(item, mediaItem);
		}
		@Override
		public final void onError(final String html, final int errorType) {
		    // Only error types -3 and -1 keep the returned HTML; all other errors are ignored.
		    if ((errorType != -3) && (errorType != -1)) {
			    return;
		    }
		    radio.lastBadHtml = html;
		}
	}

/*
 * Forwards the results of a BadHtmlTask lookup for one audio item to the activity. Shoutcast info
 * goes to showTrackInfo with that item, and on two error codes the failing URL is stored in
 * lastBadHtml.
 */
package com.mivorio.dev295341.app366048;

final class ShoutcastCallback implements BadHtmlTask.ItemCallback {
    final Radio65613 radio;
    final AudioItem audioItem;

    ShoutcastCallback(Radio65613 activity, AudioItem item) {
        super();
        this.radio = activity;
        this.audioItem = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.radio.showTrackInfo(this.audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 keep the address in lastBadHtml. All other failure codes are
        // dropped.
        switch(error) {
            default:
                return;

            case BadHtmlTask.ERROR_HTTP:
            case BadHtmlTask.ERROR_BAD_PAGE:
                radio.lastBadHtml = url;
                break;
        }
    }
}

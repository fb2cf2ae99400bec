/*
 * Passes the result of a BadHtmlTask lookup for one audio item to the Radio65572 screen. Shoutcast
 * info goes to showTrackInfo together with that item, and an HTTP or bad-page error stores the
 * failing URL in radio.lastBadHtml.
 */
package com.mivorio.dev295341.app366048;

final class AudioItemCallback implements BadHtmlTask.ItemCallback
{
    final Radio65572 radio;
    final AudioItem audioItem;

    AudioItemCallback(final Radio65572 radio, final AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcast)
    {
        radio.showTrackInfo(audioItem, shoutcast);
    }

    @Override
    public final void onError(final String url, final int error)
    {
        // Only these two error codes keep the address; others are dropped.
        if (error == BadHtmlTask.ERROR_HTTP || error == BadHtmlTask.ERROR_BAD_PAGE)
        {
            radio.lastBadHtml = url;
        }
    }
}

package com.mivorio.dev295341.app366048;

/**
 * Receives the result of loading stream info for one AudioItem and hands it to the Radio65613
 * activity.
 */
final class ShoutcastCallback implements BadHtmlTask.ItemCallback {
    final Radio65613 this$0;
    final AudioItem val$a;

    ShoutcastCallback(Radio65613 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        this.this$0.showTrackInfo(this.val$a, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. All other failure codes are
        // dropped.
        switch(i) {
            default:
                return;

            case -3: 
            case -1: 
                this$0.lastBadHtml = s;
                break;
        }
    }
}

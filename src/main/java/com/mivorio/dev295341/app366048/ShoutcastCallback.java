package com.mivorio.dev295341.app366048;

/**
 * Receives the result of loading stream info for one AudioItem and hands it to the Radio65613
 * activity.
 */
final class ShoutcastCallback implements TrackLoadCallback.ItemCallback {
    final Radio65613 this$0;
    final AudioItem val$a;

    ShoutcastCallback(Radio65613 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
        Radio65613.access$2900(this.this$0, this.val$a, shoutcastinfo);
    }

    @Override
    public final void onFailure(String s, int i) {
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

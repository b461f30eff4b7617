package com.mivorio.dev712412.app997895;

final class Audio555076StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Audio555076 this$0;
    final AudioItem item;

    Audio555076StreamInfoListener(final Audio555076 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.item = val$item;
    }
    
    @Override
    public final void onResult(final StreamMetadata result) {
        this.this$0.showTrackInfo(item, result);
    }
    
    /**
     * The body text is kept only for codes -3 and -1. Other codes are ignored.
     */
    @Override
    public final void onError(final String bodyString, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = bodyString;
        }
    }
}

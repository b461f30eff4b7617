/*
 * Listener for one StreamInfoTask run on behalf of an AudioItem. A result goes to the activity's
 * showTrackInfo together with that item, and some errors store the string passed to onError in
 * lastBadHtml.
 */
package com.mivorio.dev712412.app997895;

final class Audio555076StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Audio555076 activity;
    final AudioItem item;

    Audio555076StreamInfoListener(final Audio555076 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final StreamMetadata result) {
        this.activity.showTrackInfo(item, result);
    }
    
    /**
     * The body text is kept only for codes -3 and -1. Other codes are ignored.
     */
    @Override
    public final void onError(final String url, final int code) {
        if (code == -3 || code == -1) {
            // Any other code leaves lastBadHtml as it was before.
            this.activity.lastBadHtml = url;
        }
    }
}

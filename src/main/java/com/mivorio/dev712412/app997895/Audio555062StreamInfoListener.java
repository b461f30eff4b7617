package com.mivorio.dev712412.app997895;

/**
 * Result callback for one item's track info. A successful result is passed on to the outer
 * activity along with the item.
 */
final class Audio555062StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio555015 outer;
    final AudioItem item;

    Audio555062StreamInfoListener(Audio555015 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo)
    {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only these error codes keep the message.
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        // For any other code, the previous lastInvalidUrl is left unchanged.
        outer.lastInvalidUrl = errorMessage;
    }
}

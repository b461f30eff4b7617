/*
 * Passes a StreamInfoTask lookup outcome for the captured item back to Audio555015, with results
 * sent to showTrackInfo.
 */
package com.mivorio.dev712412.app997895;

final class Audio555070StreamInfoListener
    implements StreamInfoTask.ResultListener
{

    Audio555070StreamInfoListener(Audio555015 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 store the message in lastInvalidUrl. Any other code is dropped.
        if (code != -3 && code != -1)
        {
            return;
        }
        // The earlier value is overwritten, so only the latest matching failure is kept.
        activity.lastInvalidUrl = url;
    }

    final Audio555015 activity;
    final AudioItem item;
}

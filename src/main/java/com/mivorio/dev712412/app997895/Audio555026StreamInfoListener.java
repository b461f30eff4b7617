/*
 * Listener bound to one Audio555026 and one item. Errors only update the activity's lastBadHtml
 * field.
 */
package com.mivorio.dev712412.app997895;

// Passes loaded track info on to showTrackInfo
final class Audio555026StreamInfoListener implements StreamInfoTask.ResultListener
{
    private final Audio555026 outer;
    private final AudioItem finalItem;
    Audio555026StreamInfoListener(Audio555026 parent, AudioItem item)
    {
        outer = parent;
        finalItem = item;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo)
    {
        outer.showTrackInfo(finalItem, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int requestStatus)
    {
        // Only statuses -3 and -1 store badHtml. With any other status, for example 0, the earlier
        // lastBadHtml is kept.
        if (requestStatus == -3 ||
                requestStatus == -1)
        {
            outer.lastBadHtml = badHtml;
        }
    }
}

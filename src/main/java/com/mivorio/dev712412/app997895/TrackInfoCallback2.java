/*
 * StreamInfoTask listener that hands stream metadata and its item to the owner's showTrackInfo. An
 * error shows nothing to the user; depending on the code, the failing URL may be kept in the
 * owner's lastInvalidHtml.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoCallback2 implements StreamInfoTask.ResultListener
{
    final Audio555013 owner;
    final AudioItem item;
    TrackInfoCallback2(Audio555013 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        owner.showTrackInfo(item, metadata); }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 remember the URL
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastInvalidHtml = url;
        }
    }
}

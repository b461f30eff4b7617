package com.mivorio.dev712412.app997895;

final class TrackInfoCallback implements StreamInfoTask.ResultListener
{
    final Audio555043 owner;
    final AudioItem item;
    TrackInfoCallback(Audio555043 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    

    @Override
    public final void onTrackDetails(StreamMetadata metadata)
    {
        owner.showStreamTrackInfo(item, metadata); }

    /**
     * Other error codes do nothing here, and lastInvalidHtml keeps its previous value.
     */
    @Override
    public final void onTrackError(String url, int errorCode)
    {
        // Only error codes -3 and -1 remember the URL
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastInvalidHtml = url;
        }
    }
}

package com.mivorio.dev712412.app997895;

final class Audio555070StreamInfoListener
    implements StreamInfoTask.ResultListener
{

    Audio555070StreamInfoListener(Audio555015 audio555070, AudioItem audioitem)
    {
        activity = audio555070;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastInvalidUrl. Any other code is dropped.
        if (i != -3 && i != -1)
        {
            return;
        }
        activity.lastInvalidUrl = s;
    }

    final Audio555015 activity;
    final AudioItem item;
}

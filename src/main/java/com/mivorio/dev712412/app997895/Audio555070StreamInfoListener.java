package com.mivorio.dev712412.app997895;

final class Audio555070StreamInfoListener
    implements StreamInfoTask.ResultListener
{

    Audio555070StreamInfoListener(Audio555015 audio555070, AudioItem audioitem)
    {
        this$0 = audio555070;
        val$item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata trackInfo)
    {
        this$0.showTrackInfo(val$item, trackInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastInvalidUrl. Any other code is dropped.
        if (i != -3 && i != -1)
        {
            return;
        }
        this$0.lastInvalidUrl = s;
    }

    final Audio555015 this$0;
    final AudioItem val$item;
}

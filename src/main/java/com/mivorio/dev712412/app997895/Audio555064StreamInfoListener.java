package com.mivorio.dev712412.app997895;

final class Audio555064StreamInfoListener implements com.mivorio.dev712412.app997895.StreamInfoTask.ResultListener
{
    
    final com.mivorio.dev712412.app997895.Audio555015 this$0;
    final com.mivorio.dev712412.app997895.AudioItem val$item;
    
    Audio555064StreamInfoListener(Audio555015 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(StreamMetadata info)
    {
        this$0.showTrackInfo(val$item, info);
    }

    @Override
    public final void onError(String description, int resultCode)
    {
        // Only result codes -3 and -1 record the description; all other codes are ignored.
        if (resultCode == -3 || resultCode == -1)
            this$0.lastInvalidUrl = description;
    }
}

package com.mivorio.dev712412.app997895;

final class Audio555064$16 implements com.mivorio.dev712412.app997895.TrackInfoLoader.ResultCallback
{
    
    final com.mivorio.dev712412.app997895.Audio555064 this$0;
    final com.mivorio.dev712412.app997895.AudioItem val$item;
    
    Audio555064$16(Audio555064 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        Audio555064.access$3100(this$0, val$item, info);
    }

    @Override
    public final void onStatus(String description, int resultCode)
    {
        // Only result codes -3 and -1 record the description; all other codes are ignored.
        if (resultCode == -3 || resultCode == -1)
            this$0.trackInfoError = description;
    }
}

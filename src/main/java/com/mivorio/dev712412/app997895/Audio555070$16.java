package com.mivorio.dev712412.app997895;

final class Audio555070$16
    implements TrackInfoTask.Listener
{

    Audio555070$16(Audio555070 audio555070, AudioItem audioitem)
    {
        this$0 = audio555070;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        Audio555070.access$3100(this$0, val$item, trackInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in trackInfoError. Any other code is dropped.
        if (i != -3 && i != -1)
        {
            return;
        }
        this$0.trackInfoError = s;
    }

    final Audio555070 this$0;
    final AudioItem val$item;
}

package com.mivorio.dev712412.app997895;

/**
 * Receives the track info result for item and passes it to audio.
 */
final class Audio555013StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Audio555013 audio;
    final AudioItem item;
    
    Audio555013StreamInfoListener(Audio555013 audio , AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamMetadata trackinfo)
    {
        audio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastInvalidHtml. Every other code is ignored.
        switch(i)
        {
        case -2:
        case 0:
        default:
            return;
        
        case -3:
        case -1:
            audio.lastInvalidHtml = s;
            return;
        }
    }
}

/*
 * Passes stream metadata for the captured item to Audio555013.showTrackInfo and stores error text
 * for some failure codes.
 */
package com.mivorio.dev712412.app997895;

final class Audio555013StreamInfoListener implements StreamInfoTask.ResultListener
{
    final Audio555013 audio;
    final AudioItem item;
    
    Audio555013StreamInfoListener(Audio555013 audio , AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        switch(code)
        {
        // Codes -2 and 0 share the default branch: return without storing, as for every code but
        // -3 and -1.
        case -2:
        case 0:
        default:
            return;
        
        case -3:
        case -1:
            audio.lastInvalidHtml = url;
            return;
        }
    }
}

/*
 * Per-item callback on Audio555015. A result is forwarded to showTrackInfo with this item, and
 * some error descriptions are kept in lastInvalidUrl.
 */
package com.mivorio.dev712412.app997895;

final class Audio555064StreamInfoListener implements com.mivorio.dev712412.app997895.StreamInfoTask.ResultListener
{
    
    final com.mivorio.dev712412.app997895.Audio555015 activity;
    final com.mivorio.dev712412.app997895.AudioItem item;
    
    Audio555064StreamInfoListener(Audio555015 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata info)
    {
        // The item given at construction is passed too, so the info is shown for the item bound to
        // this listener.
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String description, int resultCode)
    {
        // Only result codes -3 and -1 record the description; all other codes are ignored.
        if (resultCode == -3 || resultCode == -1)
            activity.lastInvalidUrl = description;
    }
}

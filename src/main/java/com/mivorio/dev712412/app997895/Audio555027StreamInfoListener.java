/*
 * Hands a stream info result for the captured track to the owner's showTrackInfo. On error it
 * records the HTML in lastBadTrackInfoHtml, not lastBadHtml.
 */
package com.mivorio.dev712412.app997895;

final class Audio555027StreamInfoListener
    implements StreamInfoTask.ResultListener
{

    Audio555027StreamInfoListener(Audio555027 owner, AudioItem track)
    {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        owner.showTrackInfo(track, metadata);
    }

    @Override
    public final void onError(String errorHtml, int errorCode)
    {
	    switch(errorCode)
	    {
	    // -1 and -3 share one store. Other codes match no case and change nothing.
	    case -1:
	    case -3:
	    	owner.lastBadTrackInfoHtml = errorHtml;
	    	break;
	    }	    
    }

    final Audio555027 owner;
    final AudioItem track;
}

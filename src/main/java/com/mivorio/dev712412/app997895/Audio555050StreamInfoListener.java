/*
 * Passes a finished stream info lookup for one item to Audio555050.showTrackInfo and records some
 * failures on the same activity.
 */
package com.mivorio.dev712412.app997895;

final class Audio555050StreamInfoListener implements StreamInfoTask.ResultListener
{
	final /* synthetic */ Audio555050 activity;
	final /* synthetic */ AudioItem item;

	Audio555050StreamInfoListener( Audio555050 audio, AudioItem item )
	{
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onResult( StreamMetadata metadata )
	{
		activity.showTrackInfo( item, metadata );
	}

	@Override
	public final void onError( String content, int errorCode )
	{
		// Other codes leave the last stored lastBadHtml as it was.
		if( errorCode == -3 || errorCode == -1 )
		{
			activity.lastBadHtml = content;
		}
	}
}

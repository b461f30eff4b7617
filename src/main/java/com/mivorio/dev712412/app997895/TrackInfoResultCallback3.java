/*
 * Stream info listener for Audio555010: a result is shown with its track, and on error only codes
 * -3 and -1 keep the response text in lastBadHtml, while other codes are ignored.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoResultCallback3 implements StreamInfoTask.ResultListener
{
	final Audio555010 outer;
	final AudioItem track;
			
	TrackInfoResultCallback3(Audio555010 audio, AudioItem item)
	{
		outer = audio;
		track = item;
	}

	@Override
	public final void onResult(StreamMetadata trackInfo)
	{
		outer.showTrackInfo(track, trackInfo);
	}
			
	@Override
	public final void onError(String response, int code)
	{
		switch (code)
		{
		case -3:
		case -1:
			outer.lastBadHtml = response;
		}
	}
}

package com.mivorio.dev712412.app997895;

final class TrackInfoResultCallback implements TrackInfoRequest.ResultCallback
{
	final Audio555037 outer;
	final AudioItem track;
			
	TrackInfoResultCallback(Audio555037 audio, AudioItem item)
	{
		outer = audio;
		track = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo)
	{
		Audio555037.access$3100(outer, track, trackInfo);
	}
			
	@Override
	public final void onError(String response, int code)
	{
		switch (code)
		{
		// Only codes -3 and -1 store the response in lastBadHtml; other error codes are ignored.
		case -3:
		case -1:
			outer.lastBadHtml = response;
		}
	}
}

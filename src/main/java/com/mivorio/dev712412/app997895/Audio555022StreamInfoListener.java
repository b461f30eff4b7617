/*
 * Reports a stream-info lookup back to an Audio555022 screen for one track: results go to
 * showTrackInfo with that track, and errors with codes -3 or -1 store the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev712412.app997895;

final class Audio555022StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Audio555022 activity;
	final AudioItem item;
	
	Audio555022StreamInfoListener(Audio555022 _activity, AudioItem _item)
	{
		activity = _activity;
		item = _item;
	}
    @Override
    public final void onResult(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }
    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the html in lastBadHtml. Codes -5, -4 and every other code are
        // ignored.
        switch(code)
        {
            case -3:
            case -1:
               activity.lastBadHtml = html;
               return;

            // Listing -5 and -4 has no effect of its own, since they take the same return as
            // default.
            case -5:
            case -4:
            default:
            {
                return;
            }
        }
    }
}

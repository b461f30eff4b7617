/*
 * Listener for one AudioItem's StreamInfoTask that forwards results to Audio555010.showTrackInfo
 * and keeps the error text only for some codes.
 */
package com.mivorio.dev712412.app997895;

final class Audio555039StreamInfoListener implements StreamInfoTask.ResultListener
{
	final Audio555010 outer;
	final AudioItem item;

	Audio555039StreamInfoListener(Audio555010 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String badHtml, int status)
	{
		// Codes -3 and -1 overwrite lastBadHtml with badHtml, and any other status leaves it
		// untouched.
		switch (status) {
		case -3:
		case -1:
			outer.lastBadHtml = badHtml;
		}
	}
}

/*
 * Result listener tying a stream lookup to one AudioItem: successes go to the activity's
 * showTrackInfo, and error codes -1 and -3 store the returned text on the activity.
 */
package com.mivorio.dev712412.app997895;

final class Audio555071StreamInfoListener implements StreamInfoTask.ResultListener{

	final Audio555010 outer;
	final AudioItem item;
	
	Audio555071StreamInfoListener (final Audio555010 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onResult(final StreamMetadata meta) {
		// The captured item is passed along so the result is paired with the item this listener
		// was created for.
		outer.showTrackInfo(item, meta);
	}

	@Override
    public final void onError(String html, int errorCode) {
       	// only error codes -1 and -3 keep the returned text
       	if (errorCode == -1 || errorCode == -3) {
       		outer.lastBadHtml = html;
       	}
	}

}

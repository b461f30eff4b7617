/*
 * Hands a stream metadata result for the captured item to Audio555012.showTrackInfo and records
 * error text from failed lookups.
 */
package com.mivorio.dev712412.app997895;

final class Audio555012StreamInfoListener implements StreamInfoTask.ResultListener {
		   final Audio555012 activity;
		   final AudioItem item;

           Audio555012StreamInfoListener(Audio555012 activity, AudioItem item) {
           	this.activity = activity;
           	this.item = item;
           }

		   @Override
		   public final void onResult(StreamMetadata streamMetadata) {
			activity.showTrackInfo(item, streamMetadata);
		}

		@Override
		public final void onError(String errorHtml, int errorCode) {
			// Only these result codes keep the error text.
			if (errorCode != -3 && errorCode != -1) {
				// Any other code returns here, so lastBad7Html keeps its earlier value.
				return;
			}
			activity.lastBad7Html = errorHtml;
       }
	}

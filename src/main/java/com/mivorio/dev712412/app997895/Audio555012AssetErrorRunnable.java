/*
 * Replaces dialog 3 with track info dialog 2, filled only from the item's title and description,
 * and clears the pending task and item first.
 */
package com.mivorio.dev712412.app997895;

final class Audio555012AssetErrorRunnable implements Runnable {
          final Audio555012 activity;
          final AudioItem item;

          Audio555012AssetErrorRunnable(Audio555012 activity, AudioItem item) {
      		this.activity = activity;
      		this.item = item;
          }

           @Override
           public final void run() {
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.pendingTrackItem = null;
			activity.trackInfoScrollY = 0;
			activity.trackInfoTitle = item.title;
			// The other fields are blanked so that values from an earlier track do not remain.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
			// The error label keeps this path apart from the MediaMetadata path in analytics.
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
         }
}

/*
 * Takes a TrackMetadata result, null when none was read, and writes it with the captured item's
 * title and description into the track info fields of Audio555012. It then dismisses dialog 3 and
 * opens dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555012MetadataCallback implements MetadataCallback {
          final Audio555012 activity;
          final AudioItem item;

          Audio555012MetadataCallback(Audio555012 activity, AudioItem item) {
      		this.activity = activity;
      		this.item = item;
          }

           @Override
           public final void onMetadata(TrackMetadata trackMetadata) {
				activity.removeDialog(3);
				// Dropping trackInfoTask and pendingTrackItem leaves the activity with no
				// reference to the lookup that just finished.
				activity.trackInfoTask = null;
				activity.pendingTrackItem = null;
				activity.trackInfoTitle = item.title;
				// A null result blanks the three tag fields.
				if (trackMetadata != null) {
					activity.trackInfoArtist = trackMetadata.artist;
					activity.trackInfoAlbum = trackMetadata.album;
					activity.trackInfoYear = trackMetadata.year;
				} else {
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
				}
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				activity.showingTrackInfo = true;
				activity.trackInfoScrollY = 0;
				activity.showDialog(2);
				// The "MediaMetadata" label separates this source from the error path in
				// Audio555012AssetErrorRunnable.
				Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
			}
		}

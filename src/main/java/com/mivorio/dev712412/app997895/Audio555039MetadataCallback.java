/*
 * Callback that takes one metadata result for an AudioItem, writes Audio555010's track-info fields
 * and then opens dialog 2. The title and description come from the item, and the other details
 * come from the metadata when it is present.
 */
package com.mivorio.dev712412.app997895;

final class Audio555039MetadataCallback implements MetadataCallback
{
	final Audio555010 outer;
	final AudioItem item;

	Audio555039MetadataCallback(Audio555010 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		outer.removeDialog(3);

		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;

		outer.trackInfoTitle = item.title;
		// Null metadata gives "" for artist, album and year. Non-null metadata is copied as it is,
		// so its nulls carry through.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		// The scroll value is reset to 0 before showDialog(2), as the error path also does.
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}

/*
 * Metadata callback for Audio555015 that closes dialog 3, clears the pending lookup and fills the
 * track info fields, then shows dialog 2 and logs an analytics event. Title and description always
 * come from the track; artist, album and year come from the metadata.
 */
package com.mivorio.dev712412.app997895;

final class TrackMetadataCallback2 implements MetadataCallback
{
	final Audio555015 outer;
	final AudioItem track;
	
	TrackMetadataCallback2(Audio555015 audio, AudioItem item)
	{
		outer = audio;
		track = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;

		outer.trackTitle = track.title;
		// Null metadata gives empty artist, album and year, the same values the fallback task
		// uses.
		if (metadata != null)
		{
			outer.trackArtist = metadata.artist;
			outer.trackAlbum = metadata.album;
			outer.trackYear = metadata.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = track.description;

		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}

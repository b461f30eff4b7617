package com.mivorio.dev712412.app997895;

final class TrackMetadataCallback implements MetadataCallback
{
	final Audio555037 outer;
	final AudioItem track;
	
	TrackMetadataCallback(Audio555037 audio, AudioItem item)
	{
		outer = audio;
		track = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		outer.removeDialog(3);
		Audio555037.access$4900(outer);

		outer.trackTitle = track.title;
		// Null metadata clears artist, album and year rather than keeping an earlier track's
		// values.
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
		// Shoutcast is always cleared, whether or not metadata arrived.
		outer.trackShoutcast = "";
		outer.trackDescription = track.description;

		Audio555037.access$4700(outer);
		outer.showingTrackInfo = true;
		Audio555037.access$5200(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}

package com.mivorio.dev712412.app997895;

final class TrackInfoFallbackTask implements Runnable
{
	final Audio555037 outer;
	final AudioItem track;
		
	TrackInfoFallbackTask(Audio555037 audio, AudioItem item)
	{
		outer = audio;
		track = item;
	}

	/**
	 * Shows track info with only title and description; every other field is cleared so an earlier
	 * track's values don't remain.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio555037.access$4900(outer);
		Audio555037.access$5200(outer);

		outer.trackTitle = track.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = track.description;

		Audio555037.access$4700(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

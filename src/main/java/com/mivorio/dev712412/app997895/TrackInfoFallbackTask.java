/*
 * Runnable that ends a failed track info lookup on the Audio555015 activity. It closes dialog 3
 * and clears the pending lookup, then fills the info fields with only the track's title and
 * description before showing dialog 2 and logging an analytics event.
 */
package com.mivorio.dev712412.app997895;

final class TrackInfoFallbackTask implements Runnable
{
	final Audio555015 outer;
	final AudioItem track;
		
	TrackInfoFallbackTask(Audio555015 audio, AudioItem item)
	{
		outer = audio;
		track = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoScrollY = 0;

		outer.trackTitle = track.title;
		// Empty strings rather than null, so the shown dialog has blank fields for values the
		// fallback cannot supply.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = track.description;

		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

/*
 * Runnable bound to an Audio555010 and an AudioItem that, when run, clears the pending request,
 * fills track info from the item alone and shows dialog 2.
 */
package com.mivorio.dev712412.app997895;

final class Audio555039AssetErrorRunnable implements Runnable
{
	final Audio555010 outer;
	final AudioItem item;

	Audio555039AssetErrorRunnable(Audio555010 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		// Empty strings replace the artist, album, year and shoutcast values, which have no source
		// on this path.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		// The logged label marks this as the AssetFileDescriptor error path, not the metadata
		// path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

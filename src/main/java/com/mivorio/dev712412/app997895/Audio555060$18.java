package com.mivorio.dev712412.app997895;

/**
 * Fallback that shows track info with only the title and description, using the same dialog flow.
 */
final class Audio555060$18 implements Runnable {

	Audio555060$18(Audio555060 audio555060, AudioItem audioitem) {
		outer = audio555060;
		item = audioitem;
	}

	final Audio555060 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio555060.access$4900(outer);
		Audio555060.access$5200(outer);
		outer.trackTitle = item.title;
		outer.trackAlbum = "";
		outer.trackArtist = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audio555060.access$4700(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

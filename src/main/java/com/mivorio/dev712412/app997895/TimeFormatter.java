package com.mivorio.dev712412.app997895;

import java.util.Locale;

/**
 * Formats playback times as m:ss.
 */
public final class TimeFormatter {
	/**
	 * For example 83500 gives "1:23" and 3600000 gives "60:00".
	 */
	public static String format( int millis ){
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

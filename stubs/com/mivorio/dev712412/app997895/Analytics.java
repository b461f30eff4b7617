package com.mivorio.dev712412.app997895;

/**
 * Stand-in for the analytics service, which is not part of this app: it sends no events.
 */
public final class Analytics {
	public static void trackEvent( String category, String action, String label ){
	}
}

package com.mivorio.dev712412.app997895;

/**
 * Stand-in for the analytics service, which is not part of this app: it sends no events.
 */
public final class Analytics {
	/**
	 * The main event of an action.
	 */
	public static void trackEvent( String category, String action, String label ){
	}

	/**
	 * A detail logged beside the main event.
	 */
	public static void logDetail( String category, String action, String label ){
	}
}

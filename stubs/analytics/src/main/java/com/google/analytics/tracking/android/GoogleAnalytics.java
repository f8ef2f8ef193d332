/* Stand-in for the analytics SDK (an analytics service that cannot be had here): it sends nothing. */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * Drops the tracker; the real one keeps it as the default.
	 */
	public void setDefaultTracker(Tracker tracker) {
	}
}

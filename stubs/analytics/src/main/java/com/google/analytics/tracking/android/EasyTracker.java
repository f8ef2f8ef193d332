/* Stand-in for the analytics SDK (an analytics service that cannot be had here): it sends nothing. */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/** One tracker for the app; activity starts and stops are taken, nothing is sent. */
public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	/**
	 * Ignores the context; the real EasyTracker reads its settings from it.
	 */
	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}

/* Stand-in for the analytics SDK (an analytics service that cannot be had here): it keeps what it is given and sends nothing. */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/** One tracker for the app; activity starts and stops are counted, nothing is sent. */
public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();
	private Context context;
	private int activitiesActive;

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public synchronized void activityStart(Activity activity) {
		activitiesActive++;
	}

	public synchronized void activityStop(Activity activity) {
		activitiesActive--;
	}
}

/* Stand-in for the analytics SDK (an analytics service that cannot be had here): it sends nothing. */
package com.google.analytics.tracking.android;

/** Takes the custom dimensions, metrics and views the app gives it; nothing is sent. */
public class Tracker {

	public void setCustomDimension(int index, String value) {
	}

	public void setCustomMetric(int index, Long value) {
	}

	public void sendView(String appScreen) {
	}
}

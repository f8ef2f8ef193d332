/* Stand-in for the analytics SDK (an analytics service that cannot be had here): it keeps what it is given and sends nothing. */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/** Keeps the custom dimensions and metrics it is given; views are sent nowhere. */
public class Tracker {
	private final Map<Integer, String> dimensions = new HashMap<Integer, String>();
	private final Map<Integer, Long> metrics = new HashMap<Integer, Long>();

	public void setCustomDimension(int index, String value) {
		dimensions.put(index, value);
	}

	public void setCustomMetric(int index, Long value) {
		metrics.put(index, value);
	}

	public void sendView(String appScreen) {
	}
}

/* Stand-in for the analytics SDK (an analytics service that cannot be had here): it sends nothing. */
package com.google.analytics.tracking.android;

public interface ExceptionParser {
	String getDescription(String threadName, Throwable t);
}

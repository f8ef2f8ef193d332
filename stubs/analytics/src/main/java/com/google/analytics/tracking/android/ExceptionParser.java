/* Stand-in for the analytics SDK (an analytics service that cannot be had here): it keeps what it is given and sends nothing. */
package com.google.analytics.tracking.android;

public interface ExceptionParser {
	String getDescription(String threadName, Throwable t);
}

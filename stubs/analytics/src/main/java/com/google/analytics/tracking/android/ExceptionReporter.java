/* Stand-in for the analytics SDK (an analytics service that cannot be had here): it sends nothing. */
package com.google.analytics.tracking.android;

/** The SDK's handler of uncaught exceptions; nothing here installs it. */
public class ExceptionReporter {

	/**
	 * Drops the parser; the real reporter uses it to describe exceptions.
	 */
	public void setExceptionParser(ExceptionParser parser) {
	}
}

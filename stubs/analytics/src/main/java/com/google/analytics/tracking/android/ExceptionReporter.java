/* Stand-in for the analytics SDK (an analytics service that cannot be had here): it sends nothing. */
package com.google.analytics.tracking.android;

/** Hands an uncaught exception on to the handler it replaced; nothing is sent. */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler original;
	private ExceptionParser exceptionParser;

	public ExceptionReporter(Thread.UncaughtExceptionHandler original) {
		this.original = original;
	}

	public void setExceptionParser(ExceptionParser parser) {
		exceptionParser = parser;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		if (original != null) {
			original.uncaughtException(t, e);
		}
	}
}

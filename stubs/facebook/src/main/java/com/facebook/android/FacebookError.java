/* Stand-in for the Facebook sign-in SDK (a sign-in service that cannot be had here): no session and no graph data unless a test's own call gives them. */
package com.facebook.android;

/**
 * Lacks the SDK class's message, error type and code constructors.
 */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;
}

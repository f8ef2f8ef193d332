package it.lordato.bazar.core.comm;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client the app's components use to reach the App Store and the content it points to.
 */
public class SecureHttpClient extends DefaultHttpClient {

	public SecureHttpClient() {
		super();
	}
}

/*
 * Customises DefaultHttpClient in two places. The constructor adds a response interceptor that
 * replaces each entity with a buffered copy. createClientConnectionManager, which the base class
 * calls when it first needs connections, supplies a thread-safe pool that knows http on port 80
 * and https on 443.
 */
package it.lordato.bazar.core.comm;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP client the app's components use to reach the App Store and the content it points to.
 * The threads that share a component may use it at once, and each answer is read whole as it
 * arrives, so a caller that leaves a body unread (an error status, a stream not closed) does not
 * keep the connection from the next request.
 */
public class SecureHttpClient extends DefaultHttpClient {

	public SecureHttpClient() {
		super();
		addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(HttpResponse response, HttpContext context) throws IOException {
				if (response.getEntity() != null) {
					// The copy reads the whole body here, so all of it is held in memory; a large
					// download costs its full size.
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				}
			}
		});
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The pool is built from getParams(), so its connection limits come from the client's
		// parameters.
		return new ThreadSafeClientConnManager(getParams(), registry);
	}
}

/*
 * Part of the device stand-in's network: graph.facebook.com (stubs/device/hosts) is this machine,
 * where this server answers HTTPS on port 443 with the certificate in stubs/device/graph.p12 (the
 * start and the tests trust it). It serves the user's picture that a test gave the Facebook
 * stand-in, at /me/picture; anything else is not found.
 */
package it.lordato.bazar.device;

import com.facebook.android.Facebook;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GraphServer {

	private static HttpsServer server;

	/** Starts the server for this process unless it runs; says so when the port cannot be had. */
	public static synchronized void ensureRunning() {
		if (server != null) {
			return;
		}
		try {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
			keys.load(in, password);
			in.close();
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(managers.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			server.createContext("/", exchange -> {
				// Only the request path is read. The method, the query and any access token are
				// ignored, so /me/picture serves the test's picture even with no token, which
				// graph.facebook.com needs to resolve me.
				byte[] picture = exchange.getRequestURI().getPath().equals("/me/picture") ? Facebook.getTestPicture() : null;
				exchange.sendResponseHeaders(picture == null ? 404 : 200, picture == null ? -1 : picture.length);
				if (picture != null) {
					OutputStream out = exchange.getResponseBody();
					out.write(picture);
					out.close();
				}
				exchange.close();
			});
			server.start();
		} catch (Exception e) {
			System.out.println("[device] graph.facebook.com is not reachable here: " + e);
		}
	}
}

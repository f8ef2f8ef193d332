/* Stand-in for the Facebook sign-in SDK (a sign-in service that cannot be had here): no session and no graph data unless a test's own call gives them. */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A session is a token with an expiry (0: never expires). authorize answers at once: with the
 * session a test gave, or with a cancel. Graph requests with another token answer an invalid-token
 * error; with that session's token, the data a test gave for that path, otherwise they fail as an
 * unreachable network would.
 */
public class Facebook {
	private static String testToken;
	private static long testExpires;
	private static final Map<String, String> testGraph = new HashMap<String, String>();
	/** Every graph request made, as "METHOD path parameters", for tests to read. */
	public static final List<String> requests = new ArrayList<String>();

	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/**
	 * The application id is ignored, even when null, whereas the SDK's constructor rejects a null
	 * id.
	 */
	public Facebook(String appId) {
	}

	/** For tests only: the session that the next authorize grants (null: none). */
	public static synchronized void setTestSession(String token, long expires) {
		testToken = token;
		testExpires = expires;
	}

	private static byte[] testPicture;

	/** For tests only: the user's picture that graph.facebook.com serves (null: none). */
	public static synchronized void setTestPicture(byte[] png) {
		testPicture = png;
	}

	/** The user's picture that a test gave, for the stand-in of graph.facebook.com to serve. */
	public static synchronized byte[] getTestPicture() {
		return testPicture;
	}

	/** For tests only: the answer of graph requests on that path (null removes it). */
	public static synchronized void setTestGraphData(String graphPath, String json) {
		if (json == null) {
			testGraph.remove(graphPath);
		} else {
			testGraph.put(graphPath, json);
		}
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		String token;
		long expires;
		synchronized (Facebook.class) {
			token = testToken;
			expires = testExpires;
		}
		if (token == null) {
			listener.onCancel();
		} else {
			accessToken = token;
			accessExpires = expires;
			listener.onComplete(new Bundle());
		}
	}

	/**
	 * This does nothing here. The SDK's version reads the result of its sign-in activity and
	 * reports it to the authorize listener, which this stub has already answered.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod)
			throws MalformedURLException, IOException {
		String answer;
		synchronized (Facebook.class) {
			requests.add(httpMethod + " " + graphPath + " " + parameters);
			if (accessToken == null || !accessToken.equals(testToken)) {
				return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Invalid OAuth access token.\"}}";
			}
			answer = testGraph.get(graphPath);
		}
		if (answer == null) {
			throw new IOException("Unable to resolve host graph.facebook.com");
		}
		return answer;
	}

	/**
	 * This only clears the session: unlike the SDK, it sends no request to the server and clears
	 * no cookies.
	 */
	public String logout(Context context) {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}
}

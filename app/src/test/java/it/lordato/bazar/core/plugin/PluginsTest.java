/*
 * Drives the GPSLocation and Facebook plugins through Device.callPlugin. Each callback is recorded
 * in answers as kind, callback id and values, so a single assertion on answers.toString checks
 * both content and order. launch must run before call. closeApp shuts the device down and clears
 * the test Facebook session, so no token carries over to the next test.
 */
package it.lordato.bazar.core.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.android.Facebook;

import it.lordato.bazar.device.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GPSLocation and Facebook plugins as an app in Bazaar calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	private Device device;
	private final List<String> answers = new ArrayList<String>();

	@After
	public void closeApp() {
		device.shutDown();
		Facebook.setTestSession(null, 0);
	}

	/**
	 * Without a position, the device loses it before launch. speed is set only once the device is
	 * launched.
	 */
	private void launch(boolean fix) {
		device = new Device(45.0703, 7.6869);
		if (!fix) {
			device.loseFix();
		}
		device.launch();
		device.speed = 4;
	}

	private void call(String plugin, String function, JSONArray args, int id) throws Exception {
		device.callPlugin(plugin, function, args, id,
				(kind, callbackId, values) -> answers.add(kind + " " + callbackId + " " + Arrays.toString(values)));
	}

	@Test
	public void gpsLocationAnswersTheLatestCallerWithTheFixOrTheError() throws Exception {
		launch(false);
		call("GPSLocation", "start", new JSONArray(), 1);
		assertTrue(device.runUntil(() -> !answers.isEmpty(), 12000));
		assertEquals("[returnError 1 [No location Available]]", answers.toString());

		answers.clear();
		device.moveTo(45.0703, 7.6869);
		// Two starts in a row: only the latest caller, id 3, is expected to be answered. The extra
		// 500 ms shows that id 2 gets nothing later either.
		call("GPSLocation", "start", new JSONArray(), 2);
		call("GPSLocation", "start", new JSONArray(), 3);
		assertTrue(device.runUntil(() -> !answers.isEmpty(), 12000));
		device.run(500);
		assertEquals("[returnResult 3 [45.0703, 7.6869]]", answers.toString());
	}

	@Test
	public void facebookTellsWhetherLoginIsNeededAndKeepsTheToken() throws Exception {
		launch(true);
		call("Facebook", "isLoginRequired", new JSONArray().put("123"), 1);
		call("Facebook", "login", new JSONArray().put("123").put(new JSONArray().put("publish_stream")), 2);
		// With no session, login is cancelled and nothing is stored under fb123, the key made of
		// fb and the app id 123.
		assertEquals("", device.app.getSharedPreferences("fbAuth", Context.MODE_PRIVATE).getString("fb123", ""));

		// Once a test token is set, login stores it, isLoginRequired turns false, and a login with
		// an empty permission list returns the kept token. share is not a function of this plugin,
		// so it answers with an error.
		Facebook.setTestSession("token", 0);
		call("Facebook", "login", new JSONArray().put("123").put(new JSONArray().put("publish_stream")), 3);
		assertEquals("token", device.app.getSharedPreferences("fbAuth", Context.MODE_PRIVATE).getString("fb123", null));
		call("Facebook", "isLoginRequired", new JSONArray().put("123"), 4);
		call("Facebook", "login", new JSONArray().put("123").put(new JSONArray()), 5);
		call("Facebook", "share", new JSONArray(), 6);

		assertEquals("[returnResult 1 [true], returnError 2 [Facebook login cancelled], returnResult 3 [token], "
				+ "returnResult 4 [false], returnResult 5 [token], "
				+ "returnError 6 [No share method available for this plugin]]", answers.toString());
	}
}

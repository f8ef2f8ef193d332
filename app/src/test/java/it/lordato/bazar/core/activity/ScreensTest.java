/*
 * Starts each screen under Robolectric from the Intent Android would hand it, then checks what the
 * screen shows or which activity it starts next. All tests share the application Context in app,
 * with its shared preferences and system services. openMain stores the first-run flag as false
 * before MainActivity is built, so the main screen opens as for a returning user. The web test
 * changes the default Locale and puts it back before the assertions that could fail.
 */
package it.lordato.bazar.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.lordato.bazar.core.AppFinderNotificationReceiver;
import it.lordato.bazar.core.R;
import it.lordato.bazar.core.util.XmlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each screen opened from an Intent as Android starts it, and what it shows. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Reads the shown text of the TextView with that id. A view of another type throws
	 * ClassCastException, and an id missing from the layout throws NullPointerException.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a WebViewActivity through its setup with the two extras it is given. Tests pass null
	 * as caller when no calling screen matters.
	 */
	private static WebViewActivity web(String page, String caller) {
		Intent i = new Intent().putExtra("pageToOpen", page).putExtra("callingActivity", caller);
		return Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
	}

	@Test
	public void webPagesLoadFromAssetsAndFirstRunReturnsToTheList() {
		WebViewActivity credits = web("credits", null);
		assertEquals("file:///android_asset/www/credits/index.html",
				shadowOf((WebView) credits.findViewById(R.id.webview)).getLastLoadedUrl());

		// The Locale is saved because the tutorial page is picked by the default language. Italian
		// gives it, es_AR gives es (only the language counts), and Canadian French has no page of
		// its own, so it falls back to en.
		java.util.Locale before = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.ITALY);
		assertEquals("file:///android_asset/www/howto/it/index.html",
				shadowOf((WebView) web("tutorial", null).findViewById(R.id.webview)).getLastLoadedUrl());
		java.util.Locale.setDefault(new java.util.Locale("es", "AR"));
		assertEquals("file:///android_asset/www/howto/es/index.html",
				shadowOf((WebView) web("tutorial", null).findViewById(R.id.webview)).getLastLoadedUrl());
		java.util.Locale.setDefault(java.util.Locale.CANADA_FRENCH);
		WebViewActivity tutorial = web("tutorial", "MainActivity");
		// Restored before the remaining assertions, so a failure there cannot leave the changed
		// Locale to later tests. The activity has already loaded its page by this point.
		java.util.Locale.setDefault(before);
		assertEquals("file:///android_asset/www/howto/en/index.html",
				shadowOf((WebView) tutorial.findViewById(R.id.webview)).getLastLoadedUrl());
		// Opened with MainActivity as caller, the back label reads Close. Pressing back turns it
		// grey, starts MainActivity and writes false for the first-run flag. A default of true
		// would show the flag was never written.
		assertEquals("Close", text(tutorial, R.id.titleBarBackText));
		tutorial.onBackPressed();
		assertEquals(app.getResources().getColor(R.color.icons_grey), ((TextView) tutorial.findViewById(R.id.titleBarBackText)).getCurrentTextColor());
		Intent next = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(app.getSharedPreferences("BAZAAR_SHAREDPREFS", 0).getBoolean("BAZAAR_SHAREDPREFS_FIRSTRUN", true));
	}

	@Test
	public void scoresWithoutTokenToastTheWayToConnect() {
		// Built with no extras and no stored token, the scores screen is expected to toast the
		// connect message during setup.
		Robolectric.buildActivity(GameScoresActivity.class).setup();

		assertEquals(app.getString(R.string.scores_no_facebook_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyListsVisitedBazars() {
		// Constructed only for its side effect, before getBazaarHistory is used.
		new AppFinderNotificationReceiver();
		// Each parsed list becomes a bazaar that updateHistory records. A list without a name
		// attribute is expected to be titled From the Crowd, and the one named Station by that
		// name.
		XmlUtil.xmlToBazar("<list><app><id>1</id><name>Museum</name><url>u</url><icon>i</icon>"
				+ "<location>POLYGON ((45.0 7.0))</location></app></list>");
		AppFinderNotificationReceiver.getBazaarHistory().updateHistory(1);
		XmlUtil.xmlToBazar("<list name=\"Station\" location=\"45.06:7.67\"><app><id>5</id><name>Trains</name>"
				+ "<url>u</url><icon>i</icon><location>POLYGON ((45.06 7.67))</location></app></list>");
		AppFinderNotificationReceiver.getBazaarHistory().updateHistory(0);

		HistoryView history = Robolectric.buildActivity(HistoryView.class).setup().get();
		ListView list = history.getListView();
		// Two entries, the unnamed list first. Clicking a row opens MapsActivity with the row's
		// position as the index extra.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.bazarTitle)).getText().toString().startsWith("From the Crowd "));
		row.performClick();
		Intent map = shadowOf(history).getNextStartedActivity();
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(0, map.getIntExtra("index", -1));

		// a row scrolled out of sight shows the next entry
		View recycled = list.getAdapter().getView(1, row, list);
		// Passing row 0 back as convertView checks that the adapter rewrites both the title and
		// the click target, so the reused view now opens index 1.
		assertTrue(((TextView) recycled.findViewById(R.id.bazarTitle)).getText().toString().startsWith("Station "));
		recycled.performClick();
		assertEquals(1, shadowOf(history).getNextStartedActivity().getIntExtra("index", -1));
	}

	/**
	 * commit writes synchronously, so the flag is stored before MainActivity is built with
	 * INIT_ACTIVITY.
	 */
	private MainActivity openMain() {
		app.getSharedPreferences("BAZAAR_SHAREDPREFS", 0).edit().putBoolean("BAZAAR_SHAREDPREFS_FIRSTRUN", false).commit();
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("INIT_ACTIVITY", true)).setup().get();
	}

	@Test
	public void mainWarnsWithoutConnection() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Setting both Wi-Fi and mobile network info to null leaves the shadow ConnectivityManager
		// with no network at all.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		MainActivity main = openMain();

		assertEquals(View.VISIBLE, main.findViewById(R.id.notificationBar).getVisibility());
		assertEquals("No connection", text(main, R.id.notificationbar_text));
	}

	@Test
	public void augmentedRealityWithoutCameraSaysNotSupported() {
		// With no camera set up in the test environment, the screen is expected to hide the
		// preview and show the not-supported image, which must have a drawable set.
		AugmentedRealityActivity ar = Robolectric.buildActivity(AugmentedRealityActivity.class).setup().get();

		assertEquals(View.VISIBLE, ar.findViewById(R.id.arNotSupportedImage).getVisibility());
		assertEquals(View.VISIBLE, ar.findViewById(R.id.arNotSupportedMessage).getVisibility());
		assertEquals(View.GONE, ar.findViewById(R.id.cameraPreview).getVisibility());
		assertTrue(((ImageView) ar.findViewById(R.id.arNotSupportedImage)).getDrawable() != null);
	}
}

/*
 * Exercises the settings screen's Facebook checkbox and the game-score list against the Facebook
 * class's test hooks: a session, canned graph answers keyed by path, and a profile picture. Those
 * hooks are static, so they are cleared before and after every test, and each test sets its
 * answers before launching the app. Logging in stores the token, an activation flag and the
 * profile in the BAZAAR_SHAREDPREFS preferences, which the tests read directly. The profile
 * arrives asynchronously, hence the runUntil waits.
 */
package it.lordato.bazar.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import it.lordato.bazar.appstore.AppStore;
import it.lordato.bazar.core.Game;
import it.lordato.bazar.core.R;
import it.lordato.bazar.device.Device;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Facebook account in the settings, and the game scores. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	private Device device;
	private SharedPreferences prefs;

	@Before
	public void openTheList() {
		// A session left by another test would otherwise be seen here.
		Facebook.setTestSession(null, 0);
		device = new Device(45.0703, 7.6869);
		prefs = device.app.getSharedPreferences("BAZAAR_SHAREDPREFS", 0);
		device.tutorialSeen();
	}

	@After
	public void closeApp() {
		device.shutDown();
		Facebook.setTestSession(null, 0);
		Facebook.setTestGraphData("me", null);
		Facebook.setTestGraphData("me/scores", null);
		Facebook.setTestGraphData("77", null);
		Facebook.setTestPicture(null);
	}

	private CheckBox box() {
		// Looked up on every call, so it finds the checkbox of whichever settings screen is
		// current after going back and reopening.
		return (CheckBox) device.view("facebookCheckbox");
	}

	@Test
	public void facebookLoginWithoutASessionLeavesTheBoxUnchecked() {
		device.launch();
		device.tap("settingsButton");
		// With a null session the login cannot complete: the box stays clear, no token is saved
		// and the user row stays hidden.
		device.tap("facebookCheckbox");

		assertFalse(box().isChecked());
		assertNull(prefs.getString("access_token", null));
		assertEquals(View.GONE, device.view("settingsFacebookUser").getVisibility());
	}

	@Test
	public void facebookLoginKeepsTheProfileAndLogoutForgetsIt() throws Exception {
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		// An 8 by 8 PNG, so the width check below proves the shown icon is this picture.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, picture);
		Facebook.setTestPicture(picture.toByteArray());
		Facebook.setTestSession("token", 0);
		java.util.Calendar born = java.util.Calendar.getInstance();
		// Born 30 years and 10 more days ago, the birthday has already passed this year whatever
		// the run date, so the age must come out as exactly 30, not 29.
		born.add(java.util.Calendar.YEAR, -30);
		born.add(java.util.Calendar.DAY_OF_YEAR, -10);
		// The graph answer gives the birthday as MM/dd/yyyy and the location as an object with a
		// name, and the stored gender, location and age are read back from these.
		Facebook.setTestGraphData("me", "{\"name\":\"Ada\",\"gender\":\"female\",\"birthday\":\""
				+ new java.text.SimpleDateFormat("MM/dd/yyyy").format(born.getTime()) + "\",\"location\":{\"name\":\"Torino\"}}");
		device.launch();
		device.tap("settingsButton");
		device.tap("facebookCheckbox");

		assertTrue(box().isChecked());
		assertEquals("token", prefs.getString("access_token", null));
		assertTrue(prefs.getBoolean("BAZAAR_SHAREDPREFS_FB_ACTIVATED", false));
		assertTrue(device.runUntil(() -> "Ada".equals(prefs.getString("facebook_username", null)), 4000));
		assertEquals("female", prefs.getString("facebook_gender", null));
		assertEquals("Torino", prefs.getString("facebook_location", null));
		assertEquals(30, prefs.getInt("facebook_age", -1));

		TextView user = (TextView) device.view("settingsFacebookUser");
		// The name and picture appear later than the preferences are written, so this wait is
		// longer.
		assertTrue(device.runUntil(() -> user.getVisibility() == View.VISIBLE, 8000));
		assertEquals("Logged as Ada", user.getText().toString());
		assertEquals(8, ((BitmapDrawable) ((ImageView) device.view("settingsFacebookIcon")).getDrawable()).getBitmap().getWidth());

		// the picture is kept for the next opening
		device.back();
		// Reopening the settings must show the same user without a new login, since the profile is
		// read from what was kept.
		device.tap("settingsButton");
		assertEquals("Logged as Ada", ((TextView) device.view("settingsFacebookUser")).getText().toString());
		assertEquals(View.VISIBLE, device.view("settingsFacebookUser").getVisibility());

		// Tapping the checked box logs out; run(300) then lets the screen catch up after the flag
		// clears.
		device.tap("facebookCheckbox");
		assertTrue(device.runUntil(() -> !prefs.getBoolean("BAZAAR_SHAREDPREFS_FB_ACTIVATED", true), 4000));
		device.run(300);
		assertFalse(box().isChecked());
		assertNull(prefs.getString("access_token", null));
		assertEquals(View.GONE, device.view("settingsFacebookUser").getVisibility());
	}

	@Test
	public void facebookLoginKeepsTheNameOfAProfileWithoutBirthdayOrPlace() {
		Facebook.setTestSession("token", 0);
		// A profile with only a name must still log in and show it; a missing birthday and
		// location must not stop the save.
		Facebook.setTestGraphData("me", "{\"name\":\"Ada\"}");
		device.launch();
		device.tap("settingsButton");
		device.tap("facebookCheckbox");

		TextView user = (TextView) device.view("settingsFacebookUser");
		assertTrue(device.runUntil(() -> user.getVisibility() == View.VISIBLE, 8000));
		assertEquals("Logged as Ada", user.getText().toString());
		assertEquals("Ada", prefs.getString("facebook_username", null));
	}

	@Test
	public void scoresListTheGamesWithTheirIcons() {
		Facebook.setTestSession("token", 0);
		// The score comes as a string and the application only by name and id; id 77 is then
		// queried for its logo_url, which points at the local AppStore so the icon can be fetched.
		Facebook.setTestGraphData("me/scores", "{\"data\":[{\"score\":\"1200\",\"application\":{\"name\":\"Chess\",\"id\":\"77\"}}]}");
		Facebook.setTestGraphData("77", "{\"logo_url\":\"http://localhost:" + AppStore.PORT + "/apps/1/icon\"}");
		device.launch();
		device.tap("settingsButton");
		device.tap("facebookCheckbox");
		// Game scores is a visible label, not a view id.
		device.tap("Game scores");

		ListView scores = (ListView) device.view("listOfScores");
		assertTrue(device.runUntil(() -> scores.getAdapter().getCount() == 1, 8000));
		Game chess = (Game) scores.getAdapter().getItem(0);
		assertEquals("Chess", chess.getName());
		assertEquals("1200", chess.getScore());
		assertNotNull(chess.getIcon());
		// A row built from the adapter must carry the score text and the icon as the image view's
		// background.
		View row = scores.getAdapter().getView(0, null, scores);
		assertEquals("1200", ((TextView) row.findViewById(R.id.gameScore)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.gameIcon)).getBackground());
	}
}

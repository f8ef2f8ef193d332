/*
 * Opens the map and the camera view from the main list and checks where the apps end up. launch
 * clears the shared bazar's apps, then builds a fresh Device with or without a first fix and a
 * camera. onMap reads back the titles of the map's item overlays. The map follows its centre when
 * dragged and warns and stays empty without a fix. The augmented-reality view places an injected
 * app by the heading given to the device.
 */
package it.lordato.bazar.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import it.lordato.bazar.core.BazarApp;
import it.lordato.bazar.core.BazarLocationBased;
import it.lordato.bazar.core.R;
import it.lordato.bazar.core.util.XmlUtil;
import it.lordato.bazar.device.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The map of the apps around, and the apps seen through the camera. */
@RunWith(RobolectricTestRunner.class)
public class MapAndArTest {

	private Device device;

	@After
	public void closeApp() {
		device.shutDown();
	}

	private void launch(boolean fix, boolean camera) {
		BazarLocationBased.getBazar().setCurrentApps(new HashMap<CharSequence, BazarApp>());
		device = new Device(45.0703, 7.6869);
		if (!fix) {
			device.loseFix();
		}
		device.setCamera(camera);
		device.tutorialSeen();
		device.launch();
		device.speed = 4;
	}

	/**
	 * Takes the first item of each ItemizedOverlay, sorted by title; other overlays are skipped.
	 */
	private String onMap() {
		MapView map = (MapView) device.current().findViewById(R.id.map);
		List<String> titles = new ArrayList<String>();
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof ItemizedOverlay) {
				titles.add(((ItemizedOverlay<?>) overlay).getItem(0).getTitle());
			}
		}
		Collections.sort(titles);
		return titles.toString();
	}

	@Test
	public void theMapShowsTheAppsAroundItsCentreAndFollowsIt() {
		launch(true, false);
		device.tap("mapButton");
		assertTrue(device.current() instanceof MapsActivity);
		assertTrue(device.runUntil(() -> onMap().equals("[Cafe Menu, Museum Guide, Tram Timetable]"), 12000));
		MapView map = (MapView) device.current().findViewById(R.id.map);
		// GeoPoint uses microdegrees: 45.0703 and 7.6869 times 1,000,000 give 45070300 and
		// 7686900.
		assertEquals(new GeoPoint(45070300, 7686900), map.getMapCenter());
		assertEquals(View.GONE, device.view("locationNotificationBar").getVisibility());

		// at zoom 16 a pixel is some 21.5 microdegrees: this drag takes the centre to the castle
		device.drag(694, -876);
		// 694 × 21.5 ≈ 14,920 microdegrees west and 876 × 21.5 ≈ 18,830 south: the 0.0149 and
		// 0.0188 degrees between the fix and 45.0515, 7.6720, where the other tests find Castle
		// Tour.
		assertTrue(device.runUntil(() -> onMap().equals("[Castle Tour]"), 12000));
	}

	@Test
	public void theMapWarnsWhenNoFixComes() {
		launch(false, false);
		device.tap("mapButton");
		assertTrue(device.runUntil(() -> device.view("notificationBar").getVisibility() == View.VISIBLE, 12000));
		assertEquals("Your location is not available", ((TextView) device.view("notificationbar_text")).getText().toString());
		// Until a fix arrives nothing is placed on the map.
		assertEquals("[]", onMap());

		device.moveTo(45.0703, 7.6869);
		// After the move, the position button must take the new fix and fill the map.
		device.tap("getPositionButton");
		assertTrue(device.runUntil(() -> onMap().equals("[Cafe Menu, Museum Guide, Tram Timetable]"), 12000));
	}

	@Test
	@Config(qualifiers = "ldpi")
	public void augmentedRealityPlacesTheAppAheadAtTheCentre() {
		// The ldpi qualifier runs this test at 120 dpi, which the label width below depends on.
		launch(true, true);
		// Once the three apps are in, a North Tower app is parsed in at latitude 45.0747966:
		// 0.0044966 degrees × about 111,195 m per degree ≈ 500 m.
		assertTrue(device.runUntil(() -> BazarLocationBased.getBazar().getCurrentApps().size() == 3, 16000));
		// 500 m due north of the fix
		XmlUtil.xmlToBazar("<list><app><id>9</id><name>North Tower</name><url>u</url><icon>i</icon>"
				+ "<description>Up the hill</description><location>POLYGON ((45.0747966 7.6869))</location></app></list>");

		device.tap("augmentedRealityButton");
		ViewGroup camera = (ViewGroup) device.view("cameraPreviewWrapper");
		// The app icon is added last to the preview wrapper once apps are placed; child 1 is the
		// label.
		assertTrue(device.runUntil(() -> camera.getChildAt(camera.getChildCount() - 1) instanceof ImageView, 12000));
		ImageView icon = (ImageView) camera.getChildAt(camera.getChildCount() - 1);
		TextView label = (TextView) camera.getChildAt(1);
		int width = device.app.getResources().getDisplayMetrics().widthPixels;

		device.turn(0, -90);
		// With heading 0 the tower, due north, sits exactly at mid-screen.
		assertEquals(width / 2, ((RelativeLayout.LayoutParams) icon.getLayoutParams()).leftMargin);
		// The pattern allows 499 or 500 m with any decimals; the width below is 450 × 120 / 160 =
		// 337.5, cut to 337.
		assertTrue(label.getText().toString(), label.getText().toString().matches("North Tower\\s+(499|500)(\\.\\d+)? m\\nUp the hill"));
		// the label's box is 450 by 110 at 160 dpi, scaled to this screen's 120
		assertEquals(337, label.getLayoutParams().width);

		// a heading of 350 degrees has the tower just right of the centre
		device.turn(350, -90);
		int left = ((RelativeLayout.LayoutParams) icon.getLayoutParams()).leftMargin;
		// At 350 the tower is 10 degrees clockwise of the heading, so it moves right of the
		// centre, by less than 100 pixels.
		assertTrue(left + " at width " + width, left > width / 2 && left < width / 2 + 100);
		assertTrue(label.getText().toString().startsWith("North Tower"));

		device.turn(90, -90);
		// At 90 the tower is a quarter-turn to the left: the icon is more than 100 pixels left of
		// centre and the label is emptied.
		assertTrue(((RelativeLayout.LayoutParams) icon.getLayoutParams()).leftMargin < width / 2 - 100);
		assertEquals("", label.getText().toString());
	}
}

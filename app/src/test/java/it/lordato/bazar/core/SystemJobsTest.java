/*
 * Runs the app through the Device helper, which each test gets freshly launched at one fix with
 * the tutorial already seen, and which is shut down afterwards. One test closes Bazaar from its
 * button and checks that Felix, the foreground service and the process all end. One forces an
 * error inside ApplicationContainer and waits for its crash report. One sends hot-spot broadcasts
 * to the FelixService action and follows the BazarHotSpot singleton and the shared history.
 */
package it.lordato.bazar.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;

import it.lordato.bazar.core.activity.ApplicationContainer;
import it.lordato.bazar.device.Device;

import org.acra.ReportField;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Closing Bazaar, its crash reports, and the hot spot. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

	private Device device;

	@Before
	public void openTheList() {
		device = new Device(45.0703, 7.6869);
		device.tutorialSeen();
		device.launch();
	}

	@After
	public void closeApp() {
		device.shutDown();
	}

	@Test
	public void closeStopsFelixAndEndsTheProcess() throws Exception {
		// Taken before the close, since the foreground check needs the service instance that was
		// running.
		FelixService service = device.felixService();
		device.tap("closeButton");

		FelixService.m_felix.waitForStop(10000);
		assertEquals(Bundle.RESOLVED, FelixService.m_felix.getState());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNull(device.current());
	}

	@Test
	public void handledErrorsAreReported() {
		// With the app list emptied, opening the container at index 0 throws
		// IndexOutOfBoundsException, which must show up among the device's crash reports within 4
		// s.
		FelixService.getApps().clear();
		ApplicationContainer container = Robolectric.buildActivity(ApplicationContainer.class, new Intent().putExtra("index", 0)).setup().get();
		assertTrue(device.runUntil(() -> device.crashReports.stream().anyMatch(
				r -> r.getProperty(ReportField.STACK_TRACE).startsWith("java.lang.IndexOutOfBoundsException")), 4000));

		// with no app shown, Back closes the container
		container.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		container.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(container.isFinishing());
	}

	@Test
	public void aHotSpotFillsItsBazarAndHistoryUntilItGoes() {
		// The history is reached through a static accessor and may already hold entries from the
		// launch, so the test counts from this baseline.
		int visited = AppFinderNotificationReceiver.getBazaarHistory().getHistory().size();
		// Hot-spot news arrives as a broadcast on FelixService's class name with an ACTION extra;
		// the list's name and location attributes become the bazar's name and fix, with 45.06:7.67
		// split into latitude and longitude.
		device.app.sendBroadcast(new Intent(FelixService.class.getName()).putExtra("ACTION", "BAZAR_HOT_SPOT_FOUND")
				.putExtra("xml", "<list name=\"Station\" location=\"45.06:7.67\"><app><id>5</id><name>Trains</name>"
						+ "<url>u</url><icon>i</icon><location>POLYGON ((45.06 7.67))</location></app></list>"));
		device.run(200);

		BazarHotSpot spot = BazarHotSpot.getBazar();
		assertEquals("Station", spot.getBazarName());
		assertEquals(45.06, spot.getLocation().getLatitude(), 1e-9);
		assertEquals(7.67, spot.getLocation().getLongitude(), 1e-9);
		assertTrue(spot.getCurrentApps().containsKey("Trains"));
		assertEquals(visited + 1, AppFinderNotificationReceiver.getBazaarHistory().getHistory().size());
		assertEquals("Station", AppFinderNotificationReceiver.getBazaarHistory().getHistory().get(visited).getHotSpotName());

		device.app.sendBroadcast(new Intent(FelixService.class.getName()).putExtra("ACTION", "BAZAR_HOT_SPOT_GONE"));
		device.run(200);
		// After BAZAR_HOT_SPOT_GONE the app map is null, not empty; the same spot object is read,
		// so the singleton is cleared in place.
		assertNull(spot.getCurrentApps());
	}
}

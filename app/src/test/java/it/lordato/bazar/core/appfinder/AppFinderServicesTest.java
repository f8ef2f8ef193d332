/*
 * Launches the Device helper, which runs the app's Felix framework next to an app store served on
 * localhost. The test then looks up the app finder's OSGi services by name and calls them as other
 * bundles would. Each test sets device, and closeApp shuts it down afterwards. The location test
 * waits through device.runUntil and device.run with millisecond budgets.
 */
package it.lordato.bazar.core.appfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import it.lordato.bazar.appstore.AppStore;
import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.comm.AppsReceiver;
import it.lordato.bazar.core.location.LocationProviderCallback;
import it.lordato.bazar.core.location.LocationProviderInterface;
import it.lordato.bazar.core.osgi.OsgiServiceUtil;
import it.lordato.bazar.device.Device;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app finder's services as the app's Felix runs them, against the store. */
@RunWith(RobolectricTestRunner.class)
public class AppFinderServicesTest {

	private Device device;

	@After
	public void closeApp() {
		// Runs even after a failed assertion, so no test's device outlives it.
		device.shutDown();
	}

	/**
	 * Finds a service in the running framework's bundle context by interface name and by the name
	 * it was registered under.
	 */
	private Object service(Class<?> type, String name) {
		return OsgiServiceUtil.getServiceObjectByName(FelixService.m_felix.getBundleContext(), type.getName(), name);
	}

	/**
	 * A gps Location with only latitude and longitude set.
	 */
	private static Location at(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void appsRestReceiverQueriesTheStoreAndKeepsItsAnswer() throws Exception {
		device = new Device(45.0703, 7.6869).launch();
		AppsReceiver receiver = (AppsReceiver) service(AppsReceiver.class, "AppsRestReceiver");

		// assertSame, not assertEquals, proves the kept String object itself is returned. A NaN
		// latitude makes receiveApps return null.
		String first = receiver.receiveApps(at(45.0703, 7.6869));
		assertTrue(first.contains("<name>Museum Guide</name>"));
		assertSame("a 304 gives the kept answer", first, receiver.receiveApps(at(45.0703, 7.6869)));
		assertNull(receiver.receiveApps(at(Double.NaN, 7.6869)));

		// A bundle download must begin with the bytes P and K, the ZIP signature that every JAR
		// carries.
		InputStream bundle = receiver.getUrlContent("http://localhost:" + AppStore.PORT + "/apps/1/bundle");
		assertEquals('P', bundle.read());
		assertEquals('K', bundle.read());
		bundle.close();
	}

	/** A caller of the location provider that keeps its answers, a fix or an error, in order. */
	private static LocationProviderCallback caller(final List<Object> answers) {
		// Both callbacks append to one list, so the entries follow the order in which the answers
		// arrive.
		return new LocationProviderCallback() {
			public void onLocationAvailable(Location location) {
				answers.add(location);
			}

			public void onLocationError(String error) {
				answers.add(error);
			}
		};
	}

	@Test
	public void locationProviderReportsTheBestFixOrNone() {
		// The device starts without a position, and speed is set only after launch. The first 2000
		// ms request is expected to end with the error text.
		device = new Device(45.0703, 7.6869);
		device.loseFix();
		device.launch();
		device.speed = 4;
		LocationProviderInterface provider = (LocationProviderInterface) service(LocationProviderInterface.class, "LocationProvider");
		List<Object> answers = new ArrayList<Object>();

		provider.requestLocationUpdate(2000, caller(answers));
		assertTrue(device.runUntil(() -> answers.size() == 1, 10000));
		assertEquals("No location Available", answers.get(0));

		// Once the device has moved, the next request answers with the given coordinates, compared
		// within 1e-9 degrees.
		device.moveTo(45.0703, 7.6869);
		provider.requestLocationUpdate(2000, caller(answers));
		assertTrue(device.runUntil(() -> answers.size() == 2, 10000));
		assertEquals(45.0703, ((Location) answers.get(1)).getLatitude(), 1e-9);
		assertEquals(7.6869, ((Location) answers.get(1)).getLongitude(), 1e-9);

		// two callers whose windows overlap are each answered once
		List<Object> first = new ArrayList<Object>();
		// The second request starts 300 ms into the first one's 3000 ms window. The extra second
		// of waiting after the second answer checks that neither caller is answered twice.
		List<Object> second = new ArrayList<Object>();
		provider.requestLocationUpdate(3000, caller(first));
		device.run(300);
		provider.requestLocationUpdate(3000, caller(second));
		assertTrue(device.runUntil(() -> !second.isEmpty(), 10000));
		device.run(1000);
		assertEquals(1, first.size());
		assertEquals(1, second.size());
		assertTrue(first.get(0) instanceof Location);

		// a fix heard before a window does not answer it
		device.loseFix();
		// With the position lost, the third answer in the shared list must be the error text
		// again.
		provider.requestLocationUpdate(2000, caller(answers));
		assertTrue(device.runUntil(() -> answers.size() == 3, 10000));
		assertEquals("No location Available", answers.get(2));
	}
}

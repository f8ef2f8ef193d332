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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs B1 and B2: the app finder's services as the app's Felix runs them, against the store. */
@RunWith(RobolectricTestRunner.class)
public class AppFinderServicesTest {

	private Device device;

	@After
	public void closeApp() {
		device.shutDown();
	}

	private Object service(Class<?> type, String name) {
		return OsgiServiceUtil.getServiceObjectByName(FelixService.m_felix.getBundleContext(), type.getName(), name);
	}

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

		String first = receiver.receiveApps(at(45.0703, 7.6869));
		assertTrue(first.contains("<name>Museum Guide</name>"));
		assertSame("a 304 gives the kept answer", first, receiver.receiveApps(at(45.0703, 7.6869)));
		assertNull(receiver.receiveApps(at(Double.NaN, 7.6869)));

		InputStream bundle = receiver.getUrlContent("http://localhost:" + AppStore.PORT + "/apps/1/bundle");
		assertEquals('P', bundle.read());
		assertEquals('K', bundle.read());
		bundle.close();
	}

	@Test
	public void locationProviderReportsTheBestFixOrNone() {
		device = new Device(45.0703, 7.6869);
		device.loseFix();
		device.launch();
		device.speed = 4;
		LocationProviderInterface provider = (LocationProviderInterface) service(LocationProviderInterface.class, "LocationProvider");
		final Object[] answer = new Object[1];
		LocationProviderCallback callback = new LocationProviderCallback() {
			public void onLocationAvailable(Location location) {
				answer[0] = location;
			}

			public void onLocationError(String error) {
				answer[0] = error;
			}
		};

		provider.requestLocationUpdate(2000, callback);
		assertTrue(device.runUntil(() -> answer[0] != null, 10000));
		assertEquals("No location Available", answer[0]);

		device.moveTo(45.0703, 7.6869);
		answer[0] = null;
		provider.requestLocationUpdate(2000, callback);
		assertTrue(device.runUntil(() -> answer[0] != null, 10000));
		assertEquals(45.0703, ((Location) answer[0]).getLatitude(), 1e-9);
		assertEquals(7.6869, ((Location) answer[0]).getLongitude(), 1e-9);
	}
}

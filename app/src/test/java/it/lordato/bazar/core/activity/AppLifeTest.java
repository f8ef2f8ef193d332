/*
 * Follows apps from the list through install and display to removal, with the app store served
 * locally on AppStore.PORT. Each test builds its own Device, then openTheList resets the shared
 * bazar, FelixService's app list and the bundle manager's list before launching. It waits until
 * the three nearby apps are known. Rows are found by their shown title and bundles by install
 * location. Tests then change the device's providers, Wi-Fi, position or bundle count to see which
 * installed apps stay, idle or are removed.
 */
package it.lordato.bazar.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import it.lordato.bazar.appstore.AppStore;
import it.lordato.bazar.core.Application;
import it.lordato.bazar.core.ApplicationState;
import it.lordato.bazar.core.BazarApp;
import it.lordato.bazar.core.BazarLocationBased;
import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.R;
import it.lordato.bazar.device.Device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.robolectric.RobolectricTestRunner;

/** Running an app from the list, its container, and the policies that remove it. */
@RunWith(RobolectricTestRunner.class)
public class AppLifeTest {

	/**
	 * The bundle locations the store gives the museum and cafe apps; installed() matches these
	 * exactly.
	 */
	private static final String MUSEUM = "http://localhost:" + AppStore.PORT + "/apps/1/bundle";
	private static final String CAFE = "http://localhost:" + AppStore.PORT + "/apps/2/bundle";
	private Device device;

	private void openTheList() {
		// These lists are static and outlive a test, so they are emptied before launch; otherwise
		// apps from an earlier test would count as installed.
		BazarLocationBased.getBazar().setCurrentApps(new HashMap<CharSequence, BazarApp>());
		FelixService.getApps().clear();
		FelixService.bundleManager.getAppsBundle().clear();
		device.tutorialSeen();
		device.launch();
		device.speed = 4;
		// Three apps are around the starting fix; run(500) then lets the list draw its rows.
		assertTrue(device.runUntil(() -> BazarLocationBased.getBazar().getCurrentApps().size() == 3, 16000));
		device.run(500);
	}

	@After
	public void closeApp() {
		device.shutDown();
		Facebook.setTestSession(null, 0);
	}

	private void tap(String name) {
		ListView list = (ListView) device.current().findViewById(R.id.apps_list);
		// Each row is built from the adapter to read its title; the adapter counts header rows but
		// tapRow does not, so the index is shifted back by getHeaderViewsCount.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.firstLine)).getText().toString().equals(name)) {
				device.tapRow(i - list.getHeaderViewsCount());
				return;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	private Bundle installed(String location) {
		for (Bundle b : FelixService.m_felix.getBundleContext().getBundles()) {
			if (b.getLocation().equals(location)) {
				return b;
			}
		}
		// Null once the bundle at that location has been uninstalled, or if it never was
		// installed.
		return null;
	}

	private boolean showing(String app) {
		return device.current() instanceof ApplicationContainer && device.current().getTitle().toString().equals(app);
	}

	@Test
	public void tappingAnAppInstallsAndShowsItAndBackReachesIt() {
		device = new Device(45.0703, 7.6869);
		openTheList();

		tap("Museum Guide");
		assertTrue(device.runUntil(() -> showing("Museum Guide"), 16000));
		// The first tap must install the bundle, start it and register exactly one app.
		assertEquals(Bundle.ACTIVE, installed(MUSEUM).getState());
		assertEquals(1, FelixService.getApps().size());
		assertTrue(FelixService.isInstalled(MUSEUM));

		device.back();
		assertTrue(device.current() instanceof MainActivity);

		// A second tap must reuse the installed bundle: the bundle count stays the same and a
		// shorter wait is enough.
		long bundles = FelixService.m_felix.getBundleContext().getBundles().length;
		tap("Museum Guide");
		assertTrue(device.runUntil(() -> showing("Museum Guide"), 4000));
		assertEquals(bundles, FelixService.m_felix.getBundleContext().getBundles().length);
	}

	@Test
	public void anotherAppCannotRunAnAppThroughTheList() throws Exception {
		device = new Device(45.0703, 7.6869);
		openTheList();
		PackageInfo other = new PackageInfo();
		other.packageName = "org.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// The package must be known to the package manager, or createPackageContext throws
		// NameNotFoundException.
		shadowOf(device.app.getPackageManager()).installPackage(other);

		// An APP_RUN broadcast sent from another package must be ignored: after 3 s the cafe
		// bundle is not installed and the list is still in front.
		device.app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(MainActivity.class.getName())
				.putExtra("ACTION", "APP_RUN").putExtra("BUNDLE_LOCATION", CAFE).putExtra("APP_ID", "2"));
		device.run(3000);
		assertFalse(FelixService.isInstalled(CAFE));
		assertTrue(device.current() instanceof MainActivity);
	}

	@Test
	public void storeAppsOpenTheStoreAndRunsAreToldToFacebook() {
		device = new Device(45.0703, 7.6869);
		// A session valid for one more hour (3,600,000 ms), so the run below can be posted.
		Facebook.setTestSession("token", System.currentTimeMillis() + 3600000);
		openTheList();
		device.tap("settingsButton");
		device.tap("facebookCheckbox");
		device.relaunch();
		// Requests from login and relaunch are dropped so that the first recorded request is the
		// one made by the run.
		Facebook.requests.clear();

		tap("Tram Timetable");
		// Tram Timetable is a store app: instead of a bundle, the list sends an ACTION_VIEW market
		// intent, which the device collects in elsewhere.
		assertTrue(device.runUntil(() -> !device.elsewhere.isEmpty(), 8000));
		Intent store = device.elsewhere.get(0);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=org.example.tram", store.getDataString());
		assertTrue(device.runUntil(() -> !Facebook.requests.isEmpty(), 4000));
		assertTrue(Facebook.requests.get(0).startsWith("POST me/bazaar-s:use"));
		assertTrue(Facebook.requests.get(0).contains("/facebook/3/"));
	}

	@Test
	public void appsGoWhenTheirPlaceOrWifiGoesAndIdleWithoutProviders() {
		device = new Device(45.0703, 7.6869);
		openTheList();
		tap("Museum Guide");
		assertTrue(device.runUntil(() -> showing("Museum Guide"), 16000));
		device.back();
		tap("Cafe Menu");
		assertTrue(device.runUntil(() -> showing("Cafe Menu"), 16000));
		device.back();
		assertEquals(2, FelixService.getApps().size());

		// Without location providers the museum app goes IDLE while the cafe app keeps running;
		// get(0) below is the museum app, the first one started.
		device.setProvidersEnabled(false);
		device.run(500);
		for (Application app : FelixService.getApps()) {
			assertEquals(app.getBundleLocation(), MUSEUM.equals(app.getBundleLocation()) ? ApplicationState.IDLE : ApplicationState.RUNNING, app.getState());
		}
		device.setProvidersEnabled(true);
		device.run(500);
		assertEquals(ApplicationState.RUNNING, FelixService.getApps().get(0).getState());

		// Turning Wi-Fi off removes the cafe app only; the museum app stays installed.
		device.setWifiEnabled(false);
		assertTrue(device.runUntil(() -> installed(CAFE) == null, 8000));
		assertTrue(FelixService.isInstalled(MUSEUM));
		assertFalse(FelixService.isInstalled(CAFE));

		device.setWifiEnabled(true);
		// At the new position the museum is no longer around, so after a refresh its bundle goes
		// too and no app is left.
		device.moveTo(45.0515, 7.6720);
		device.pull();
		assertTrue(device.runUntil(() -> installed(MUSEUM) == null, 16000));
		assertEquals(0, FelixService.getApps().size());
	}

	/**
	 * A bundle jar with only a manifest and no classes; each n gives its own symbolic name, since
	 * Felix refuses a second bundle with the same symbolic name and version.
	 */
	private static ByteArrayInputStream emptyBundle(int n) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "other.app" + n);
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, manifest).close();
		return new ByteArrayInputStream(jar.toByteArray());
	}

	@Test
	public void theTenthAppMakesRoomByRemovingOneNoLongerAround() throws Exception {
		device = new Device(45.0703, 7.6869);
		openTheList();
		tap("Museum Guide");
		assertTrue(device.runUntil(() -> showing("Museum Guide"), 16000));
		device.back();
		// This bundle's location belongs to no app around the fix, so it is the one expected to be
		// removed.
		Bundle gone = FelixService.m_felix.getBundleContext().installBundle("http://elsewhere/app.jar", emptyBundle(0));
		FelixService.bundleManager.getAppsBundle().add(gone);
		// i from 1 to 8 adds eight more: the museum bundle, gone and these eight make the ten
		// checked below.
		for (int i = 1; i < 9; i++) {
			FelixService.bundleManager.getAppsBundle().add(
					FelixService.m_felix.getBundleContext().installBundle("http://elsewhere/app" + i + ".jar", emptyBundle(i)));
		}
		assertEquals(10, FelixService.bundleManager.getAppsBundle().size());

		// Installing the eleventh app must uninstall gone and keep the museum, which is still
		// around.
		tap("Cafe Menu");
		assertTrue(device.runUntil(() -> showing("Cafe Menu"), 16000));
		assertEquals(Bundle.UNINSTALLED, gone.getState());
		assertTrue(FelixService.isInstalled(MUSEUM));
		assertNull(installed("http://elsewhere/app.jar"));
	}
}

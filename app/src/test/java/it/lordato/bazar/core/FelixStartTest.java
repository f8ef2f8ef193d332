/*
 * Drives the app's startup end to end on Robolectric: the splash asks for FelixService, the test
 * creates that service itself, and then polls the main looper until the splash opens MainActivity.
 * Once up, it inspects the Felix framework held in FelixService's static fields, checking bundle
 * states and the iPOJO instances reached through their Architecture services. The static started
 * and isIntentArrived flags are shared with the splash, so each test clears them first. A second
 * splash after the start, and destroying the service, show how that shared state is read and
 * released.
 */
package it.lordato.bazar.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import it.lordato.bazar.core.activity.InitSplashScreen;
import it.lordato.bazar.core.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The splash starts FelixService, Felix brings every raw bundle up, and MainActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class FelixStartTest {

	@Test
	public void splashStartsFelixWithEveryBundleAndOpensTheList() throws Exception {
		// The flags are static and survive earlier tests; a set flag changes what the splash does,
		// as the second splash below shows.
		FelixService.started = false;
		FelixService.isIntentArrived = false;
		InitSplashScreen splash = Robolectric.buildActivity(InitSplashScreen.class).setup().get();
		Intent service = shadowOf(splash).getNextStartedService();
		// Robolectric records started services without running them, so the service is built from
		// the splash's own intent and created here.
		ServiceController<FelixService> felix = Robolectric.buildService(FelixService.class, service).create();

		Intent next = null;
		// Up to 200 rounds of 50 ms, about 10 seconds: the sleep lets Felix's own threads work and
		// idle() runs whatever they posted to the main looper.
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull("MainActivity was not opened", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		BundleContext context = FelixService.m_felix.getBundleContext();
		List<String> notActive = new ArrayList<String>();
		for (Bundle b : context.getBundles()) {
			if (b.getState() != Bundle.ACTIVE) {
				notActive.add(b.getSymbolicName());
			}
		}
		assertEquals(14, context.getBundles().length);
		assertEquals("[]", notActive.toString());

		List<String> valid = new ArrayList<String>();
		// The Architecture type lives in a bundle's class loader, so it is loaded through the
		// service object's loader and called by reflection instead of being cast.
		for (ServiceReference r : context.getServiceReferences("org.apache.felix.ipojo.architecture.Architecture", null)) {
			Object architecture = context.getService(r);
			ClassLoader ipojo = architecture.getClass().getClassLoader();
			Object instance = ipojo.loadClass("org.apache.felix.ipojo.architecture.Architecture")
					.getMethod("getInstanceDescription").invoke(architecture);
			Class<?> description = ipojo.loadClass("org.apache.felix.ipojo.architecture.InstanceDescription");
			// Instances whose getState returns 2 are counted as valid.
			if (Integer.valueOf(2).equals(description.getMethod("getState").invoke(instance))) {
				valid.add((String) description.getMethod("getName").invoke(instance));
			}
		}
		assertEquals(10, valid.size());
		assertNotNull(shadowOf(felix.get()).getLastForegroundNotification());

		// With the framework already up, a fresh splash starts MainActivity as soon as it is set
		// up, with no polling.
		InitSplashScreen again = Robolectric.buildActivity(InitSplashScreen.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		felix.destroy();
		assertTrue(shadowOf(felix.get()).isForegroundStopped());
		// A stopped OSGi framework returns to the RESOLVED state; waitForStop gives it up to ten
		// seconds.
		FelixService.m_felix.waitForStop(10000);
		assertEquals(Bundle.RESOLVED, FelixService.m_felix.getState());
	}

	@Test
	public void splashOpensTheListAfterTwelveSecondsWithoutTheFramework() throws Exception {
		FelixService.started = false;
		FelixService.isIntentArrived = false;
		InitSplashScreen splash = Robolectric.buildActivity(InitSplashScreen.class).setup().get();

		// No service is created in this test, so the splash can only fall back on its timer:
		// nothing after 11 s, then up to 60 more checks of 100 ms, so MainActivity must open
		// between 11 and 17 s.
		Thread.sleep(11000);
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		Intent next = null;
		for (int i = 0; i < 60 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}

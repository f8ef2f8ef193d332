/*
 * Tests rules of the core that need no running framework: which installed bundle CoreUtil picks to
 * evict, when two Application values are equal, how BazaarLocationManager ranks two locations, and
 * how SettingsActivity counts an age. Bundles and factories are dynamic proxies, so only the
 * methods the code under test calls need an answer.
 */
package it.lordato.bazar.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import it.lordato.bazar.core.Application;
import it.lordato.bazar.core.BazarApp;
import it.lordato.bazar.core.activity.SettingsActivity;
import it.lordato.bazar.core.view.ApplicationFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	/**
	 * A Bundle proxy that answers getLocation with the given string and returns null for every
	 * other method.
	 */
	private static Bundle bundleAt(final String location) {
		return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class[] { Bundle.class },
				(proxy, method, args) -> method.getName().equals("getLocation") ? location : null);
	}

	@Test
	public void victimIsTheFirstBundleNoLongerAroundElseTheFirst() {
		Bundle near = bundleAt("http://store/near.jar");
		Bundle gone = bundleAt("http://store/gone.jar");
		HashMap<CharSequence, BazarApp> around = new HashMap<CharSequence, BazarApp>();
		around.put("http://store/near.jar", new BazarApp("http://store/near.jar", "Near", ""));

		// near's location is a key of around and gone's is not, so gone is picked even though near
		// comes first in the list.
		assertSame(gone, CoreUtil.selectVictim(new ArrayList<Bundle>(Arrays.asList(near, gone)), around));
		assertSame(near, CoreUtil.selectVictim(new ArrayList<Bundle>(Arrays.asList(near)), around));
	}

	@Test
	public void installedAppsMatchByBundleAndLocationWhateverTheirFactory() {
		// Every proxy method returns the proxy's identity hash, so this factory differs from the
		// null factory of probe. Equality must still hold. The String built with new shows that
		// locations are compared by value, not by identity.
		ApplicationFactory factory = (ApplicationFactory) Proxy.newProxyInstance(ApplicationFactory.class.getClassLoader(),
				new Class[] { ApplicationFactory.class }, (proxy, method, args) -> System.identityHashCode(proxy));
		Application installed = new Application(factory, 7, "http://store/a.jar");
		Application probe = new Application(null, 7, new String("http://store/a.jar"));

		assertEquals(installed, probe);
		assertTrue(new HashSet<Application>(Arrays.asList(installed)).contains(probe));
		// A different bundle id, 8, breaks equality at the same location.
		assertNotEquals(installed, new Application(null, 8, "http://store/a.jar"));
	}

	private static Location fix(String provider, long time, float accuracy) {
		Location l = new Location(provider);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void betterLocationWeighsAgeAccuracyAndProvider() {
		// best is a gps reading at time now with accuracy 30. A reading 121 s newer wins even at
		// 900, and one 121 s older loses even at 1. A network reading 1 s older wins at 15 because
		// it is more accurate. A reading 1 s newer at 100 wins only from the same provider, and at
		// 250 it loses even from gps.
		long now = 1_000_000_000L;
		Location best = fix("gps", now, 30);

		assertTrue(BazaarLocationManager.isBetterLocation(best, null));
		assertTrue(BazaarLocationManager.isBetterLocation(fix("network", now + 121_000, 900), best));
		assertFalse(BazaarLocationManager.isBetterLocation(fix("gps", now - 121_000, 1), best));
		assertTrue(BazaarLocationManager.isBetterLocation(fix("network", now - 1000, 15), best));
		assertTrue(BazaarLocationManager.isBetterLocation(fix("gps", now + 1000, 100), best));
		assertFalse(BazaarLocationManager.isBetterLocation(fix("network", now + 1000, 100), best));
		assertFalse(BazaarLocationManager.isBetterLocation(fix("gps", now + 1000, 250), best));
	}

	/**
	 * A date the given years back from today, shifted by plusDays. A negative plusDays puts this
	 * year's birthday already behind.
	 */
	private static Calendar yearsAgo(int years, int plusDays) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -years);
		c.add(Calendar.DAY_OF_YEAR, plusDays);
		return c;
	}

	@Test
	public void ageCountsOnlyBirthdaysAlreadyPassed() {
		// Ten days past the thirtieth birthday gives 30, and ten days short of it gives 29.
		assertEquals(30, SettingsActivity.getAge(yearsAgo(30, -10).getTime()));
		assertEquals(29, SettingsActivity.getAge(yearsAgo(30, 10).getTime()));
	}

	@Test(expected = IllegalArgumentException.class)
	public void ageRejectsABirthInTheFuture() {
		// A birth date one day ahead throws IllegalArgumentException instead of returning an age
		// of zero or less.
		SettingsActivity.getAge(yearsAgo(0, 1).getTime());
	}
}

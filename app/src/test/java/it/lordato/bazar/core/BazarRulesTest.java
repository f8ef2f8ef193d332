/*
 * Feeds store answers in the list format through XmlUtil.xmlToBazar and checks what lands in the
 * shared BazarLocationBased singleton, then how History reacts to it. xmlToBazar refills that one
 * shared object instead of making a new one. So each test reads whatever the last parse left, and
 * the history test relies on a second parse changing the singleton between calls.
 */
package it.lordato.bazar.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import it.lordato.bazar.core.util.XmlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store's answers as the app reads them, and the history they leave. */
@RunWith(RobolectricTestRunner.class)
public class BazarRulesTest {

	/**
	 * The first app is complete; the second lacks both icon and description, and the first test
	 * expects it to be dropped.
	 */
	static final String TWO_APPS = "<list>"
			+ "<app><id>1</id><name>Museum</name><url>http://store/a.jar</url><icon>http://store/a.png</icon>"
			+ "<description>Guide</description><location>POLYGON ((45.0 7.0, 45.2 7.4))</location></app>"
			+ "<app><id>2</id><name>NoIcon</name><url>http://store/b.jar</url>"
			+ "<location>POLYGON ((1.0 1.0))</location></app></list>";

	@Test
	public void storeListFillsTheLocationBasedBazarSkippingIncompleteApps() {
		Bazar bazar = XmlUtil.xmlToBazar(TWO_APPS);

		assertSame(BazarLocationBased.getBazar(), bazar);
		assertEquals(1, bazar.getCurrentApps().size());
		BazarApp app = bazar.getCurrentApps().get("Museum");
		assertEquals("http://store/a.jar", app.getUrl());
		assertEquals(1L, app.getId());
		// The expected position is the mean of the polygon's two points: (45.0 + 45.2) / 2 = 45.1
		// and (7.0 + 7.4) / 2 = 7.2.
		assertEquals(45.1, app.getLocation().getLatitude(), 1e-4);
		assertEquals(7.2, app.getLocation().getLongitude(), 1e-4);
	}

	@Test
	public void indentedListsWithEntitiesAreReadAsWritten() {
		Bazar bazar = XmlUtil.xmlToBazar("<list>\n  <app>\n    <id>3</id>\n    <name>Caff&egrave; Torino</name>\n"
				+ "    <url>http://store/c.jar?v=1&amp;lang=it</url>\n    <icon>http://store/c.png</icon>\n"
				+ "    <location>POLYGON ((45.0 7.0))</location>\n  </app>\n</list>");

		// &egrave; is not one of XML's predefined entities, so this lookup holds only while the
		// parser accepts such named entities; the indentation around each value must not end up in
		// the name or URL either.
		BazarApp app = bazar.getCurrentApps().get("Caffè Torino");
		assertEquals(3L, app.getId());
		assertEquals("http://store/c.jar?v=1&lang=it", app.getUrl());
	}

	@Test
	public void malformedAnswerGivesNoBazar() {
		// An unclosed answer yields null rather than an exception, so callers must check the
		// result for null.
		assertNull(XmlUtil.xmlToBazar("<list><app>"));
	}

	@Test
	public void historyRecordsTheSameBazarOnce() {
		History history = new History();
		XmlUtil.xmlToBazar(TWO_APPS);
		BazarLocationBased.getBazar().setLocation(new Location("gps"));

		// Recording the same bazar twice returns true and then false; only after the reparse
		// renames the app does a second entry appear.
		assertTrue(history.updateHistory(1));
		assertFalse(history.updateHistory(1));
		XmlUtil.xmlToBazar(TWO_APPS.replace("Museum", "Zoo"));
		assertTrue(history.updateHistory(1));
		assertEquals(2, history.getHistory().size());
	}
}

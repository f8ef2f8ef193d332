/*
 * Checks the main list against the apps known around the Device's fix, reading rows back from the
 * list adapter and the text of the in-app notification bar. The setup clears the shared
 * BazarLocationBased apps so every test waits for its own first lookup. Later tests move the
 * device, pull the list, or stop and restart the iPOJO instance that fetches apps, then wait for
 * the list or the bar to show the new result. Reaching that instance goes through its Architecture
 * service and reflection.
 */
package it.lordato.bazar.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.lordato.bazar.core.AppFinderNotificationReceiver;
import it.lordato.bazar.core.BazarLocationBased;
import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.R;
import it.lordato.bazar.device.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.robolectric.RobolectricTestRunner;

/** The apps around the phone in the list, and pulling the list to look again. */
@RunWith(RobolectricTestRunner.class)
public class AppsAroundTest {

	private Device device;

	@Before
	public void openTheList() {
		BazarLocationBased.getBazar().setCurrentApps(new java.util.HashMap<CharSequence, it.lordato.bazar.core.BazarApp>());
		device = new Device(45.0703, 7.6869);
		device.tutorialSeen();
		device.launch();
		device.speed = 4;
	}

	@After
	public void closeApp() {
		device.shutDown();
	}

	/**
	 * Reads the title line of every row; listed(line) reads any text view of the row by id.
	 */
	private List<String> listed() {
		return listed(R.id.firstLine);
	}

	private List<String> listed(int line) {
		ListView list = (ListView) device.current().findViewById(R.id.apps_list);
		List<String> names = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(line)).getText().toString());
		}
		// Sorted so the checks do not depend on the adapter's order.
		java.util.Collections.sort(names);
		return names;
	}

	private String bar() {
		View bar = device.current().findViewById(R.id.notificationBar);
		// An empty string when the bar is hidden, so the checks compare only a shown message.
		return bar.getVisibility() == View.VISIBLE ? ((TextView) bar.findViewById(R.id.notificationbar_text)).getText().toString() : "";
	}

	@Test
	public void theListShowsTheAppsAroundTheFix() {
		assertTrue(device.current() instanceof MainActivity);
		assertTrue(device.runUntil(() -> !listed().isEmpty(), 16000));

		assertEquals("[Cafe Menu, Museum Guide, Tram Timetable]", listed().toString());
		assertEquals("[Next trams at the stop, Rooms and works of the museum, Today's menu of the cafe in the square]",
				listed(R.id.secondLine).toString());
		assertEquals(3, BazarLocationBased.getBazar().getCurrentApps().size());
		// The lookup also adds one history entry and posts notification 101 with the
		// new-application text, while the bar stays hidden.
		assertEquals(1, AppFinderNotificationReceiver.getBazaarHistory().getHistory().size());
		NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(device.app.getString(R.string.new_application),
				shadowOf(shadowOf(nm).getNotification(101)).getContentText().toString());
		assertEquals("", bar());
	}

	@Test
	public void theFinderLooksAgainOnceItsStoreIsBack() throws Exception {
		assertTrue(device.runUntil(() -> !listed().isEmpty(), 16000));
		BundleContext context = FelixService.m_felix.getBundleContext();
		// The LDAP filter picks the Architecture service of the AppsRestReceiver instance;
		// getInstance on its description gives the running instance itself, whose stop and start
		// are called by reflection because its class lives in a bundle's loader.
		ServiceReference[] refs = context.getServiceReferences("org.apache.felix.ipojo.architecture.Architecture",
				"(architecture.instance=AppsRestReceiver)");
		Object architecture = context.getService(refs[0]);
		Object description = architecture.getClass().getMethod("getInstanceDescription").invoke(architecture);
		Object store = description.getClass().getMethod("getInstance").invoke(description);

		// the finder loses the store it needs, then has it again
		store.getClass().getMethod("stop").invoke(store);
		// The move happens while the store is stopped, so the new list can only come from the look
		// made once it starts again.
		device.moveTo(45.0515, 7.6720);
		store.getClass().getMethod("start").invoke(store);
		assertTrue(device.runUntil(() -> listed().toString().equals("[Castle Tour]"), 16000));
	}

	@Test
	public void pullingTheListLooksAgainAndWarns() {
		assertTrue(device.runUntil(() -> !listed().isEmpty(), 16000));
		PullToRefreshListView list = (PullToRefreshListView) device.current().findViewById(R.id.apps_list);

		device.moveTo(45.0515, 7.6720);
		device.pull();
		// The pull shows the header in its refreshing state at once; it hides again only after the
		// new list arrives, and the last-update line is then set.
		assertEquals(View.VISIBLE, list.findViewById(R.id.header).getVisibility());
		assertEquals("Refreshing…", ((TextView) list.findViewById(R.id.text)).getText().toString());
		assertTrue(device.runUntil(() -> listed().toString().equals("[Castle Tour]"), 16000));
		assertTrue(device.runUntil(() -> list.findViewById(R.id.header).getVisibility() == View.GONE, 8000));
		assertTrue(((TextView) list.findViewById(R.id.textLastUpdate)).getText().toString().startsWith("Last update:"));

		// No apps lie around 44.0, 8.0, which the bar must report.
		device.moveTo(44.0, 8.0);
		device.pull();
		assertTrue(device.runUntil(() -> bar().equals("No apps around you"), 16000));

		device.setConnected(false);
		device.pull();
		assertTrue(device.runUntil(() -> bar().equals("No connection"), 8000));

		// The connection is restored first, so the bar's message can only come from the missing
		// providers.
		device.setConnected(true);
		device.setProvidersEnabled(false);
		device.pull();
		assertTrue(device.runUntil(() -> bar().equals("No location provider enabled"), 8000));
	}
}

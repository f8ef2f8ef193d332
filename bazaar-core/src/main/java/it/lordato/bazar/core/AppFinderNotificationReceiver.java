/*
 * Handles broadcasts whose action is "it.lordato.bazar.core.FelixService" and acts on their ACTION
 * extra. A found hot spot loads the "xml" extra through XmlUtil and records history slot 0. A
 * location refresh loads or clears the location-based bazar, stores the sent location and records
 * slot 1. When History reports a change it also raises a status-bar notification; it then forwards
 * a refresh to LocationDependentLTM and posts a sticky APPS_REFRESHED broadcast. A gone hot spot
 * clears the hot-spot apps. State lives in the two Bazar singletons and a static History shared by
 * all receiver instances.
 */
package it.lordato.bazar.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import it.lordato.bazar.core.util.XmlUtil;
import it.lordato.bazar.core.view.LocationDependentLTM;

import java.util.logging.Logger;

/**
 * The class receives the messages about detected applications and forwards
 * them to the LifeTimeManager service.
 * 
 */
public class AppFinderNotificationReceiver extends BroadcastReceiver {

	/**
	 * The Application ID for the notification
	 */
	private static final int APPLICATION_NOTIFICATION_ID = 101;

	/**
	 * The Logger object for this class
	 */
	private static final Logger logger = Logger
			.getLogger(AppFinderNotificationReceiver.class.getName());

	/**
	 * The history management object for this class.
	 */
	private static History bazaarHistory;

	/**
	 * The constructor.
	 */
	public AppFinderNotificationReceiver() {
		// Every construction replaces the shared static History, so getBazaarHistory returns the
		// one made by the most recently created receiver, and null before any receiver exists.
		bazaarHistory = new History();
	}

	/**
	 * Return the history object initialised inside this class.
	 * 
	 * @return History: the history of the applications
	 */
	public static History getBazaarHistory() {
		return bazaarHistory;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// check for sticky facility and remove it
		boolean sticky = isInitialStickyBroadcast();
		// A sticky broadcast stays stored after delivery, so it is removed here to keep it from
		// being handed again to receivers registered later.
		if (sticky) {
			context.removeStickyBroadcast(intent);
		}
		logger.info("received intent:" + intent.getAction() + " sticky "
				+ sticky);
		if (intent.getAction().equals("it.lordato.bazar.core.FelixService")) {
			// retrieve the message
			String action = intent.getExtras().getString(BazarConstants.ACTION);
			logger.info(" received intent with action: " + action);

			// Matched ignoring case, whereas the gone branch below matches BAZAR_HOT_SPOT_GONE
			// case-sensitively.
			if (action.equalsIgnoreCase(BazarConstants.BAZAR_HOT_SPOT_FOUND)) {
				// load immediately the detected applications
				XmlUtil.xmlToBazar(intent.getExtras().getString("xml"));
				// A null app map after parsing is taken as a failed load and only logged; History
				// is left untouched.
				if (BazarHotSpot.getBazar().getCurrentApps() == null) {
					logger.info("error loading hotSpot xml");
				} else {
					if (!BazarHotSpot.getBazar().getCurrentApps().isEmpty()) {
						// History slot 0 is only updated when at least one hot-spot app was
						// loaded, and its result is ignored, so hot spots never raise a
						// notification here.
						bazaarHistory.updateHistory(0);
					}

				}
			} else if (action
					.equalsIgnoreCase(BazarConstants.REFRESH_LOCATION_BASED_APPS)) {
				logger.info("refresh location based apps");
				// An empty "xml" extra means no apps nearby: the location-based map is set to null
				// instead of being parsed.
				if (!intent.getExtras().getString("xml").equals("")) {
					XmlUtil.xmlToBazar(intent.getExtras().getString("xml"));
				} else {
					BazarLocationBased.getBazar().setCurrentApps(null);
				}

				if (BazarLocationBased.getBazar().getCurrentApps() != null) {
					if (!BazarLocationBased.getBazar().getCurrentApps()
							.isEmpty()) {
						// The location extra is stored only when apps were found, so an empty or
						// cleared refresh keeps the previous location.
						Location location = intent.getExtras()
								.getParcelable("location");
						BazarLocationBased.getBazar().setLocation(location);
						// The notification fires only when History reports that slot 1 changed,
						// not on every refresh.
						boolean updated = bazaarHistory.updateHistory(1);
						if (updated) {
							sendNotification(context);
						}
					}
				}
				// The lifetime manager is told whenever the map exists, even when it is empty, but
				// not after it was cleared to null.
				if (BazarLocationBased.getBazar().getCurrentApps() != null) {
					notifyLifeTimeManager(context);
				}

				Intent intent2 = new Intent("it.lordato.bazar.core.activity.MainActivity");
				intent2.putExtra(BazarConstants.ACTION,
						BazarConstants.APPS_REFRESHED);
				// Sent as sticky on every refresh, whatever the outcome, so a MainActivity
				// receiver registered later still sees APPS_REFRESHED.
				context.sendStickyBroadcast(intent2);

			} else if (action.equals(BazarConstants.BAZAR_HOT_SPOT_GONE)) {
				// Only the hot-spot apps are dropped; History and the location-based bazar keep
				// their contents.
				BazarHotSpot.getBazar().setCurrentApps(null);
			}
		}
	}

	/**
	 * The method notify the life time manager service about new apps inside its
	 * location
	 * 
	 * @param context
	 */
	protected void notifyLifeTimeManager(Context context) {
		logger.info("send intent to LocationDependentLTM");
		// The action string is the fully qualified name of LocationDependentLTM, so the receiving
		// side must filter on exactly that name.
		Intent refreshIntentLTM = new Intent(LocationDependentLTM.class
				.getName());
		refreshIntentLTM.putExtra(BazarConstants.ACTION,
				BazarConstants.REFRESH_LOCATION_BASED_APPS);
		context.sendBroadcast(refreshIntentLTM);
	}

	/**
	 * The method send a new notification to the system for informing about the
	 * last detected applications.
	 * 
	 * @param context
	 */
	protected void sendNotification(Context context) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.icon, "Bazaar",
				System.currentTimeMillis());
		// Auto-cancel removes the notification once tapped, and DEFAULT_ALL asks for the default
		// sound, vibration and lights.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;

		Intent mIntent;
		// Tapping opens this package's own launch activity; request code 0 and flags 0 make
		// repeated calls yield the same PendingIntent.
		mIntent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		PendingIntent contentIntent = PendingIntent.getActivity(context
				.getApplicationContext(), 0, mIntent, 0);

		notification.setLatestEventInfo(context.getApplicationContext(),
				"Bazaar",
				context.getApplicationContext().getString(
						R.string.new_application), contentIntent);
		// Reusing the fixed ID 101 replaces any earlier Bazaar notification instead of stacking a
		// new one.
		notificationManager.notify(APPLICATION_NOTIFICATION_ID, notification);
	}
}

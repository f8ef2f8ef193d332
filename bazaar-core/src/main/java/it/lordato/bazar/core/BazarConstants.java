/*
 * String keys and values passed between components on one device. ACTION names an intent extra
 * whose values are the other action constants. The SHAREDPREFS strings name a preferences file and
 * its keys.
 */
package it.lordato.bazar.core;

/**
 * Some string or digit constants shared between different parts of the bazaar
 * system on a single device.
 * 
 */
public class BazarConstants {

	public static final String BAZAAR_INIT_ACTIVITY = "INIT_ACTIVITY";

	public static final String APP_RUN = "APP_RUN";

	public static final String BUNDLE_LOCATION = "BUNDLE_LOCATION";

	/**
	 * Used as the extra name carrying values such as BAZAR_HOT_SPOT_FOUND,
	 * REFRESH_LOCATION_BASED_APPS, BAZAR_HOT_SPOT_GONE and APPS_REFRESHED.
	 */
	public static final String ACTION = "ACTION";

	public static final String NOTIFICATION_INFO = "NOTIFICATION_INFO";

	public static final String NOTIFICATION_WARNING = "NOTIFICATION_WARNING";

	public static final String BAZAR_HOT_SPOT_FOUND = "BAZAR_HOT_SPOT_FOUND";

	public static final String BAZAR_HOT_SPOT_GONE = "BAZAR_HOT_SPOT_GONE";

	public static final String REFRESH_LOCATION_BASED_APPS = "REFRESH_LOCATION_BASED_APPS";

	public static final String APPS_REFRESHED = "APPS_REFRESHED";

	public static final String APP_GUI_ADD = "APP_GUI_ADD";

	public static final String APP_GUI_REMOVE = "APP_GUI_REMOVE";

	public static final String APP_ID = "APP_ID";

	public static final String FRAMEWORK_STARTED = "FRAMEWORK_STARTED";

	/**
	 * The preferences file name; the three constants below are keys within it.
	 */
	public static final String SHAREDPREFS = "BAZAAR_SHAREDPREFS";
	public static final String SHAREDPREFS_LAST_UPDATED = "BAZAAR_SHAREDPREFS_LAST_UPDATED";
	public static final String SHAREDPREFS_FIRSTRUN = "BAZAAR_SHAREDPREFS_FIRSTRUN";
	public static final String SHAREDPREFS_FB_ACTIVATED = "BAZAAR_SHAREDPREFS_FB_ACTIVATED";
}

/*
 * Declares two lookups that return text for a location, one bounded by a radius.
 */
package it.lordato.bazar.core.appfinder.comm;

import android.location.Location;

public interface AppsReceiver {
	public String receiveApps(Location currentLocation);
	public String receiveAppsWithinArea(Location location, double radius);
}

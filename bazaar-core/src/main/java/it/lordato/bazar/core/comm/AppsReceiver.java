package it.lordato.bazar.core.comm;

import android.location.Location;

import java.io.InputStream;

/**
 * Interface to be implemented by classes responsible for retrieving the apps
 * according to the chosen implementation of interaction with the App Store.
 * 
 * 
 */
public interface AppsReceiver {

	/**
	 * Retrieve Apps according to the current Location.
	 * 
	 * @param currentLocation
	 *            , containing all the needed location properties.
	 * @return the necessary app information.
	 */
	public String receiveApps(Location currentLocation);

	/**
	 * Retrieve Apps according to the current Location within an area
	 * 
	 * @param currentLocation
	 *            , containing all the needed location properties.
	 * @param areaRadius
	 *            , the size of the area for filtering the query output. The
	 *            radius is expressed in meters.
	 * @return the necessary app information.
	 */
	public String receiveAppsWithinArea(Location currentLocation,
			double areaRadius);

	/**
	 * Opens the given URL and returns its content as a stream, leaving reading and closing to the
	 * caller. What a failed fetch returns is left to each implementation.
	 */
	public InputStream getUrlContent(String url);

}

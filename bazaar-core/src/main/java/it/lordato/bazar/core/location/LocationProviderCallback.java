package it.lordato.bazar.core.location;

import android.location.Location;

/**
 * Callback to be passed when requesting a location update through the
 * {@link LocationProviderInterface}.
 * 
 * 
 */
public interface LocationProviderCallback {
	/**
	 * Callback method being called when the location is successfully received
	 * or when the device's location is known (only in one-shot case)
	 * 
	 * @param currentLocation
	 *            location received from the location provider
	 */
	public void onLocationAvailable(Location currentLocation);

	/**
	 * Callback method being called when the {@link LocationProvider} cannot
	 * provide the real device's location
	 * 
	 * @param errorMessage
	 *            string containing the message associated with the error
	 *            occurred
	 */
	public void onLocationError(String errorMessage);
}

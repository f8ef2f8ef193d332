package it.lordato.bazar.core.util;

import android.location.Location;

import java.util.Date;
import java.util.logging.Logger;

public class BazaarLocationManager {

	/**
	 * 1000 ms * 60 * 2 = 120000 ms.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	private static final Logger logger = Logger.getLogger(BazaarLocationManager.class.getName());
	
	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the
	 *            new one
	 * @return true if the new one is more accurate, false otherwise
	 */
	public static boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean result;
		
		// A null current fix always loses. The new location itself must not be null.
		if (currentBestLocation == null) {
			//if there is no "current best location" always sent the new location
			logger.info("currentBestLocation == null");
			result = true;

		} else {
			logger.info("current location date "+new Date(location.getTime()));
			logger.info("currentBestLocation date "+new Date(currentBestLocation.getTime()));
			
			/**
			 * checks whether the new location fix is newer or older of a delta of
			 * {@value #TWO_MINUTES}
			 */
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// A fix more than two minutes newer wins whatever its accuracy, and one more than two
			// minutes older always loses. Only fixes within two minutes reach the accuracy checks.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				logger.info("isSignificantlyNewer");
				return true;
			} else if (isSignificantlyOlder) {
				logger.info("(isSignificantlyOlder");
				return false;
			}

			// Check whether the new location fix is more or less accurate
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
					.getAccuracy());
			// Accuracy is a radius in meters, so a positive delta means the new fix is worse. The
			// int cast truncates toward zero: 10.7 - 10.2 = 0.5 becomes 0, so the two fixes count
			// as equally accurate.
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			// Worse by more than 200 m. A newer fix from the same provider is still accepted up to
			// this margin.
			boolean isSignificantlyLessAccurate = accuracyDelta > 200;

			// Check if the old and new location are from the same provider
			boolean isFromSameProvider = isSameProvider(location.getProvider(),
					currentBestLocation.getProvider());

			logger.info("isNewer: "+isNewer);
			logger.info("isLessAccurate: "+isLessAccurate);
			logger.info("isMoreAccurate: "+isMoreAccurate);
			logger.info("isSignificantlyLessAccurate: "+isSignificantlyLessAccurate);
			logger.info("isFromSameProvider: "+isFromSameProvider);
			
			// Determine location quality using a combination of timeliness and
			// accuracy
			if (isMoreAccurate) {
				logger.info("isMoreAccurate");
				result = true;
			} else if (isNewer && !isLessAccurate) {
				logger.info("isNewer && !isLessAccurate");
				result = true;
			} else if (isNewer && !isSignificantlyLessAccurate
					&& isFromSameProvider) {
				logger.info("isNewer && !isSignificantlyLessAccurate && isFromSameProvider");
				result = true;
			} else {
				logger.info("return false");
				result = false;
			}
		}
		
		return result;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}

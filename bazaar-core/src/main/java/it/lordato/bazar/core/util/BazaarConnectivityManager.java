/*
 * Answers two device-state questions through Android system services: whether Wi-Fi or mobile data
 * is connected, and whether GPS or network location is enabled.
 */
package it.lordato.bazar.core.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

public class BazaarConnectivityManager {
	public static boolean isConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo can return null for a network type the device lacks, hence the null
		// checks; other network types, such as Ethernet, never count as connected here.
		NetworkInfo wifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ((wifi != null && wifi.isConnected())
				|| (mobile != null && mobile.isConnected())) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean hasLocationProviderEnabled(Context context) {
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// Only enabled providers are listed, so a device with just the passive provider enabled
		// gets false.
		List<String> providers = manager.getProviders(true);
		if (providers.isEmpty()
				|| !(providers.contains(LocationManager.GPS_PROVIDER) || providers
						.contains(LocationManager.NETWORK_PROVIDER))) {
			return false;
		} else {
			return true;
		}
	}
}

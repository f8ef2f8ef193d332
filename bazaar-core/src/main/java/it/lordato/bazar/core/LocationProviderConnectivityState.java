package it.lordato.bazar.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.util.Observable;

public class LocationProviderConnectivityState extends Observable implements LocationListener {
	
	/**
	 * Counts enabled providers among GPS and network, starting with both assumed enabled; it
	 * reaches 0 only when both are disabled.
	 */
	private int numCond = 2; //increment numCond to keep it equal to 2 if you add a new method for positioning
	private boolean noConnectivity;
	
	public LocationProviderConnectivityState() {
	}
	
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			this.numCond--;
		}
		if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			this.numCond--;
		}	
		
		// se ho tutti i provider disabilitati devo fermare il service
		if (numCond == 0) {
			// Observable delivers nothing unless setChanged() is called first.
			setChanged();
			notifyObservers("stop");
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			this.numCond++;
		}
		if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
			this.numCond++;
		}	
		
		// se ho almeno un provider attivo e devo avviare il service
		if (numCond != 0 && !noConnectivity) {
			setChanged();
			notifyObservers("start");
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**
	 * ConnectivityChangeReceiver
	 */
	public class ConnectivityState extends BroadcastReceiver {

		/**
		 * Writes the outer instance's noConnectivity and notifies that instance's observers.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
			
			// A missing extra defaults to false and is treated as having connectivity.
			noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
			
			// no more connection
			if (noConnectivity) {
				setChanged();
				notifyObservers("stop");
			}
			// now I have connection again
			else {
				// se ho almeno un provider attivo e devo avviare il service
				if (numCond != 0) {
					setChanged();
					notifyObservers("start");
				}
			}
		}
	}
	
	/**
	 * Updates the connectivity state from a connectivity change broadcast
	 * and notifies the observers.
	 */
	public void onReceive(Context context, Intent intent) {
		
		intent.getAction();
		
		// Same logic as ConnectivityState.onReceive, for callers that forward the broadcast
		// themselves.
		noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
		
		if (noConnectivity) {
			setChanged();
			notifyObservers("stop");
		}
		else {
			if (numCond != 0) {
				setChanged();
				notifyObservers("start");
			}
		}
	}
}

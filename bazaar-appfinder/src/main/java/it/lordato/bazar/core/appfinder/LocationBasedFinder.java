/*
 * Periodically asks the location provider for a fix, queries the apps receiver with each location
 * that arrives, and broadcasts the returned XML as a sticky intent when it differs from the last
 * result. Starting registers this object as a receiver for an intent named after its class and
 * launches a polling thread. Receiving that intent triggers one extra location request. Stopping
 * sets the shared volatile flag that ends the loop and unregisters the receiver.
 */
package it.lordato.bazar.core.appfinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import it.lordato.bazar.core.comm.AppsReceiver;
import it.lordato.bazar.core.location.LocationProviderCallback;
import it.lordato.bazar.core.location.LocationProviderInterface;

import java.util.logging.Logger;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Validate;

@Component
public class LocationBasedFinder extends BroadcastReceiver  implements Runnable, LocationProviderCallback {
	
	private static final Logger logger = Logger
			.getLogger(LocationBasedFinder.class.getName());

	@Requires
	private LocationProviderInterface locationProvider;

	@Requires
	private AppsReceiver appsFinder;
	
	@Requires(proxy = false)
	private Context android;
	
	/**
	 * Holds the last XML that was broadcast. It starts empty, so any non-null first result is
	 * sent.
	 */
	private String previousXml;
	/**
	 * Milliseconds the polling thread sleeps between location requests.
	 */
	private long frequency;
	private long intervalToSenseLocation;
	/**
	 * Written by starting and stopping and read by the polling thread, hence volatile.
	 */
	private volatile boolean end;

	public LocationBasedFinder() {
		frequency = 50000L;
		intervalToSenseLocation = 10000L;
		previousXml = "";
	}

	@Validate
	public void starting() {
		android.registerReceiver(this, new IntentFilter(this.getClass().getName()));
		// polls again after an earlier stop
		end = false;
		Thread th = new Thread(this);
		th.start();
		
		Intent intent = new Intent("it.lordato.bazar.core.activity.InitSplashScreen");
		intent.putExtra("ACTION", "FRAMEWORK_STARTED");
		android.sendStickyBroadcast(intent);
	}
	
	@Invalidate
	public void stopping() {
		end = true;
		android.unregisterReceiver(this);
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		logger.info("manually update available applications");
		// Requests a fix with a 2000 ms interval; the result arrives through onLocationAvailable.
		locationProvider.requestLocationUpdate(2000L, this);
	}

	/**
	 * when a new location is known refresh the application deploy
	 */
	@Override
	public void onLocationAvailable(Location location) {
		refreshApplication(location);
	}
	
	@Override
	public void onLocationError(String arg) {
		logger.info("OnLocation Error " + arg);
		
	}
	
	protected void refreshApplication(Location location){
		// call the AppFinder component in order to ask the available
		// application
		String deploy = null;
		Intent intent = new Intent("it.lordato.bazar.core.FelixService");
		intent.putExtra("ACTION", "REFRESH_LOCATION_BASED_APPS");
		try {
			if (appsFinder != null) {
				logger.info("Query with new position " + location.getLatitude() + "," + location.getLongitude());
				deploy = appsFinder.receiveApps(location);
			}
			logger.info("result: "+deploy);
			
			// A null result, or one equal to the previous result ignoring case, sends no
			// broadcast.
			if (deploy != null && !(previousXml.equalsIgnoreCase(deploy))) {
				previousXml = deploy;
				intent.putExtra("xml",deploy); 
				intent.putExtra("location",location);
				android.sendStickyBroadcast(intent);
			}
		} catch (Exception e) {
			// On any failure an empty xml is still broadcast with the location.
			intent.putExtra("xml","");
			intent.putExtra("location",location);
			android.sendStickyBroadcast(intent);
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while(!end) {
			locationProvider.requestLocationUpdate(intervalToSenseLocation, this);
			try {
				// The flag is checked only after this sleep, so a stop can take up to one full
				// period to end the loop.
				Thread.sleep(frequency);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
}

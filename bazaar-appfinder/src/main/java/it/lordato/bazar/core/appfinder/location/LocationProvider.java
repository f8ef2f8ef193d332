/*
 * Collects location fixes from the device for a timed window and reports the best one to a caller.
 * The constructor starts a dedicated thread that prepares an Android looper and handler.
 * requestLocationUpdate stores the period and callback and posts a start task to that handler, so
 * opening a window, handling fixes and closing it all run on that one thread. Opening a window
 * registers this object with every location provider, and each fix is kept if isBetterLocation
 * prefers it. A delayed task closes the window by delivering the best fix or an error. Each
 * do-prefixed body is reached through a wrapper that, when the bound InstanceManager flags it,
 * reports entry, exit and errors around the call, and each field accessor likewise goes through
 * the manager when that field is flagged as managed.
 */
package it.lordato.bazar.core.appfinder.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import it.lordato.bazar.core.location.LocationProviderCallback;
import it.lordato.bazar.core.location.LocationProviderInterface;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Unbind;
import org.osgi.framework.ServiceReference;

/**
 * Listens to all available location providers for a configurable period and
 * reports the best location received through the
 * {@link LocationProviderCallback#onLocationAvailable(Location)} 
 * callback method, or an error if no location was received.
 */
@Component
@Provides(specifications = LocationProviderInterface.class, strategy = "SERVICE")
public class LocationProvider implements LocationProviderInterface, Runnable, LocationListener, Pojo {

	private final static Logger logger = Logger.getLogger(LocationProvider.class.getName());
	
	/**
	 * 120000 ms. When two fixes differ in time by more than this, doIsBetterLocation decides by
	 * age alone and ignores accuracy.
	 */
	private final static int TWO_MINUTES = 1000*60*2;
	
	/**
	 * Handler associated to this thread
	 */
	private volatile Handler mHandler;
	
	/**
	 * The {@link LocationProviderCallback} used to call back the application when
	 * a location is available and also to notify an error
	 */
	private LocationProviderCallback callback;
	
	/**
	 * The Android context, used to obtain the location system service
	 */
	@Requires(id="context", proxy=false)
	private Context context;
	
	/**
	 * Task used to start listening to the location
	 */
	private Runnable locationListeningThread; 
	
	/**
	 * Interface to the Android system service that provides location
	 * facilities
	 */
	private LocationManager locationManager;
	
	/**
	 * Length in milliseconds of each listening window. It is 3000 until a request sets it. It is
	 * read when a window's closing task is scheduled, so a later request with another period does
	 * not change a window that is already running.
	 */
	private long periodToSenseLocation;
	
	/**
	 * The best location received at the moment
	 */
	private Location currentBestLocation;
	
	/**
	 * How many listening windows are open; read and written on the looper thread only.
	 */
	private int openWindows;
	
	/**
	 * With a null manager, setInstanceManager does nothing and every flag stays false, so all
	 * fields and methods are used directly. The constructor does not return until the looper
	 * thread has published its handler.
	 */
	private LocationProvider(InstanceManager im) {
		setInstanceManager(im);
		setPeriodToSenseLocation(3000);
		// One task instance is created here and posted again for every request.
		setLocationListeningThread(new LocationListeningThread());
		logger.info("Creating " + this);
		new Thread(this).start();
		// Requests are posted to the handler that thread makes, so none may come before it.
		while (getHandler() == null) {
			// The looper thread writes mHandler, and the field is volatile, so that write becomes
			// visible to this loop.
			Thread.yield();
		}
	}
	
	@Bind(id="context")
	private void doBindContext(Context context, ServiceReference sr) {
		logger.info("Bind Android Context");
		setContext(context);
		setLocationManager((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE));
	}
	
	@Unbind(id="context")
	private void doUnbindContext(Context context, ServiceReference sr) {
		setContext(null);
		setLocationManager(null);
	}
	
	/**
	 * Runs on the caller's thread and returns at once; the result arrives later through the
	 * callback. The callback is one shared field, so the start task uses whichever callback is
	 * current when the looper thread runs it.
	 */
	private void doRequestLocationUpdate(long period, LocationProviderCallback callback) {
		logger.info("requestLocationUpdate " + this);
		setPeriodToSenseLocation(period);
		setCallback(callback);
		// The handler exists once the constructor has returned, after the looper thread has run
		// Looper.prepare.
		if (getHandler() != null) {
			getHandler().post(getLocationListeningThread());
		} 
	}
	
	/**
	 * Runs on the thread started by the constructor. Looper.prepare ties a looper to this thread,
	 * and the Handler created next attaches to it. The handler is published only after that, so
	 * anything posted to it is handled here.
	 */
	private void doRun() {
		try {
			logger.info("Prepare loop");
        	Looper.prepare();
            setHandler(new Handler());
            logger.info("Entering into the loop");
			// A task that fails is reported and the loop goes on, so later requests are still
			// answered; the loop ends only when its looper quits.
			while (true) {
				try {
					// Blocks while it dispatches the posted tasks and the location callbacks,
					// which are registered from this thread.
					Looper.loop();
					break;
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the looper thread. The fix's own timestamp is replaced with its arrival time, so the
	 * age tests in doIsBetterLocation compare when fixes arrived. Within a 3000 ms window those
	 * times differ by less than two minutes, so accuracy decides.
	 */
	private void doOnLocationChanged(Location location) {
		location.setTime(System.currentTimeMillis());
		// The first fix of a fresh window meets a null best and is kept at once.
		if (isBetterLocation(location, getCurrentBestLocation())) { 
			logger.info("Location from provider " + location.getProvider() + " is better than previous location");
			setCurrentBestLocation(location);
		} else {
			logger.info("Location from provider " + location.getProvider() + " is not better than previous location");
		}
	}

	/**
	 * Status changes and enable or disable events are ignored. Only fixes reaching
	 * onLocationChanged affect the result.
	 */
	private void doOnStatusChanged(String provider, int status, Bundle extras) {}

	private void doOnProviderEnabled(String provider) {}

	private void doOnProviderDisabled(String provider) {}
	
	/**
	 * Runs on the looper thread through the posted task. It opens one window: it registers for
	 * fixes and schedules the closing task.
	 */
	private void doStartLocationListening() {
		logger.info("Start listening to location");
		// A window opened while none is open hears only new fixes; one that overlaps another
		// shares that window's fixes. Each window answers the caller that opened it.
		if (openWindows++ == 0) {
			setCurrentBestLocation(null);
		}
		// This window's caller is captured now, because a later request can overwrite the shared
		// callback field before this window closes.
		final LocationProviderCallback windowCallback = getCallback();
		// Passing false lists providers whether or not they are enabled. A minimum time of 0 and a
		// minimum distance of 0 ask for every fix.
		List<String> providers = getLocationManager().getProviders(false);
		Iterator<String> providerIter = providers.iterator();
		while (providerIter.hasNext()) {
			String provider = providerIter.next();
			logger.info("Location Provider available " + provider);
			// No looper is passed, so Android delivers this listener's callbacks on the calling
			// thread's looper, which is the handler thread.
			getLocationManager().requestLocationUpdates(provider, 0, 0, this);
		}
		logger.info("wating for locationManager notification");
		// The delay is taken from the period at this moment.
		getHandler().postDelayed(new Runnable() { 

			@Override
			public void run() {
				// The count is decremented before stopping, so stop can tell whether another
				// window still needs updates. For example, with two overlapping windows the first
				// close leaves 1 and updates continue, and the second leaves 0 and removes them.
				openWindows--;
				// Restores this window's caller so the result goes to whoever opened this window,
				// not to a later requester.
				setCallback(windowCallback);
				stopLocationListening();
			} 
			
		}, getPeriodToSenseLocation());
	}
	
	/**
	 * Runs on the looper thread from a window's closing task. It reports the shared best fix,
	 * which overlapping windows hold in common.
	 */
	private void doStopLocationListening() {
		logger.info("Stop listening to location");
		// Updates are removed before the result is reported, so no later fix can replace the
		// location being delivered; while another window is open they go on for it.
		if (openWindows == 0) {
			getLocationManager().removeUpdates(this);
		}
		// A null best means no fix arrived since the reset made when the first open window
		// started.
		if (getCurrentBestLocation() != null) {
			getCallback().onLocationAvailable(getCurrentBestLocation());
		} else {
			getCallback().onLocationError("No location Available");
		}
		getHandler().removeCallbacks(getLocationListeningThread());
	}

	/**
	 * A null current best always loses. Otherwise, a fix more than two minutes newer wins and one
	 * more than two minutes older loses. Between those limits, the more accurate fix wins; a newer
	 * fix wins if it is no less accurate; and a newer fix from the same provider wins if it is at
	 * most 200 m less accurate.
	 */
	private boolean doIsBetterLocation(Location location, Location currentBestLocation) {
	    boolean result = false;
	    if (currentBestLocation == null) {
	        result = true;
	    } else {
	    	// A positive value means the new fix is later. For example, 150000 ms newer exceeds
	    	// TWO_MINUTES and wins however poor its accuracy.
	    	long timeDelta = location.getTime() - currentBestLocation.getTime();
	    	boolean isSignificantlyNewer = timeDelta > LocationProvider.TWO_MINUTES;
	    	boolean isSignificantlyOlder = timeDelta < - LocationProvider.TWO_MINUTES;
	    	boolean isNewer = timeDelta > 0;
	    	if (isSignificantlyNewer) {
	    		result = true;
	    	} else if (isSignificantlyOlder) {
	    		result = false;
	    	} else {
	    		// Accuracy is in meters, and a larger value is worse. The int cast truncates, so
	    		// 10.6 against 10.0 gives 0, and the two count as equally accurate.
	    		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    		boolean isLessAccurate = accuracyDelta > 0;
	    		boolean isMoreAccurate = accuracyDelta < 0;
	    		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	    		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
	    		// Example: best is 50 m from gps, new is 120 m from gps and 1 s newer, so the
	    		// delta is 70. The new fix is less accurate but not significantly, and comes from
	    		// the same provider, so it wins. From network it would lose.
	    		result = isMoreAccurate || (isNewer && !isLessAccurate)
	    				|| (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
	    	}
	    }
	    return result;
	}

	private boolean doIsSameProvider(String provider1, String provider2) {
		// Two null provider names count as the same provider.
		return provider1 == null ? provider2 == null : provider1.equals(provider2);
	}
	
	/**
	 * Creates an instance with no manager, so the flags stay false and all accesses go straight to
	 * the fields.
	 */
	public LocationProvider() {
		this(null);
	}
	
	/**
	 * Sets each flag only when the manager lists the matching field or method name; any name not
	 * listed keeps false. This is called once in the constructor, before the looper thread starts,
	 * so that thread sees the final flags.
	 */
	private void setInstanceManager(InstanceManager im) {
		if (im != null) {
			instanceManager = im;
			Set registredFields = instanceManager.getRegistredFields();
			if (registredFields != null) {
    			if (registredFields.contains("periodToSenseLocation")) {
    				periodToSenseLocationManaged = true;
    			}
    			if (registredFields.contains("locationListeningThread")) {
    				locationListeningThreadManaged = true;
    			}
    			if (registredFields.contains("callback")) {
    				callbackManaged = true;
    			}
    			if (registredFields.contains("context")) {
    				contextManaged = true;
    			}
    			if (registredFields.contains("currentBestLocation")) {
    				currentBestLocationManaged = true;
    			}
    			if (registredFields.contains("mHandler")) {
    				handlerManaged = true;
    			}
    			if (registredFields.contains("locationManager")) {
    				locationManagerManaged = true;
    			}
    		}
    		Set registredMethods = instanceManager.getRegistredMethods();
    		if (registredMethods != null) {
    			// Method keys join the method name and its parameter types with '$', with dots in
    			// type names turned into underscores. They must match the strings passed in the
    			// wrappers.
    			if (registredMethods.contains("bindContext$android_content_Context$org_osgi_framework_ServiceReference")) {
    				bindContextIntercepted = true;
    			}
    			if (registredMethods.contains("unbindContext$android_content_Context$org_osgi_framework_ServiceReference")) {
    				unbindContextIntercepted = true;
    			}
    			if (registredMethods.contains("requestLocationUpdate$long$it_lordato_bazar_core_location_LocationProviderCallback")) {
    				requestLocationUpdateIntercepted = true;
    			}
    			if (registredMethods.contains("run")) {
    				runIntercepted = true;
    			}
    			if (registredMethods.contains("onLocationChanged$android_location_Location")) {
    				onLocationChangedIntercepted = true;
    			}
    			if (registredMethods.contains("onStatusChanged$java_lang_String$int$android_os_Bundle")) {
    				onStatusChangedIntercepted = true;
    			}
    			if (registredMethods.contains("onProviderEnabled$java_lang_String")) {
    				onProviderEnabledIntercepted = true;
    			}
    			if (registredMethods.contains("onProviderDisabled$java_lang_String")) {
    				onProviderDisabledIntercepted = true;
    			}
    			if (registredMethods.contains("startLocationListening")) {
    				startLocationListeningIntercepted = true;
    			}
    			if (registredMethods.contains("stopLocationListening")) {
    				stopLocationListeningIntercepted = true;
    			}
    			if (registredMethods.contains("isBetterLocation$android_location_Location$android_location_Location")) {
    				isBetterLocationIntercepted = true;
    			}
    			if (registredMethods.contains("isSameProvider$java_lang_String$java_lang_String")) {
    				isSameProviderIntercepted = true;
    			}
    		}
		}
	}

	/**
	 * This wrapper pattern repeats for every method below. Without interception it calls the body
	 * directly. Otherwise it reports entry with the arguments, runs the body, then reports exit
	 * with the result, or null for void. Any throwable is reported through onError and rethrown,
	 * and onExit is then skipped.
	 */
	private void bindContext(Context context, ServiceReference sr) {
		if (!bindContextIntercepted) {
			doBindContext(context, sr);
		} else {
			try {
				instanceManager.onEntry(this, "bindContext$android_content_Context$org_osgi_framework_ServiceReference", new Object[] {context, sr});
				doBindContext(context, sr);
				instanceManager.onExit(this, "bindContext$android_content_Context$org_osgi_framework_ServiceReference", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "bindContext$android_content_Context$org_osgi_framework_ServiceReference", throwable);
				throw throwable;
			}
		}
	}	
	
	private boolean isSameProvider(String provider1, String provider2) {
		boolean outReturn;
		if (!isSameProviderIntercepted) {
			outReturn = doIsSameProvider(provider1, provider2);
		} else {
			try {
				instanceManager.onEntry(this, "isSameProvider$java_lang_String$java_lang_String", new Object[] {provider1, provider2});
				outReturn = doIsSameProvider(provider1, provider2);
				// The boolean result is boxed because onExit takes an Object.
				instanceManager.onExit(this, "isSameProvider$java_lang_String$java_lang_String", new Boolean(outReturn));
			} catch (Throwable throwable) {
				instanceManager.onError(this, "isSameProvider$java_lang_String$java_lang_String", throwable);
				throw throwable;
			}
		}
		return outReturn;
	}	
	
	private void unbindContext(Context context, ServiceReference sr) {
		if (!unbindContextIntercepted) {
			doUnbindContext(context, sr);
		} else {
			try {
				instanceManager.onEntry(this, "unbindContext$android_content_Context$org_osgi_framework_ServiceReference", new Object[] {context, sr});
				doUnbindContext(context, sr);
				instanceManager.onExit(this, "unbindContext$android_content_Context$org_osgi_framework_ServiceReference", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "unbindContext$android_content_Context$org_osgi_framework_ServiceReference", throwable);
				throw throwable;
			}
		}
	}	
	
	/**
	 * Instance Manager
	 */
	/**
	 * Marks this class as already manipulated for the iPOJO manipulator, which looks for this field;
	 * the manager itself is kept in instanceManager.
	 */
	private InstanceManager __IM;

	/**
	 * Null when the instance was built with the no-arg constructor. Every flag is then false, so
	 * no accessor or wrapper dereferences it.
	 */
	private InstanceManager instanceManager;

    // Method interception flags
	private boolean bindContextIntercepted;
    /**
     * Each Intercepted flag is written only by setInstanceManager. It decides whether its wrapper
     * notifies the manager around the body.
     */
    private boolean unbindContextIntercepted;
	private boolean isSameProviderIntercepted;	
    private boolean requestLocationUpdateIntercepted;
	private boolean runIntercepted;

	// Location listener callback flags
	private boolean onLocationChangedIntercepted;	
	private boolean onStatusChangedIntercepted;	
	private boolean onProviderEnabledIntercepted;	
	private boolean onProviderDisabledIntercepted;
	
	// Location listening flags
	private boolean startLocationListeningIntercepted;
	private boolean stopLocationListeningIntercepted;
	private boolean isBetterLocationIntercepted;	
	//Field Flag
	private boolean callbackManaged;
	/**
	 * Each Managed flag sends the matching getter and setter to the manager's onGet and onSet
	 * instead of the plain field.
	 */
	private boolean contextManaged;
	private boolean currentBestLocationManaged;
	private boolean handlerManaged;
	private boolean locationListeningThreadManaged;		
	private boolean locationManagerManaged;
	private boolean periodToSenseLocationManaged;		
	
	LocationProviderCallback getCallback() {
		return (LocationProviderCallback) (!callbackManaged ? callback : instanceManager.onGet(this, "callback"));
	}

	Context getContext() {
		return (Context) (!contextManaged ? context : instanceManager.onGet(this, "context"));
	}

	Location getCurrentBestLocation() {
		return (Location) (!currentBestLocationManaged ? currentBestLocation : instanceManager.onGet(this, "currentBestLocation"));
	}

	Runnable getLocationListeningThread() {
		return (Runnable) (!locationListeningThreadManaged ? locationListeningThread : instanceManager.onGet(this, "locationListeningThread"));
	}

	LocationManager getLocationManager() {
		return (LocationManager) (!locationManagerManaged ? locationManager : instanceManager.onGet(this, "locationManager"));
	}

	/**
	 * Read from the caller's thread and from the constructor's wait loop. When unmanaged, this
	 * read goes to the volatile field.
	 */
	Handler getHandler() {
		return (Handler) (!handlerManaged ? mHandler : instanceManager.onGet(this, "mHandler"));
	}


	long getPeriodToSenseLocation() {
		// The manager holds the period as a boxed Long. It is unboxed here and boxed again by the
		// setter.
		return !periodToSenseLocationManaged ? periodToSenseLocation : ((Long) instanceManager.onGet(this, "periodToSenseLocation")).longValue();
	}


	void setCallback(LocationProviderCallback callback) {
		if (!callbackManaged) {
			this.callback = callback;
		} else {
			instanceManager.onSet(this, "callback", callback);
		}
	}

	void setContext(Context context) {
		if (!contextManaged) {
			this.context = context;
		} else {
			instanceManager.onSet(this, "context", context);
		}
	}

	void setCurrentBestLocation(Location currentBestLocation) {
		if (!currentBestLocationManaged) {
			this.currentBestLocation = currentBestLocation;
		} else {
			instanceManager.onSet(this, "currentBestLocation", currentBestLocation);
		}
	}

	void setLocationListeningThread(Runnable locationListeningThread) {
		if (!locationListeningThreadManaged) {
			this.locationListeningThread = locationListeningThread;
		} else {
			instanceManager.onSet(this, "locationListeningThread", locationListeningThread);
		}
	}

	void setLocationManager(LocationManager locationManager) {
		if (!locationManagerManaged) {
			this.locationManager = locationManager;
		} else {
			instanceManager.onSet(this, "locationManager", locationManager);
		}
	}

	void setHandler(Handler handler) {
		if (!handlerManaged) {
			this.mHandler = handler;
		} else {
			instanceManager.onSet(this, "mHandler", handler);
		}
	}


	void setPeriodToSenseLocation(long periodToSenseLocation) {
		if (!periodToSenseLocationManaged) {
			this.periodToSenseLocation = periodToSenseLocation;
		} else {
			instanceManager.onSet(this, "periodToSenseLocation", new Long(periodToSenseLocation));
		}
	}


    /**
     * Returns the manager, or null when none was supplied.
     */
    public ComponentInstance getComponentInstance() {
        return instanceManager;
    }

	/**
	 * Only doOnLocationChanged calls this, on the looper thread, with the incoming fix and the
	 * current best.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
	    boolean outReturn;
	    if (!isBetterLocationIntercepted) {
	    	outReturn = doIsBetterLocation(location, currentBestLocation);
	    } else {
		    try {
		    	instanceManager.onEntry(this, "isBetterLocation$android_location_Location$android_location_Location", new Object[] {location, currentBestLocation});
		    	outReturn = doIsBetterLocation(location, currentBestLocation);
				instanceManager.onExit(this, "isBetterLocation$android_location_Location$android_location_Location", new Boolean(outReturn));
		    } catch (Throwable throwable) {
		    	instanceManager.onError(this, "isBetterLocation$android_location_Location$android_location_Location", throwable);
		    	throw throwable;
		    }
	   	}
	    return outReturn; 
	}

	@Override
	public void onLocationChanged(Location location) {
		if (!onLocationChangedIntercepted) {
			doOnLocationChanged(location);
		} else {
			try {
				instanceManager.onEntry(this, "onLocationChanged$android_location_Location", new Object[] {location});
				doOnLocationChanged(location);
				instanceManager.onExit(this, "onLocationChanged$android_location_Location", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "onLocationChanged$android_location_Location", throwable);
				throw throwable;
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (!onProviderDisabledIntercepted) {
			doOnProviderDisabled(provider);
		} else {
			try {
				instanceManager.onEntry(this, "onProviderDisabled$java_lang_String", new Object[] {provider});
				doOnProviderDisabled(provider);
				instanceManager.onExit(this, "onProviderDisabled$java_lang_String", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "onProviderDisabled$java_lang_String", throwable);
				throw throwable;
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (!onProviderEnabledIntercepted) {
			doOnProviderEnabled(provider);
		} else {
			try {
				instanceManager.onEntry(this, "onProviderEnabled$java_lang_String", new Object[] {provider});
				doOnProviderEnabled(provider);
				instanceManager.onExit(this, "onProviderEnabled$java_lang_String", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "onProviderEnabled$java_lang_String", throwable);
				throw throwable;
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (!onStatusChangedIntercepted) {
			doOnStatusChanged(provider, status, extras);
		} else {
			try {
				instanceManager.onEntry(this, "onStatusChanged$java_lang_String$int$android_os_Bundle", new Object[] {provider, new Integer(status), extras});
				doOnStatusChanged(provider, status, extras);
				instanceManager.onExit(this, "onStatusChanged$java_lang_String$int$android_os_Bundle", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "onStatusChanged$java_lang_String$int$android_os_Bundle", throwable);
				throw throwable;
			}
		}
	}

	@Override
	public void requestLocationUpdate(long period, LocationProviderCallback callback) {
		if (!requestLocationUpdateIntercepted) {
			doRequestLocationUpdate(period, callback);
		} else {
			try {
				instanceManager.onEntry(this, "requestLocationUpdate$long$it_lordato_bazar_core_location_LocationProviderCallback", new Object[] {new Long(period), callback});
				doRequestLocationUpdate(period, callback);
				instanceManager.onExit(this, "requestLocationUpdate$long$it_lordato_bazar_core_location_LocationProviderCallback", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "requestLocationUpdate$long$it_lordato_bazar_core_location_LocationProviderCallback", throwable);
				throw throwable;
			}
		}
	}

	@Override
	public void run() {
		if (!runIntercepted) {
			doRun();
		} else {
			try {
				instanceManager.onEntry(this, "run", new Object[] {});
				doRun();
				instanceManager.onExit(this, "run", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "run", throwable);
				throw throwable;
			}
		}
	}
	
	/**
	 * Called only by LocationListeningThread, so a window opens only when the handler dispatches
	 * that task.
	 */
	protected void startLocationListening() {
		if (!startLocationListeningIntercepted) {
			doStartLocationListening();
		} else {
			try {
				instanceManager.onEntry(this, "startLocationListening", new Object[] {});
				doStartLocationListening();
				instanceManager.onExit(this, "startLocationListening", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "startLocationListening", throwable);
				throw throwable;
			}
		}
	}
	
	/**
	 * Called by a window's delayed closing task after it has decremented the count of open windows
	 * and restored that window's callback.
	 */
	protected void stopLocationListening() {
		if (!stopLocationListeningIntercepted) {
			doStopLocationListening();
		} else {
			try {
				instanceManager.onEntry(this, "stopLocationListening", new Object[] {});
				doStopLocationListening();
				instanceManager.onExit(this, "stopLocationListening", null);
			} catch (Throwable throwable) {
				instanceManager.onError(this, "stopLocationListening", throwable);
				throw throwable;
			}
		}
	}

	/**
	 * A Runnable posted to the handler, not a thread itself. Each run opens one listening window
	 * on the looper thread.
	 */
	protected class LocationListeningThread implements Runnable {

		@Override
		public void run() {
			LocationProvider.this.startLocationListening();
		}
		
	}
	
}

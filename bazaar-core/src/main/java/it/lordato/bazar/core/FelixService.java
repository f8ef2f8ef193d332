package it.lordato.bazar.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import it.lordato.bazar.core.util.CoreUtil;
import it.lordato.bazar.core.view.ApplicationFactory;
import it.lordato.bazar.core.view.BundleManager;
import it.lordato.bazar.servicetracker.ApplicationTracker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.acra.ErrorReporter;
import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Filter;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

/*
 * This class models a long lived Android service, which carries the OSGi Felix framework.
 */
public class FelixService extends Service {

	public static final String TAG = "FelixServiceTag";
	
	/*
	 * Security is currently disabled, default value is false
	 */
	public static final boolean security = false; 
	
	private static final Logger logger = Logger.getLogger(FelixService.class.getName());
	public static Felix m_felix = null;
	private ServiceTracker m_servicetracker = null;
	private Properties m_felixProperties;
	private WifiManager.MulticastLock multicastLock;
	private String path;
	private Resources res;
	private BroadcastReceiver app_finder = new AppFinderNotificationReceiver();
	
	/**
	 * Static, so the list is shared by every instance; every method here that reads or changes it
	 * locks on the class.
	 */
	protected static ArrayList<Application> apps = new ArrayList<Application>();
    
	public static BundleManager bundleManager = new BundleManager();
	public static boolean started = false;
	
	public static boolean isIntentArrived = false;

	/*
	 * Utility method to check whether a bundle location is installed or not.
	 */
	public static synchronized boolean isInstalled(String bundle_location) {
		boolean res = false;
		for(Iterator<Application> it = apps.iterator(); it.hasNext();) {
			Application app = it.next();
			if(app.getBundleLocation().equals(bundle_location)) {
				res = true;
				break;
			}
		}
		return res;
	}
	
	/*
	 * Get a list of installed apps
	 */
	public static synchronized ArrayList<Application> getApps() {
		// Returns the shared list itself, not a copy, so changes made by callers reach every user
		// of apps.
		return apps;
	}
	
	/*
	 * Add an app to the installed apps list
	 */
	public void addApp(ApplicationFactory factory, long service_id, String bundle_location) {
		
		// add new app
		synchronized (FelixService.class) {
			apps.add(new Application(factory, service_id, bundle_location));
		}
		
		// notify graphical user interface
		Intent actual_intent = new Intent("it.lordato.bazar.core.activity.MainActivity"); 
		// The broadcast's action is the MainActivity name string; receivers tell adds from removes
		// by the ACTION extra.
		actual_intent.putExtra("ACTION", "APP_GUI_ADD");
		actual_intent.putExtra("BUNDLE_LOCATION", bundle_location);
		super.sendBroadcast(actual_intent);
		return;
	}
	
	/*
	 * Get index of the application specified in the parameter from the installed apps list
	 */
	public int indexOf(ApplicationFactory factory, long service_id, String bundle_location) {
		// A throwaway Application is built only as a probe, so the result depends on how
		// Application.equals compares it.
		Application app = new Application(factory, service_id, bundle_location);
		synchronized (FelixService.class) {
			return apps.indexOf(app);
		}
	}
	
	/*
	 * Get index of the application with the given bundle location, or -1 if it is not installed
	 */
	public static synchronized int indexOf(String bundle_location) {
		// Counts positions while scanning and returns the first match; an empty list or no match
		// gives -1.
		int res = 0;
		for(Iterator<Application> it = apps.iterator(); it.hasNext();) {
			Application app = it.next();
			if(app.getBundleLocation().equals(bundle_location))
				return res;
			res++;
		}
		return -1;
	}
	
	/*
	 * Remove an application from the installed apps list
	 */
	public void removeApp(ApplicationFactory factory, long service_id, String bundle_location) {
		
		// remove the application
		Application app = new Application(factory, service_id, bundle_location);
		boolean removed;
		synchronized (FelixService.class) {
			removed = apps.remove(app);
		}
		// The GUI is notified only when an entry was actually removed, and this broadcast carries
		// no bundle location.
		if(removed) {
			
			// notify graphical user interface
			Intent actual_intent = new Intent("it.lordato.bazar.core.activity.MainActivity");
			actual_intent.putExtra("ACTION", "APP_GUI_REMOVE");
			super.sendBroadcast(actual_intent);
		}
		return;
	}
	
	/**
	 * Valid only once the worker thread started in onCreate has assigned m_felix; before that
	 * m_felix is null.
	 */
	public BundleContext getOsgiContext(){
		return m_felix.getBundleContext();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// we don't want to allow binding
		return null;
	}

	@Override
	public void onCreate() {
		
		// start service initialization
		super.onCreate();
		
		// get the file root path
		path = getFilesDir().getAbsolutePath();
		
		// get the application resources
		res = getResources();
		
		// start the service in a separate thread in order to avoid
		// the "application not responding" error
		Thread th = new Thread(new Runnable() {
			// Order matters: the configuration and activator list must be in m_felixProperties
			// before the Felix constructor reads them.
			public void run() {
				
				// get multicast lock to allow multicast reception
				try {
					WifiManager wmgr = (WifiManager) FelixService.this.getSystemService(WIFI_SERVICE);
					multicastLock = wmgr.createMulticastLock("Bazar-Multicast");
					multicastLock.acquire();
				} catch(Exception e) {
					logger.log(Level.WARNING, "Exception when creating the multicast lock", e);
					ErrorReporter.getInstance().putCustomData("handled", "true");
					ErrorReporter.getInstance().handleException(e);
					ErrorReporter.getInstance().removeCustomData("handled");
				}
		
				logger.info("Starting the Android service for the OSGi framework");
				
				// extract framework configuration and bundle
				CoreUtil.copyFileFromRes(res, path);
				
				// add the OSGi initial activator to initialize the OSGi environment
				FelixConfig properties = new FelixConfig(path);
				m_felixProperties = properties.getConfigProps();
				CoreUtil.createOsgiDirectories(path);
				List<BundleActivator> ba = CoreUtil.initializeOsgiEnv(res, path);
				// Activators under this key run when the system bundle starts, so they must be set
				// before m_felix.start().
				m_felixProperties.put("felix.systembundle.activators", ba);
				
				// set the path as a system property so the system activator can find the framework configuration
				System.getProperties().put("felixpath", path + "/felix/bundle/");

				// initialize the Felix framework
				try {
					m_felix = new Felix(m_felixProperties);
					m_felix.start();
		            
					// start the service tracker
		            initServiceTracker();
                    
		            // publish the Android Context as service
		            m_felix.getBundleContext().registerService(Context.class.getName(), FelixService.this, null);

		            // test installed bundle
		            testInstalledBundleState();
		            
		            // get security services
		            permissionAdmin = (ConditionalPermissionAdmin) m_felix.getBundleContext().getService(m_felix.getBundleContext().getServiceReference(ConditionalPermissionAdmin.class.getName()));
		            packageAdmin = (PackageAdmin) m_felix.getBundleContext().getService(m_felix.getBundleContext().getServiceReference(PackageAdmin.class.getName()));
		            
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "Could not create framework: " + ex);
					ex.printStackTrace();
					ErrorReporter.getInstance().putCustomData("handled", "true");
					ErrorReporter.getInstance().handleException(ex);
					ErrorReporter.getInstance().removeCustomData("handled");
				} 

				// set this service as foreground in order to avoid being killed by Android
				setServiceAsForeground();
				// Set last, whether or not the framework came up.
				started=true;
			}
		});
		th.start();

        // Registered on the calling thread right after the worker starts, so broadcasts whose
        // action is this class's full name can arrive before the framework is ready.
        registerReceiver(app_finder, new IntentFilter(this.getClass().getName()));

	}
	/**
	 * Sticky, so a splash screen that registers after this is sent still receives
	 * FRAMEWORK_STARTED.
	 */
	protected void notifyFrameworkStarted(){
		Intent actual_intent = new Intent("it.lordato.bazar.core.activity.InitSplashScreen"); 
		actual_intent.putExtra("ACTION", "FRAMEWORK_STARTED");
		this.sendStickyBroadcast(actual_intent);
		
	}
	
	/*
	 * Initializes and opens the service tracker.
	 */
	private void initServiceTracker() {
		ApplicationTracker appframes = new ApplicationTracker(this);
		Filter filter = appframes.getFilter();
		// The ApplicationTracker supplies both the filter and the customizer callbacks.
		m_servicetracker = new ServiceTracker(m_felix.getBundleContext(), filter, appframes);
		m_servicetracker.open();
	}
	
    @Override
	public void onDestroy() {
		super.onDestroy();

		logger.info("Stopping the OSGi framework...");
		unregisterReceiver(app_finder);
		try {
			// null when the service goes before its worker thread made the framework
			if (m_felix != null) {
				m_felix.stop();
			}
		} catch (BundleException e) {
			logger.log(Level.WARNING, "Exception when stopping the OSGi framework", e);
		}
		// null when the lock could not be made or the worker thread has not made it yet
		if (multicastLock != null) {
			multicastLock.release();
		}
		unsetServiceAsForeground();
	}
    
	/*
	 * A foreground service is protected by the OS kill
	 */
	@SuppressWarnings("rawtypes")
	private void setServiceAsForeground() {
        try {

			Class[] mStartForegroundSignature = new Class[] {
			    int.class, Notification.class};
			// Looked up by reflection; when the method is absent, the NoSuchMethodException branch
			// falls back to setForeground(true).
			Method mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification n = new Notification(R.drawable.icon,
                                              "Bazaar",
                                              System.currentTimeMillis());
            Intent mIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Tapping the notification opens this package's launch activity.
            PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mIntent, 0);
            n.setLatestEventInfo(getApplicationContext(), "Bazaar",
                    getApplicationContext().getString(R.string.seleziona), mPendingIntent);

			Object[] mStartForegroundArgs = new Object[] {
			    SERVICE_NOTIFICATION_ID, n};
			try {

				mStartForeground.invoke(this, mStartForegroundArgs);
				// Posted under the same id passed to startForeground, so a single notification
				// represents the service.
				nm.notify(SERVICE_NOTIFICATION_ID, n);

			} catch (Exception e) {
			    logger.log(Level.WARNING, "Unable to invoke startForeground", e);
			}

        } catch (NoSuchMethodException e) {

	    	// Running on an older platform.
	        setForeground(true);

        }
    }
	
    @SuppressWarnings("rawtypes")
    private void unsetServiceAsForeground() {
        try {
        	
			Class[] mStopForegroundSignature = new Class[] {
				    boolean.class};
			// Same reflective lookup as in setServiceAsForeground, with setForeground(false) as
			// the fallback.
			Method mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
        	
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Object[] mStopForegroundArgs = new Object[] {
			    true};
			try {

				mStopForeground.invoke(this, mStopForegroundArgs);

			} catch (Exception e) {
			    logger.log(Level.WARNING, "Unable to invoke stopForeground", e);
			}
	        // Runs even when invoking stopForeground failed, so the notification is still removed.
	        nm.cancel(SERVICE_NOTIFICATION_ID);

        } catch (NoSuchMethodException e) {

	    	// Running on an older platform.
	        setForeground(false);

        }
    }

	/**
	 * Shared by the start and stop paths; cancel only removes the notification if both use the
	 * same id.
	 */
	private static final int SERVICE_NOTIFICATION_ID = 1;
	public static PackageAdmin packageAdmin;
	public static ConditionalPermissionAdmin permissionAdmin;
	/**
	 * Only logs each installed bundle's symbolic name and state.
	 */
	private void testInstalledBundleState(){
		
		
        Bundle[] bundles  = this.getInstalledBundles();
		
		
		String teststr="TEST: ";
		
		for(Bundle b: bundles){
			String state_str = "";
			int state = b.getState();
		
			switch(state){
			case Bundle.INSTALLED:
				state_str = "INSTALLED";
				break;
			case Bundle.RESOLVED:
				state_str = "RESOLVED";
				break;
			case Bundle.ACTIVE:
				state_str = "ACTIVE";
				break;
			case Bundle.STARTING:
				state_str = "STARTING";
				break;
			case Bundle.STOPPING:
				state_str = "STOPPING";
				break;
				
		
			}
			// Bundle.UNINSTALLED and any other value not in the switch end up here as UNKNOWN
			// STATE.
			if(state_str.length()==0)
				state_str="UNKNOWN STATE";
			
		
			teststr+="\n "+b.getSymbolicName()+"\nSTATE: "+state_str+ " ";
			
			logger.log(Level.INFO,"TESTBUNDLE: "+b.getSymbolicName()+" "+state_str);
		
		
		}
	}

	public Bundle[] getInstalledBundles() {
		
		return this.m_felix.getBundleContext().getBundles();
	}
}

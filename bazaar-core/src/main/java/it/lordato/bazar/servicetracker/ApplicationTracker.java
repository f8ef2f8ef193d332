package it.lordato.bazar.servicetracker;

import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.LocationProviderConnectivityState;
import it.lordato.bazar.core.view.ApplicationFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The ServiceTracker customizer for application service tracking.
 * With this class the FelixService has the reference to the concrete application
 * installed (as services) into the system.
 * This class implements ServiceTrackerCustomizer, overriding the methods addingService, 
 * modifiedService, removedService.
 *
 */
public class ApplicationTracker implements
		ServiceTrackerCustomizer
		{
	
	
	    private final static Logger logger = Logger.getLogger(ApplicationTracker.class.getName()); 
	    private Handler mHandler;
	    private FelixService service;
	    private LocationProviderConnectivityState lpcs;

		/**
		 * Create an instace of the ServiceTracker
		 * @param fs the FelixService
		 */
		public ApplicationTracker(FelixService fs) {
			
			// Starts a thread that runs an Android Looper for the life of the process. Nothing
			// here ever quits that loop.
			service = fs;
			lpcs = new LocationProviderConnectivityState();
			Thread mLooperThread = new Thread(new Runnable() {
                public void run() {
                	  startLoop();
                }
			});
			mLooperThread.start();
		}

		/**
		 * Create the filter for the ApplicationTracker class that is {@link ApplicationFactory}
		 * 
		 * @return the filter associated with the ApplicationTracker
		 */
		public Filter getFilter() {
			Filter f = null;
			try {
				// Matches only services registered under the ApplicationFactory interface name.
				// Returns null on a syntax error.
				f = service.getOsgiContext().createFilter(
						"(objectClass="+ ApplicationFactory.class.getName() + ")");
				return f;
			} catch (InvalidSyntaxException e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * This method is called when a new Application is installed in Bazar.
		 * The installed application i stored to the FelixService. This is 
		 * a security checked method.
		 * To the application are also registered the Observable life time policies associated.
		 */
		
		@Override
		public synchronized Object addingService(final ServiceReference ref) {
			// getService raises the service's use count. removedService balances it with
			// ungetService.
			ApplicationFactory app = (ApplicationFactory)service.getOsgiContext().getService(ref);
			
			if (app != null){
			// addApp must run before registerLifeTimePolicy, because LocationDependentLTM looks
			// the app up by index. A SecurityException skips the remaining steps, yet the factory
			// is still returned and tracked.
			try{
			service.addApp(app,ref.getBundle().getBundleId(),ref.getBundle().getLocation());
			app.getLifeTime().registerLifeTimePolicy(service,ref);
			lpcs.addObserver(app.getLifeTime());
			FelixService.bundleManager.getAppsBundle().add(ref.getBundle());
			logger.info("Application installed in Bazar Framework: "+app.getApplicationName());
			logger.info("Bundle location :"+ref.getBundle().getLocation());
        }catch(SecurityException e){
        	e.printStackTrace();
        }
		}
			// Returning null tells the ServiceTracker not to track this reference.
			return app;
		}


		@Override
		public synchronized void modifiedService(final ServiceReference ref, final Object service_object) {
			// A modification is handled as removal followed by a fresh add. This releases the
			// service and then gets it again.
			removedService(ref, service_object);
			service.removeApp((ApplicationFactory)service_object,ref.getBundle().getBundleId(),ref.getBundle().getLocation());
			addingService(ref);
		}

		/**
		 * Remove an application from the FelixService.
		 */
		@Override
		public synchronized void removedService(final ServiceReference ref, final Object service_object) {
			// The finally block removes the app from FelixService and releases the service even if
			// onStop or cleanup throws.
			try {
				logger.info("Application removed from Bazar Framework: "+((ApplicationFactory)service_object).getApplicationName());
				logger.info("Bazar current apps:"+System.getProperty("Bazar.currentApp"));
				((ApplicationFactory)service_object).onStop();

			lpcs.deleteObserver(((ApplicationFactory) service_object).getLifeTime());
			FelixService.bundleManager.getAppsBundle().remove(ref.getBundle());
			} catch (Exception e) {
				e.printStackTrace();
				logger.log(Level.SEVERE, e.getLocalizedMessage());
			} finally {
				service.removeApp(
					(ApplicationFactory) service_object, 
					ref.getBundle().getBundleId(),
					ref.getBundle().getLocation());
				service.getOsgiContext().ungetService(ref);
			}
		}
		
		protected void startLoop(){

			try{
				logger.info("prepare loop");
				// Looper.prepare must run on this thread before the Handler is created.
				// Looper.loop then blocks the thread.
				Looper.prepare();
				mHandler = new Handler();
				mHandler.post(new Runnable(){
					public void run(){
						// The apps' life time managers hear of the location providers and the
						// connection going off and on through lpcs.
						LocationManager lm = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
						lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, lpcs);
						lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, lpcs);
						service.registerReceiver(lpcs.new ConnectivityState(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
					}
				});
				logger.info("entering into the loop");
				Looper.loop();
			}catch (Exception e){
				e.printStackTrace();
			}
			
		}
}

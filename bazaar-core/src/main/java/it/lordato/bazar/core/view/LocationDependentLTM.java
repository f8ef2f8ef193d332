/*
 * Ties an application's life to the Bazaar app list. Registration resolves the factory and the
 * Application for a service reference, then listens for broadcasts whose action is this class's
 * name. Each such broadcast rechecks the list and uninstalls the bundle once its app is no longer
 * listed. Observer updates switch the Application between idle and running.
 */
package it.lordato.bazar.core.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import it.lordato.bazar.core.Application;
import it.lordato.bazar.core.ApplicationState;
import it.lordato.bazar.core.BazarApp;
import it.lordato.bazar.core.BazarLocationBased;
import it.lordato.bazar.core.FelixService;

import java.util.Observable;
import java.util.logging.Logger;

import org.osgi.framework.ServiceReference;

public class LocationDependentLTM extends LifeTimeManager{
	
    private final static Logger logger = Logger.getLogger(LocationDependentLTM.class.getName());
	
    private RefreshAppsNotificationReceiver nr;
    private ApplicationFactory appFactory;
    private FelixService felixService;
    private ServiceReference ref;
    private Application application;
    
	
	/**
	 * A "stop" value marks the application IDLE and any other value marks it RUNNING; this relies
	 * on registerLifeTimePolicy having set application first.
	 */
	@Override
	public void update(Observable observable, Object data) {		
		if (data.equals("stop")){
			logger.info("application: "+application.getFactory().getApplicationName() +" idle" );
			application.setState(ApplicationState.IDLE);
		}
		else{
			application.setState(ApplicationState.RUNNING);	
			logger.info("application: "+application.getFactory().getApplicationName() +" running" );
		}
	}


	@Override
	public void registerLifeTimePolicy(FelixService fs,
			ServiceReference ref) {
		appFactory = (ApplicationFactory)fs.getOsgiContext().getService(ref);
		felixService = fs;
		this.ref = ref;
		
		nr = new RefreshAppsNotificationReceiver();
		// Because the filter action is this class's full name, only broadcasts sent with that
		// action trigger a recheck.
		felixService.registerReceiver(nr, new IntentFilter(getClass().getName()));
		// Finds this app's Application by factory, bundle id and location, which
		// ApplicationTracker has passed to addApp before registering the policy.
		this.application = FelixService.getApps().get(
				felixService.indexOf(appFactory,ref.getBundle().getBundleId(),ref.getBundle().getLocation()));
		logger.info("Register Location life time policy for bundle "+ref.getBundle().getSymbolicName());

	}
    
    
    protected void unregisterReceiver(){
    	felixService.unregisterReceiver(nr);  
    }



    protected class RefreshAppsNotificationReceiver extends BroadcastReceiver{
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		logger.info("Receive refresh action");
    		checkAppValidity();
    		
    	} 
    }

    
	/**
	 * Does nothing while the app list is null. A null bundle means the service is gone, so only
	 * the receiver is dropped. Otherwise the bundle is uninstalled when no listed value equals one
	 * built from its location and app name.
	 */
	protected void checkAppValidity(){
		if(BazarLocationBased.getBazar().getAllApps()!=null){
		if (ref.getBundle() == null){
			logger.info("the application has been removed by the user");
			unregisterReceiver();
		}
		else 
			if(!BazarLocationBased.getBazar().getAllApps().containsValue(
      	  		new BazarApp(ref.getBundle().getLocation(),appFactory.getApplicationName(),""))){
			logger.info("Bazaar App "+appFactory.getApplicationName()+" gone");
			logger.info("uninstall");
			FelixService.bundleManager.uninstallBundle(ref.getBundle());
			unregisterReceiver();
		}
		}
		
		
	}
	
}

package it.lordato.bazar.core.view;

import it.lordato.bazar.core.FelixService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServicePermission;
import org.osgi.service.condpermadmin.BundleLocationCondition;
import org.osgi.service.condpermadmin.ConditionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionUpdate;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * Installs, starts and uninstalls bundles in the running Felix framework. It also holds the list
 * of app bundles, which ApplicationTracker fills and empties.
 */
public class BundleManager {

    private final static Logger logger = Logger.getLogger(BundleManager.class.getName());

    private ArrayList<Bundle> appsBundle = new ArrayList<Bundle>();

    /**
     * Install an Android application bundle.
     *
     * @param location  the location of the bundle.
     * @param is the bundle InputStream.
     * @return true if it is correctly installed.
     */
    public boolean installAppBundle(String location, InputStream is) {
        // The stream is closed in the finally block whether the install succeeds or fails, so the
        // caller must not reuse it. If installBundle succeeds but start throws, this returns false
        // and the bundle stays installed.
        try {
            Bundle b = FelixService.m_felix.getBundleContext().installBundle(location, is);
            b.start();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Install an Android application bundle.
     *
     * @param url  the Url of the bundle.
     * @return true if it is correctly installed.
     */
    public boolean installAppBundle(URL url) {
        try {
            // The URL string becomes the bundle location. As above, a start failure returns false
            // but leaves the bundle installed.
            Bundle b = FelixService.m_felix.getBundleContext().installBundle(url.toString());
            b.start();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }


    /**
     * Uninstall a bundle.
     *
     * @param bundle to uninstall.
     * @return true if it is correctly uninstalled.
     */
    public boolean uninstallBundle(Bundle bundle) {
        // A null bundle, for example from an unknown id, returns false, and so does a failed
        // uninstall or refresh.
        if (bundle != null) {
            try {
                bundle.uninstall();
                // The refresh runs only after uninstall succeeds, so that packages the removed
                // bundle exported are released and its dependents are rewired.
                FelixService.packageAdmin.refreshPackages(new Bundle[]{bundle});
            } catch (BundleException e) {
                e.printStackTrace();
                return false;
            } catch (Throwable e) {
                return false;
            }
        } else
            return false;
        return true;
    }


    /**
     * Uninstall a bundle.
     *
     * @param bundleId the id of the bundle to be uninstalled.
     * @return true if it is correctly uninstalled.
     */
    public boolean uninstallBundle(long bundleId) {
        Bundle bundle = FelixService.m_felix.getBundleContext().getBundle(bundleId);
        return this.uninstallBundle(bundle);
    }

    /**
     * Retreive installed apps bundles.
     *
     * @return list of app bundles.
     */
    public ArrayList<Bundle> getAppsBundle() {
        // This is the live list, not a copy. ApplicationTracker adds and removes entries directly
        // through it.
        return appsBundle;
    }


    /**
     * Each call appends one more allow row to the current conditional permission table. Existing
     * rows are kept and duplicates are not checked. For bundle 12 the filter is "(id=12)", which
     * matches services registered by that bundle.
     */
    public void setBundlePermission(Bundle bundle){
	    	ConditionalPermissionUpdate condPermUpdate = FelixService.permissionAdmin.newConditionalPermissionUpdate();
			List<ConditionalPermissionInfo> permlist = condPermUpdate.getConditionalPermissionInfos();
			permlist.add(FelixService.permissionAdmin.newConditionalPermissionInfo(//Allow getting the service with the bundle's id only for the bundle's own location.
				null,
	            	new ConditionInfo[] { new ConditionInfo(BundleLocationCondition.class.getName(), 
	            		new String[] { bundle.getLocation() }) },
	            	new PermissionInfo[] { new PermissionInfo(ServicePermission.class.getName(),
	            		"(id="+bundle.getBundleId()+")",
	            		"get" ) },
	            	"allow"));
			condPermUpdate.commit(); 
			logger.info("set getServicePermission for bundle"+bundle.getBundleId());
		}


}

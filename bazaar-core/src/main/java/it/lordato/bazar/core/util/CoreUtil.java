/*
 * Prepares the embedded Felix OSGi runtime: it creates the felix bundle, new-bundle and cache
 * directories under a root path, copies the all.policy resource there and builds the startup
 * activator list. The conditional permission table gets one AllPermission row per system bundle,
 * followed by shared rows for every other bundle, while application bundles get their permissions
 * from the bundle manager. It also picks a bundle, preferring one whose location is not among the
 * available apps.
 */
package it.lordato.bazar.core.util;

import android.content.res.Resources;

import it.lordato.bazar.core.BazarApp;
import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.InstallFromRActivator;
import it.lordato.bazar.core.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ReflectPermission;
import java.net.SocketPermission;
import java.security.AllPermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyPermission;

import org.apache.felix.framework.SecurityActivator;
import org.osgi.framework.AdminPermission;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.PackagePermission;
import org.osgi.service.condpermadmin.BundleLocationCondition;
import org.osgi.service.condpermadmin.ConditionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.condpermadmin.ConditionalPermissionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionUpdate;
import org.osgi.service.permissionadmin.PermissionInfo;

public class CoreUtil {
	/**
	 * These three stay null until createOsgiDirectories assigns them.
	 */
	public static File bundlesDir;
	public static File cacheDir;
	public static File newBundlesDir;
	
	
	/**
	 * Bundles in InstallFromRActivator.systemBundles are skipped, because
	 * setupSystemBundlePermission gives them their own rows; each other bundle goes to the bundle
	 * manager.
	 */
	public static void setupApplicationBundlePermission(ConditionalPermissionAdmin pa,
			Bundle[] bundles) {
		for(int i = 0; i<bundles.length; i++){
			if(!InstallFromRActivator.systemBundles.contains(bundles[i])){
				FelixService.bundleManager.setBundlePermission(bundles[i]);
				

			}
		}
	}



	/**
	 * Setup the system bundles permission
	 * @param pa the permission admin
	 */
	public static void setupSystemBundlePermission(ConditionalPermissionAdmin pa) {
		//Create the update object.
		ConditionalPermissionUpdate condPermUpdate = pa.newConditionalPermissionUpdate();
		//Get the ConditionalPermissionInfo list.
		List<ConditionalPermissionInfo> permlist = condPermUpdate.getConditionalPermissionInfos();
		
		// One allow row per system bundle, matched by its location through
		// BundleLocationCondition, grants AllPermission. Rows are checked in table order, so these
		// come first and the lifecycle deny further down never reaches system bundles.
		for(int i = 0; i<InstallFromRActivator.systemBundles.size(); i++){
			permlist.add(pa.newConditionalPermissionInfo(null, new ConditionInfo[] {
			new ConditionInfo(BundleLocationCondition.class.getName(),
			new String[] {InstallFromRActivator.systemBundles.get(i).getLocation() }) },
			new PermissionInfo[] {
			new PermissionInfo(AllPermission.class.getName(), "", "") }, "allow"));
		} 
		// An empty ConditionInfo array matches every bundle, so the following rows apply to all
		// bundles that no earlier row matched.
		// Only the runtime permissions that reflection and class lookups need: no security manager,
		// class loader creation or exit for downloaded bundles.
		permlist.add(FelixService.permissionAdmin.newConditionalPermissionInfo(null, new ConditionInfo[] { }, new PermissionInfo[] { new PermissionInfo(RuntimePermission.class.getName(), "getClassLoader", null), new PermissionInfo(RuntimePermission.class.getName(), "accessDeclaredMembers", null)}, "allow"));
		permlist.add(FelixService.permissionAdmin.newConditionalPermissionInfo(null, new ConditionInfo[] { }, new PermissionInfo[] { new PermissionInfo(PackagePermission.class.getName(), "*", "export")}, "allow"));
		permlist.add(FelixService.permissionAdmin.newConditionalPermissionInfo(null, new ConditionInfo[] { }, new PermissionInfo[] { new PermissionInfo(ReflectPermission.class.getName(), "suppressAccessChecks", null)}, "allow"));
		// Deny row: bundles with no earlier matching row may not run lifecycle actions such as
		// install, start, stop, update or uninstall, while the class action on the next row stays
		// allowed.
		permlist.add(FelixService.permissionAdmin.newConditionalPermissionInfo(null, new ConditionInfo[] { }, new PermissionInfo[] { new PermissionInfo(AdminPermission.class.getName(), "*", "lifecycle")}, "deny"));
		permlist.add(FelixService.permissionAdmin.newConditionalPermissionInfo(null, new ConditionInfo[] { }, new PermissionInfo[] { new PermissionInfo(AdminPermission.class.getName(), "*", "class")}, "allow"));
		permlist.add(FelixService.permissionAdmin.newConditionalPermissionInfo(null, new ConditionInfo[] { }, new PermissionInfo[] { new PermissionInfo(FilePermission.class.getName(), "<<ALL FILES>>", "read")}, "allow"));
		permlist.add(FelixService.permissionAdmin.newConditionalPermissionInfo(null, new ConditionInfo[] { }, new PermissionInfo[] { new PermissionInfo(FilePermission.class.getName(), "<<ALL FILES>>", "write")}, "allow"));
		permlist.add(FelixService.permissionAdmin.newConditionalPermissionInfo(null, new ConditionInfo[] { }, new PermissionInfo[] { new PermissionInfo(PropertyPermission.class.getName(), "*", "read")}, "allow"));
		// The host wildcard with port range 1- allows connecting to any host on any port from 1
		// upward.
		permlist.add(FelixService.permissionAdmin.newConditionalPermissionInfo(null, new ConditionInfo[] { }, new PermissionInfo[] { new PermissionInfo(SocketPermission.class.getName(), "*:1-", "connect")}, "allow"));
		
		
		//Finally, commit the update.
		condPermUpdate.commit();
		
		
	}


	/**
	 * Builds a new list on each call, with the installer activator first and the Felix
	 * SecurityActivator second.
	 */
	public static List<BundleActivator> initializeOsgiEnv(Resources res, String fileRootPath) {
		
		InstallFromRActivator instFromR = new InstallFromRActivator(res, fileRootPath);
		
		List<BundleActivator> activatorList = new ArrayList<BundleActivator>();
		//Add the bundle provided activator
		activatorList.add(instFromR);
		activatorList.add(new SecurityActivator());
		
		return activatorList;
	}


	/**
	 * Copies the raw allpolicy resource to fileRootPath/all.policy, replacing any existing file,
	 * in 1024-byte chunks; a 2500-byte resource is written as 1024, 1024 and 452 bytes. IO errors
	 * are only printed, so the caller cannot tell whether the copy happened.
	 */
	public static void copyFileFromRes(Resources res, String fileRootPath) {
		try {

			
			File file = new File(fileRootPath + "/all.policy");
			
			
			FileOutputStream fos = new FileOutputStream(file);
			
			InputStream fis = res.openRawResource(R.raw.allpolicy);
			
			byte data[] = new byte[1024];
			int nread;
			while ((nread = fis.read(data)) > 0) {
				fos.write(data, 0, nread);
			}
			fos.close();
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}


	/**
	 * Example: with locations A, B and C, where A and C are keys of availblesAppByUrl, B is
	 * returned; if every location is a key, the first bundle is returned. The list must not be
	 * empty, or get(0) throws.
	 */
	public static Bundle selectVictim(ArrayList<Bundle> installedBundles, HashMap<CharSequence, BazarApp> availblesAppByUrl) {
		
		Iterator<Bundle> it = installedBundles.iterator();
		//Picks the first bundle whose location is not among the available apps, otherwise the first bundle.
		Bundle tmp_b = null;
		while(it.hasNext()){
			tmp_b = it.next();
			
			if(!availblesAppByUrl.containsKey(tmp_b.getLocation())){
				return tmp_b;
			}
		}
		return installedBundles.get(0);
	}


	/**
	 * Each static field is assigned before its directory is checked, so a failure leaves the
	 * earlier fields set. mkdirs also creates missing parents, and a failed creation throws
	 * IllegalStateException.
	 */
	public static void createOsgiDirectories(String fileRootPath) {
		bundlesDir = new File(fileRootPath + "/felix/bundle");
		
		// Create if necessary.
		if (!bundlesDir.exists()) {
			if (!bundlesDir.mkdirs()) {
			
				throw new IllegalStateException("Unable to create bundles dir");
			}
		}
		
		newBundlesDir = new File(fileRootPath + "/felix/newbundle");
		
		// Create if necessary.
		if (!newBundlesDir.exists()) {
			if (!newBundlesDir.mkdirs()) {
			
				throw new IllegalStateException("Unable to create newBundlesDir dir");
			}
		}
		
		cacheDir = new File(fileRootPath + "/felix/cache");
		
		// Create if necessary.
		if (!cacheDir.exists()) {
			if (!cacheDir.mkdirs()) {
			
				throw new IllegalStateException("Unable to create felixcache dir");
			}
		}
	}

}

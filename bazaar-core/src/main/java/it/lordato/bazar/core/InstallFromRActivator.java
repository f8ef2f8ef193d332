/*
 * Installs and starts, when the framework runs this activator, every raw Android resource whose
 * entry name begins with "bundle". Each one is stored as a jar under the felix/bundle folder of
 * the given root path. start only calls setup, each started bundle is kept in the static
 * systemBundles list, and stop does nothing.
 */
package it.lordato.bazar.core;

import android.content.res.Resources;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * This class is the system activator installing the Android resource bundles.
 *
 */
public class InstallFromRActivator implements BundleActivator {
	private static final Logger logger = Logger.getLogger(InstallFromRActivator.class.getName());
	private Resources res;
	private String fileRootPath="";
	public static ArrayList<Bundle>systemBundles = new ArrayList<Bundle>();

	public InstallFromRActivator(Resources res,String fileRootPath){
		this.res = res;
		this.fileRootPath=fileRootPath;
	}

	public void setup(BundleContext context) throws BundleException {
		logger.info("Setup OSGi Environment");
		// Look for the bundle from the resources
		Field[] fields = R.raw.class.getFields();
		for (Field f: fields) {
			try {
				String resName = res.getResourceEntryName(f.getInt(null));
				// Other raw resources are skipped, so the prefix alone marks a resource as a
				// bundle.
				if(resName.startsWith("bundle")){
					logger.info("Install "+resName+" bundle");
					InputStream in = res.openRawResource(f.getInt(null));
					Bundle bundleinstalled=context.installBundle(fileRootPath+"/felix/bundle/" + res.getResourceEntryName(f.getInt(null)) + ".jar", in);
					bundleinstalled.start();
					systemBundles.add(bundleinstalled);
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void start(BundleContext context) throws Exception {
		setup(context);

	}

	@Override
	public void stop(BundleContext arg0) throws Exception {

	}
}

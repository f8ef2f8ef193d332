/*
 * Contract for managing OSGi bundles: install from a URI and get back the Bundle, then start,
 * stop, update or uninstall by numeric bundle id or by name; the string overload of update takes a
 * URI instead.
 */
package it.zenvetec.ipojo.ikernel;

import org.osgi.framework.Bundle;

public interface IBundleManager {
	public Bundle installBundle(String bundleUri) throws Exception;
	public void stopBundle(long bundleId) throws Exception;
	public void stopBundle(String bundleName) throws Exception;
	public void startBundle(long bundleId) throws Exception;
	public void startBundle(String bundleName) throws Exception;
	public void updateBundle(long bundleId) throws Exception;
	public void updateBundle(String bundleUri) throws Exception;
	public void uninstallBundle(long bundleId) throws Exception;
	public void uninstallBundle(String bundleName) throws Exception;
}

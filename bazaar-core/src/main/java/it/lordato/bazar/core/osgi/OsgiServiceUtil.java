/*
 * Finds an OSGi service whose instance.name property equals a given name, first as a reference and
 * then, if one is found, as the service object.
 */
package it.lordato.bazar.core.osgi;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class OsgiServiceUtil {

	public static Object getServiceObjectByName(BundleContext bc, String itfName, String serviceName) {
		ServiceReference ref = 	getServiceReferenceByName(bc,itfName, serviceName);
		return ref!=null?bc.getService(ref):null;
	}

	
	public static ServiceReference getServiceReferenceByName(BundleContext bc, String itfName, String serviceName) {
		ServiceReference[] srs = null;
		String filter = "(instance.name="+serviceName+")";
		try {
			srs = bc.getServiceReferences(itfName, filter);
		} catch (InvalidSyntaxException e) {
			System.err.println("Invalid Filter : "+filter);
		}

		// getServiceReferences yields null when nothing matches, and srs also stays null when the
		// filter fails to parse; with several matches the first array element wins.
		return srs==null?null:srs[0];
	}
}

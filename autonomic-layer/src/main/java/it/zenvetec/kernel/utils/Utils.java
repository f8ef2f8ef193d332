package it.zenvetec.kernel.utils;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.IPojoFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Utils {
	
	/**
	 * Method to retrieve a component instance from the factory name and the instance name
	 * 
	 * @param ctx
	 * @param factoryName
	 * @param instanceName
	 * @return
	 * @throws Exception
	 */
	public static ComponentInstance getComponentInstanceByName(
			BundleContext ctx, String factoryName,String instanceName) throws Exception {		
		//get factory by the name 
		Factory fact = getFactoryByName(ctx, factoryName);		
		if (fact == null) {
			throw new Exception("Factory " + factoryName + " not found");			
		}		
		// A missing instance is reported as an exception, so callers never receive null.
		ComponentInstance instance = ((IPojoFactory) fact).getInstanceByName(instanceName); 
		if (instance == null) {
			throw new Exception("Cannot retrieve the instance " + instanceName +
					" from " + factoryName);
		}
		return instance;
	}
	
	/**
	 * Method to retrieve a factory by its name 
	 * 
	 * @param bc
	 * @param factoryName
	 * @return
	 * @throws Exception
	 */
	public static Factory getFactoryByName(BundleContext bc,String factoryName) throws Exception{
		// The filter matches the registered factory.name property exactly against the given name.
		ServiceReference[] refs = bc.getServiceReferences(
						Factory.class.getName(),
						"(" + "factory.name=" + factoryName + ")"
		);
		// getServiceReferences returns null, not an empty array, when no factory matches.
		if (refs == null) {
			throw new Exception("Cannot retrieve the factory " + factoryName);
		}	
		// Only the first match is used if several factories share the name.
		Factory factory = (Factory) bc.getService(refs[0]);
		return factory;
	}
	
}

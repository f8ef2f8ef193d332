/*
 * Contract for creating and disposing iPOJO component instances, with the component given as a
 * PrimitiveComponentType or by name, plus a filter string; create optionally takes Properties and
 * returns the ComponentInstance, while dispose returns a boolean and declares no checked
 * exception.
 */
package it.zenvetec.ipojo.ikernel;

import java.util.Properties;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.api.PrimitiveComponentType;

public interface InstanceFactory {
	public ComponentInstance createInstance(PrimitiveComponentType component, String filter) throws Exception;
	public ComponentInstance createInstance(String componentName, String filter) throws Exception;
	public boolean disposeInstance(PrimitiveComponentType component, String filter);
	public boolean disposeInstance(String componentName, String filter);
	public ComponentInstance createInstance(PrimitiveComponentType component, String filter, Properties props) throws Exception;
	public ComponentInstance createInstance(String componentName, String filter, Properties props) throws Exception;
}

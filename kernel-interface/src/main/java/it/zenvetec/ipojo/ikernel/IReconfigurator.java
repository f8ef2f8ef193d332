/*
 * Contract for changing iPOJO component instances, addressed by ComponentInstance or by component
 * and instance names: replace their Properties, or set a filter string on a named endpoint. Both
 * reconfigure and reconfigureByName accept the same name-based parameters.
 */
package it.zenvetec.ipojo.ikernel;

import java.util.Properties;

import org.apache.felix.ipojo.ComponentInstance;

public interface IReconfigurator {
	public void reconfigure(ComponentInstance component, Properties newProperties) throws Exception;
	public void reconfigureByName(String componentName, String instanceName, Properties newProperties) throws Exception;
	public void reconfigureFilter(ComponentInstance component, String endpoint, String filter) throws Exception;
	public void reconfigureFilterByName(String componentName, String instanceName, String endpoint, String filter) throws Exception;
	public void reconfigure(String componentName, String instanceName, Properties newProperties) throws Exception;
}

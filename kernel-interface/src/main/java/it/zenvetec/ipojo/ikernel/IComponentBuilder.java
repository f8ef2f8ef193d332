/*
 * Contract that builds an iPOJO PrimitiveComponentType from a file path within a given
 * BundleContext.
 */
package it.zenvetec.ipojo.ikernel;

import org.apache.felix.ipojo.api.PrimitiveComponentType;
import org.osgi.framework.BundleContext;

public interface IComponentBuilder {
	public PrimitiveComponentType create(BundleContext context, String filePath) throws Exception;
}

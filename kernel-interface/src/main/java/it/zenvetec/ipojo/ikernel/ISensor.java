/*
 * Contract returning a sensor value, as a string, for an id.
 */
package it.zenvetec.ipojo.ikernel;

public interface ISensor {
	public String getValue(String id);
}

/*
 * Pairs an ISensor service with the instance name from its service properties. Equality and hash
 * combine both values, so a wrapper rebuilt at unbind matches the one stored at bind. Both values
 * must be set before toString, equals or hashCode is used.
 */
package it.zenvetec.ipojo.kernel.control;

import it.zenvetec.ipojo.ikernel.ISensor;

/**
 * Very dumb linking between ISensor instance and its instance Name.
 */
public class Sensor {

	private String instanceName;
	private ISensor sensor;

	public String getInstanceName() {
		return instanceName;
	}

	public ISensor getSensor() {
		return sensor;
	}

	public void setSensor(ISensor sensor) {
		this.sensor = sensor;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String toString() {
		return sensor.getClass().getName() + "." + instanceName;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (obj instanceof Sensor) {
			Sensor other = (Sensor) obj;
			// The other wrapper's values are dereferenced, so they must be non-null.
			if (other.getInstanceName().equals(instanceName) && other.getSensor().equals(sensor))
				return true;
		}
		return false;
	}

	/**
	 * The sum of both hashes, consistent with equals requiring both values to match.
	 */
	public int hashCode() {
		return sensor.hashCode() + instanceName.hashCode();
	}

}

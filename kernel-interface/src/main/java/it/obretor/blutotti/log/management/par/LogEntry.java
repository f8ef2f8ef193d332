/*
 * Plain serializable record pairing a sensor and a device, each with a MAC string and a name, plus
 * a java.sql.Timestamp; every field starts null, and each setter stores the given reference as is,
 * without checks.
 */
package it.obretor.blutotti.log.management.par;

import java.io.Serializable;
import java.sql.Timestamp;

public class LogEntry implements Serializable {

	/**
	 * Explicit value, so Java serialization does not compute one from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	private String sensorMAC, devMAC, sensorName, devName;
	private Timestamp time;
	
	public String getSensorMAC() {
		return sensorMAC;
	}
	public void setSensorMAC(String sensorMAC) {
		this.sensorMAC = sensorMAC;
	}
	public String getDevMAC() {
		return devMAC;
	}
	public void setDevMAC(String devMAC) {
		this.devMAC = devMAC;
	}
	public String getSensorName() {
		return sensorName;
	}
	public void setSensorName(String sensorName) {
		this.sensorName = sensorName;
	}
	public Timestamp getTime() {
		return time;
	}
	public void setTime(Timestamp time) {
		this.time = time;
	}
	public String getDevName() {
		return devName;
	}
	public void setDevName(String devName) {
		this.devName = devName;
	}
	
}

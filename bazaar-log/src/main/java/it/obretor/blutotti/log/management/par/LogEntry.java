/*
 * Holds one log record as a mutable Serializable bean: a timestamp, plus a device and a sensor,
 * each identified by a name and a MAC string. Every field starts null, and the setters store
 * values without checking them.
 */
package it.obretor.blutotti.log.management.par;

import java.io.Serializable;
import java.sql.Timestamp;

public class LogEntry implements Serializable {
	/**
	 * Fixed serialization version; changing it makes entries serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private Timestamp time;
	private String devMAC;
	private String devName;
	private String sensorName;
	private String sensorMAC;
	
	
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

/*
 * Holds one record of an app's use: the package name, the start time, the duration in seconds and
 * a position. toString formats it as a log line. The constructor fills everything but the
 * coordinates, which stay 0 until they are set through the public fields.
 */
package it.lordato.bazar.core.sensing.model;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * Representation of an application consumption
 * 
 * 
 */
public class AppUsage {
	/**
	 * A SimpleDateFormat uses the JVM's default time zone, and format receives a plain Date, so
	 * the calendar's own zone is lost.
	 */
	private static SimpleDateFormat sSDF = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public String app;
	public GregorianCalendar usageStart;
	public int usageDurationSec;
	public double longitude;
	public double latitude;

	/**
	 * Constructor for an application consumption model level information
	 * 
	 * @param app
	 *            , the application's package name.
	 * @param start
	 *            , the date of application usage beginning.
	 * @param durationSec
	 *            , the duration of application usage.
	 */
	public AppUsage(String app, GregorianCalendar start,
			int durationSec) {
		this.app = app;
		// The calendar is cloned so that later changes to the caller's calendar do not shift this
		// usage's start time.
		this.usageStart = (GregorianCalendar) start.clone();
		this.usageDurationSec = durationSec;
	}

	/**
	 * AppUsage printing.
	 * 
	 * @return the string representation of AppUsage parameters.
	 */
	public String toString() {
		// Produces "app - durationSec@start - (longitude, latitude)". Coordinates print as
		// 0.000000 until they are assigned, since doubles default to zero.
		String start = sSDF.format(usageStart.getTime());
		return String.format("%s - %d@%s - (%f, %f)", app, usageDurationSec,
				start, longitude, latitude);
	}
}

/* Stand-in for the map add-on (a map renderer that cannot be had here): it keeps centre, zoom and overlays and draws nothing real. */
package com.google.android.maps;

import android.content.Context;

/** Shows nothing: the real one draws the device's position and a compass. */
public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/**
	 * Always true; the real one reports whether a location provider started.
	 */
	public boolean enableMyLocation() {
		return true;
	}

	public void disableMyLocation() {
	}

	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}
}

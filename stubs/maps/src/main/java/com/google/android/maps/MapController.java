/* Stand-in for the map add-on (a map renderer that cannot be had here): it keeps centre, zoom and overlays and draws nothing real. */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
	}

	/**
	 * Jumps at once; the real one animates the pan.
	 */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		return mapView.zoom;
	}
}

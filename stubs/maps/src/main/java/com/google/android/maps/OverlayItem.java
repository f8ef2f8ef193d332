/* Stand-in for the map add-on (a map renderer that cannot be had here): it keeps centre, zoom and overlays and draws nothing real. */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;

	/**
	 * Drops snippet, which the real class keeps for getSnippet.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}

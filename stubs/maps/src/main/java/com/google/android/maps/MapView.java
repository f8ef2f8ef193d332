/* Stand-in for the map add-on (a map renderer that cannot be had here): it keeps centre, zoom and overlays and draws nothing real. */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Keeps a centre, a zoom level and the overlays; a drag moves the centre by the distance dragged. */
public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private float lastX;
	private float lastY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Ignored here; the real MapView shows or hides its zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// 256 pixels span the world at zoom 0; each level halves that.
			double microDegreesPerPixel = 360e6 / (256 * Math.pow(2, zoom));
			// Latitude uses longitude's linear scale; the real map's Mercator projection varies it
			// with latitude.
			center = new GeoPoint(center.getLatitudeE6() + (int) ((ev.getY() - lastY) * microDegreesPerPixel),
					center.getLongitudeE6() - (int) ((ev.getX() - lastX) * microDegreesPerPixel));
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		default:
			break;
		}
		return true;
	}
}

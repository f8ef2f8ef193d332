/*
 * A MapView that reports a finished pan or zoom to a single listener. Each touch lift restarts a
 * 1.5 second timer. When the timer fires, the current center and zoom are compared with the last
 * reported ones; if either differs, the listener gets the new and old values and the stored values
 * are updated. init records the baseline and the self reference passed to the listener, so it has
 * to run before any lift. The listener is called on the timer's thread, not on the UI thread.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class BazaarMapView extends MapView {

	private final static Logger logger = Logger.getLogger(BazaarMapView.class
			.getName());
	/**
	 * Baseline values, set by init and updated only when a change is reported.
	 */
	private int lastZoomLevel;
	private GeoPoint lastCentralPoint;
	private GeoPoint centralPoint;
	private Location centralLocation;
	private BazaarMapView bazaarMapView;
	private String previousXml = "";

	/**
	 * Delay in milliseconds after the last lift before the map is checked for a change.
	 */
	private long eventsTimeout = 1500;

	private Timer changeDelayTimer = new Timer();

	// Listener
	public interface OnChangeListener {
		public abstract void onChange(MapView view, GeoPoint newCenter,
				GeoPoint oldCenter, int newZoom, int oldZoom);
	}

	private OnChangeListener changeListener = null;
	private MyLocationOverlay currentLocationOverlay;

	public BazaarMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void init() {
		bazaarMapView = this;
		lastCentralPoint = this.getMapCenter();
		lastZoomLevel = this.getZoomLevel();
	}

	public void setOnChangeListener(OnChangeListener l) {
		changeListener = l;
	}

	public void setCurrentLocationOverlay(MyLocationOverlay currentLocationOverlay) {
		this.currentLocationOverlay = currentLocationOverlay;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// Handle onLift event
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			// Every lift restarts the wait, so several drags within 1.5 s produce a single check.
			resetMapChangeTimer();
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		// a check still pending goes with the map, and its timer thread with it
		changeDelayTimer.cancel();
		super.onDetachedFromWindow();
	}

	private void resetMapChangeTimer() {

		// A cancelled Timer cannot schedule again, so a new instance is created each time.
		changeDelayTimer.cancel();
		changeDelayTimer = new Timer();
		changeDelayTimer.schedule(new TimerTask() {

			public void run() {
				if (!getMapCenter().equals(lastCentralPoint)
						|| getZoomLevel() != lastZoomLevel) {
					if (changeListener != null) {
						changeListener.onChange(bazaarMapView, getMapCenter(),
								lastCentralPoint, getZoomLevel(), lastZoomLevel);
					}
					lastCentralPoint = getMapCenter();
					lastZoomLevel = getZoomLevel();
				}
			}
		}, eventsTimeout);
	}
}

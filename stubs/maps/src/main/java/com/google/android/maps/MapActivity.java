/* Stand-in for the map add-on (a map renderer that cannot be had here): it keeps centre, zoom and overlays and draws nothing real. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}

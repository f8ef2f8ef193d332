/* Stand-in for the map add-on (a map renderer that cannot be had here): it keeps centre, zoom and overlays and draws nothing real. */
package com.google.android.maps;

public abstract class Overlay {
}

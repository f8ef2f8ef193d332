/* Stand-in for the map add-on (a map renderer that cannot be had here): it keeps centre, zoom and overlays and draws nothing real. */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A list of items drawn with one marker; populate() reads them through createItem and size. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Empty here; getItem calls createItem anew instead of reading a populated cache.
	 */
	protected final void populate() {
	}

	public final Item getItem(int position) {
		return createItem(position);
	}
}

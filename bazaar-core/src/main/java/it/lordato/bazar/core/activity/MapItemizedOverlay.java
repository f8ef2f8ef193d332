/*
 * Keeps map items in a list and hands them to the ItemizedOverlay base, which draws each one with
 * the marker passed to the constructor. addOverlay must call populate so that the base reads the
 * new size and items.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map overlay drawing its items with one marker, the app's icon.
 */
public class MapItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	public MapItemizedOverlay(Drawable defaultMarker, Context context) {
		super(defaultMarker);
	}

	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}
}

/*
 * Describes one detected app: a URL used as its unique ID, its name, icon URL, description, icon
 * bitmap, installed flag and area polygon. Its location is derived from the polygon on first
 * access and then cached. Equality and hashing use URL and name together.
 */
package it.lordato.bazar.core;

import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

/**
 * A Description of some objects regarding the applications
 * 
 */
public class BazarApp {

	/**
	 * The database ID of this object.
	 */
	private long id;

	/**
	 * The app id - MUST be uniques
	 */
	private String url;

	/**
	 * The name of the application
	 */
	private String name;

	/**
	 * The url of the icon of the application
	 */
	private String url_icon;

	/**
	 * A small description for the app
	 */
	private String description = "";

	/**
	 * The icon bitmap
	 */
	private Bitmap bitmap = null;

	
	private boolean installed = false;
	
	/* POLYGON ((lat lon, ..., lat lon)) */
	private String polygon;

	/*
	 * The average location of the points contained inside the polygon, created
	 * on first access
	 */
	private Location location;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getUrl_icon() {
		return url_icon;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getDescription() {

		// A description set to null is reported as an empty string, so callers never get null
		// here.
		if (description == null)
			return "";
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public String getPolygon() {
		return polygon;
	}

	public void setPolygon(String polygon) {
		this.polygon = polygon;
	}

	public Location getLocation() {
		// Computed once; a later setPolygon does not refresh the cached location.
		if (location == null) {
			// Expects the form "POLYGON ((a b, c d))" with ", " between vertices and a single
			// space inside each. The first number is read as latitude and the second as longitude.
			String[] arrayString = getPolygon().replace("POLYGON ((", "")
					.replace("))", "").split(", ");
			float Lat = 0, Lon = 0;
			for (int i = 0; i < arrayString.length; i++) {
				String[] latLong = arrayString[i].split(" ");
				Lat += Float.parseFloat(latLong[0]);
				Lon += Float.parseFloat(latLong[1]);
			}
			location = new Location(LocationManager.GPS_PROVIDER);
			// Plain mean of the vertices, summed as floats. For example, "POLYGON ((10 20, 12
			// 24))" gives latitude 11 and longitude 22; a closing vertex that repeats the first
			// counts twice.
			location.setLatitude(Lat / (float) (arrayString.length));
			location.setLongitude(Lon / (float) (arrayString.length));
		}
		return location;
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = false;

		if (this == o) {
			equals = true;
		} else {
			if (o == null) {
				equals = false;
			} else if (o instanceof BazarApp) {
				BazarApp comp = (BazarApp) o;
				// Two apps are equal only when both URL and name match; ID, icon and polygon are
				// ignored.
				if (comp.getUrl().equals(this.getUrl())
						&& comp.getName().equals(name)) {
					equals = true;
				} else {
					equals = false;
				}
			} else {
				equals = false;
			}
		}

		return equals;
	}

	@Override
	public int hashCode() {
		return url.hashCode() + name.hashCode();
	}

	/**
	 * Class constructor.
	 * 
	 * @param url
	 * @param name
	 * @param url_icon
	 */
	public BazarApp(String url, String name, String url_icon) {
		this.url = url;
		this.name = name;
		this.url_icon = url_icon;
	}
}

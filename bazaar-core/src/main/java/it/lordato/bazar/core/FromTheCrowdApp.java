/*
 * Holds one app's name, description and icon together with its distance and azimuth from the user,
 * plus the ImageView that shows it. Only the container view can be replaced after construction.
 * Every other value stays as it was built.
 */
package it.lordato.bazar.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A location-based app as the augmented reality view places it: its distance in metres and its
 * bearing (azimuth, in radians from north) from the user, and the view that shows its icon.
 */
public class FromTheCrowdApp {

	private String appName;
	private String description;
	private Bitmap iconBitmap;
	private ImageView containerImageView;
	private float distance;
	private double azimuth;

	public FromTheCrowdApp(String appName, String description, Bitmap icon,
			ImageView container, float distance, double azimuth) {
		this.appName = appName;
		this.description = description;
		this.iconBitmap = icon;
		this.containerImageView = container;
		this.distance = distance;
		this.azimuth = azimuth;
	}

	public String getAppName() {
		return appName;
	}

	public String getDescription() {
		return description;
	}

	public Bitmap getIconBitmap() {
		return iconBitmap;
	}

	public ImageView getContainerImageView() {
		return containerImageView;
	}

	public void setContainerImageView(ImageView containerImageView) {
		this.containerImageView = containerImageView;
	}

	public float getDistance() {
		return distance;
	}

	public double getAzimuth() {
		return azimuth;
	}
}

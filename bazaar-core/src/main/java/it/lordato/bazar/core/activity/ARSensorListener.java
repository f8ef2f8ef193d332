/*
 * Places each received app's icon over the camera preview from orientation sensor events, and
 * shows details for the icon nearest the screen center. The constructor turns the camera's view
 * angles into pixels per radian. setReceivedApps supplies the app list, and every event is ignored
 * while that list is null. Each event sets every icon's margins and a distance-scaled bitmap,
 * tracks the icon closest to the center horizontally, then calls showDialog. showDialog fills or
 * clears the shared text view using the isVisible flag set during that same loop.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.lordato.bazar.core.FromTheCrowdApp;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ARSensorListener implements SensorEventListener {

	
	private static final String TAG = "ARSENSORLISTENER";
	private ArrayList receivedApps;
	private CameraPreview cameraPreview;
	private int widthPixels;
	private int heightPixels;
	private double verticalViewAngle;
	/**
	 * Pixels per radian across the screen: widthPixels divided by the horizontal view angle in
	 * radians. With 800 px and a 60 degree angle (1.047 rad) this is about 764.
	 */
	private double horizontalAngleToPixels;
	private double verticalAngleToPixels;
	/**
	 * Filtered pitch in radians, kept across events; it starts at 0, so early readings move it
	 * only a tenth of the way each time.
	 */
	private double pitch_angle = 0.0;
	private final double filteringFactor = 0.1;
	private TextView distanceTextView;
	/**
	 * Reset on each event and set only when the icon picked as nearest the center has a top margin
	 * strictly between 0 and heightPixels; read by showDialog.
	 */
	private boolean isVisible;
	private int densityDpi;
	private Drawable background;
	
	/**
	 * Replaces the list read by onSensorChanged; its elements are cast to FromTheCrowdApp and need
	 * their container image view set before they arrive here.
	 */
	public void setReceivedApps(ArrayList receivedApps){
		this.receivedApps = receivedApps;
	}

	public ARSensorListener(ArrayList receivedApps, CameraPreview cameraPreview,
			Context context, TextView distanceTextView, Drawable background) {
		super();
		this.receivedApps = receivedApps;
		this.widthPixels = context.getResources().getDisplayMetrics().widthPixels;
		this.cameraPreview = cameraPreview;
		this.heightPixels = context.getResources().getDisplayMetrics().heightPixels;
		this.distanceTextView = distanceTextView;
		this.densityDpi = context.getResources().getDisplayMetrics().densityDpi;
		this.background = background;
		
		double horizontalViewAngle = this.cameraPreview.getHorizontalViewAngle();
		this.verticalViewAngle = cameraPreview.getVerticalViewAngle();
		// The angles from cameraPreview are divided by 360, so they are taken as degrees.
		this.horizontalAngleToPixels = (widthPixels / ((2*Math.PI) * (horizontalViewAngle/360)));
		this.verticalAngleToPixels = (heightPixels / ((2*Math.PI) * (verticalViewAngle/360)));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if(receivedApps != null){
			// values[0] and values[1] of an orientation event are azimuth and pitch in degrees;
			// both become radians to match getAzimuth and the view-angle factors.
			double azimuth_angle = event.values[0]*((2*Math.PI)/360);
			
			// With filteringFactor 0.1, a steady pitch of 0.5 rad from a start of 0 gives 0.05,
			// then 0.095, and nears 0.5 over a few dozen events.
			double temp_pitch_angle = event.values[1];
			temp_pitch_angle = temp_pitch_angle*((2*Math.PI)/360);
			// low-pass filter on the pitch angle
			this.pitch_angle = temp_pitch_angle*filteringFactor + this.pitch_angle*(1.0 - filteringFactor);

			if(receivedApps.size()>0){
				
				// Only an icon whose left margin lies under 100 px from the horizontal center can
				// be chosen; if none does, this stays 100 and showDialog clears the text.
				double minDistanceFromCenter = 100.0;
				int visibleApp = 0;
				double maxDistance = 2000.0;
				isVisible = false;

				for (int i = 0; i < receivedApps.size(); i++) {

					FromTheCrowdApp receivedApp = (FromTheCrowdApp) receivedApps.get(i);
					ImageView currentContainer = receivedApp.getContainerImageView() ;
					
					double azimuth_real = receivedApp.getAzimuth(); 

					// Wrapped into -180..180 degrees (a heading of 350 and a bearing of 10 are 20 apart),
					// then clamped to plus or minus 90 degrees, so sin(teta) stays in -1..1. An icon is
					// then pushed at most horizontalAngleToPixels from the center.
					double teta = azimuth_angle - azimuth_real;
					teta = Math.atan2(Math.sin(teta), Math.cos(teta));
					
					if(teta < -Math.PI/2)
						teta = -Math.PI/2;
					else if (teta > Math.PI/2)
						teta = Math.PI/2;
					
					double x = (widthPixels/2) - horizontalAngleToPixels*Math.sin(teta);

					// y does not depend on the icon, so every icon gets the same top margin, moved
					// only by the filtered pitch.
					double y = (heightPixels/2) - verticalAngleToPixels*Math.cos(pitch_angle);
					
					RelativeLayout.LayoutParams layoutParamsIcon = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					
					// The margins place the icon's top-left corner, not its center, at (x, y).
					layoutParamsIcon.leftMargin = (int)x;
					layoutParamsIcon.topMargin = (int)y;
					
					currentContainer.setScaleType(ImageView.ScaleType.MATRIX);
					currentContainer.setLayoutParams(layoutParamsIcon);
					currentContainer.setBackgroundColor(Color.TRANSPARENT);
					//The scale factor should be 1.0 at distance = 0 and 0.25 at distance = maxDistance
					double distance = (receivedApp.getDistance() > maxDistance ? maxDistance : receivedApp.getDistance());
					// Example: 1000 m gives 0.25 + 0.75 * 0.5 = 0.625, so a 64 px icon becomes 40
					// px; 3000 m is clamped to 2000 and gives 0.25, or 16 px.
					double scaleFactor = 0.25+0.75*(1-(distance/maxDistance));
					
					double width = receivedApp.getIconBitmap().getWidth()*scaleFactor;
					double height = receivedApp.getIconBitmap().getHeight()*scaleFactor;
		        
		            // The scaled bitmap is built from the unscaled original on every event, so
		            // sizes never compound across events.
		            Bitmap scaledBitmap = Bitmap.createScaledBitmap(receivedApp.getIconBitmap(), (int)width, (int)height, false);
		            currentContainer.setImageBitmap(scaledBitmap);
		           
					// Strict less-than keeps the earlier icon when two are equally close.
					double temp = Math.abs(layoutParamsIcon.leftMargin - (widthPixels/2));
					if(temp < minDistanceFromCenter){
						minDistanceFromCenter  = temp;
						visibleApp = i;
						if(layoutParamsIcon.topMargin > 0 && layoutParamsIcon.topMargin < heightPixels)
							isVisible = true;
					}
				}

				showDialog(minDistanceFromCenter, visibleApp, receivedApps);
			}
		}
	}
	
	private void showDialog(double minDistanceFromCenter, int visibleApp, ArrayList receivedApps){

		if (minDistanceFromCenter < 100.0 && isVisible ) {
			DecimalFormat format = new DecimalFormat();
			format.setMaximumFractionDigits(2);

			FromTheCrowdApp showedApp = (FromTheCrowdApp) receivedApps.get(visibleApp);
			String distance;

			double numDistance = showedApp.getDistance();
			// Example: 1234.5 becomes 1.2345 and, with at most two fraction digits in the default
			// locale's format, shows as 1.23 km; 850.456 shows as 850.46 m.
			if(numDistance >= 1000){
				numDistance = numDistance/1000;
				distance = format.format(numDistance) + " km";
			}
			else
				distance = format.format(numDistance) + " m";
			
			
			// Tabs separate the name from the distance, and the description goes on the next line.
			distanceTextView.setText("" + showedApp.getAppName() +"\t\t\t\t\t"+ distance +"\n" + showedApp.getDescription());

			// Scaled by densityDpi/160: 120 dpi gives a factor of 0.75 and 240 dpi of 1.5, so the box
			// is 337 or 675 px wide.
			double width = 	450 * (densityDpi/160.0);
			double height = 110 * (densityDpi/160.0);
			double leftPadding = 20 * (densityDpi/160.0);
			double topPadding = 20 * (densityDpi/160.0);
			
			RelativeLayout.LayoutParams layoutParamsTextView = new RelativeLayout.LayoutParams(
					(int)width,
					(int)height);
			// The box is anchored bottom-center, 10 px above the parent's bottom edge.
			layoutParamsTextView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParamsTextView.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParamsTextView.setMargins(0,0,0,10);

			distanceTextView.setLayoutParams(layoutParamsTextView);
			distanceTextView.setPadding((int)leftPadding, (int)topPadding, 0, (int)topPadding);
			distanceTextView.setTextColor(Color.WHITE);
			distanceTextView.setBackgroundDrawable(background);

		}else{
			// Cleared when no icon qualifies, so the text disappears as the view turns away.
			distanceTextView.setText("");
			distanceTextView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

}

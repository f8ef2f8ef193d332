/*
 * Shows the camera preview with nearby apps drawn as icons positioned by the device's orientation.
 * onCreate checks for a camera and API level, builds the preview and an ARSensorListener that
 * starts with no apps, then checks location and connectivity. When both are present, it asks the
 * location provider service for a position. On a location, GetAppsTask computes each app's
 * distance and bearing in the background. Its onPostExecute creates one ImageView per app and
 * hands the list to the listener, which onResume registers for orientation events and onPause
 * unregisters. On unsupported devices only a not-supported message is shown.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.lordato.bazar.core.BazarApp;
import it.lordato.bazar.core.BazarLocationBased;
import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.FromTheCrowdApp;
import it.lordato.bazar.core.R;
import it.lordato.bazar.core.location.LocationProviderCallback;
import it.lordato.bazar.core.location.LocationProviderInterface;
import it.lordato.bazar.core.osgi.OsgiServiceUtil;
import it.lordato.bazar.core.util.BazaarConnectivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public class AugmentedRealityActivity extends TrackedActivity {

	private static final String TAG = "AUGMENTEDREALITYACTIVITY";
	private static final Logger logger = Logger .getLogger(AugmentedRealityActivity.class.getName());

	/**
	 * Holds the overlays: the distance text view and one ImageView per app are added here, and the
	 * listener sets their layout params.
	 */
	private RelativeLayout relativeLayout;
	private CameraPreview cameraPreview;
	private SensorManager sensorManager;
	private Sensor sensor;
	private ARSensorListener sensorListener;
	private LocationManager locationManager;
	private LocationProviderInterface locationProvider;
	
	private RelativeLayout locationNotificationLayout;
	private TextView locationNotificationBarTextView;
	private Drawable background;
	
	private RelativeLayout notificationBar;
	private TextView notificationBarTextView;
	private ImageView notificationBarImageView;
	private View colorStrip2;

	private static final int DISTANCE_DIALOG = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "ONCREATE");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.augmented_reality);
		relativeLayout = (RelativeLayout) findViewById(R.id.cameraPreviewWrapper);
		locationNotificationLayout = (RelativeLayout) findViewById(R.id.locationNotificationBar);

		
		locationNotificationBarTextView = (TextView) findViewById(R.id.locationNotificationBarTextView);
		
		notificationBar = (RelativeLayout) findViewById(R.id.notificationBar);
		// The warning bar starts hidden and is brought in front of the preview so it is drawn
		// above it when shown.
		notificationBar.setVisibility(View.INVISIBLE);
		notificationBar.bringToFront();
		notificationBarTextView = (TextView) findViewById(R.id.notificationbar_text);
		notificationBarImageView = (ImageView) findViewById(R.id.notificationbar_icon);

		colorStrip2 = findViewById(R.id.colorStrip2);
		
		// fix the orientation only for a samsung galaxy tab 10.1
		if(android.os.Build.DEVICE.equals("GT-P7500")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Every field used by the sensor code is set only in this branch, which is why onPause and
		// onResume repeat the same two checks before touching sensorManager.
		if (checkCameraHardware(this) && checkApiLevel()) {
			cameraPreview = new CameraPreview(this);
			FrameLayout prev = (FrameLayout) findViewById(R.id.cameraPreview);
			prev.addView(cameraPreview);
			prev.setVisibility(View.VISIBLE);

			Log.i(TAG, "cameraPreview: " + cameraPreview);

			background = getResources().getDrawable(R.drawable.background_textview);

			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// get locationProvider service
			locationProvider = (LocationProviderInterface) OsgiServiceUtil
					.getServiceObjectByName(FelixService.m_felix.getBundleContext(),
							LocationProviderInterface.class.getName(),"LocationProvider");

			// Created in code and handed to the listener, which sets its layout, text and
			// background on each event.
			TextView distanceTextView = new TextView(this);
			relativeLayout.addView(distanceTextView);

			// With a null list the listener ignores events until drawIconsOnCamera supplies the
			// apps.
			sensorListener = new ARSensorListener(null, cameraPreview, this,
					distanceTextView, background);

			locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// check for a location provider and an available connection
			if (!BazaarConnectivityManager
					.hasLocationProviderEnabled(AugmentedRealityActivity.this)) {
				// The location provider is checked before connectivity, so with both missing only
				// the location warning shows; in both warning branches no location is requested
				// and no icons appear.
				addNotificationBar("NOTIFICATION_WARNING",
						R.string.no_location_provider_available_short);
			} else if (!BazaarConnectivityManager
					.isConnected(AugmentedRealityActivity.this)) {
				addNotificationBar("NOTIFICATION_WARNING",
						R.string.no_connection_available_short);
				
			} else { 
				removeNotificationBar();
				colorStrip2.setBackgroundDrawable(getResources().getDrawable(R.drawable.colorstrip_thin_4));
				
				// The "getting location" bar stays visible until the error callback or
				// GetAppsTask's onPostExecute hides it.
				locationNotificationBarTextView.setText(getResources()
						.getString(R.string.getting_location));
				locationNotificationLayout.setVisibility(View.VISIBLE);
				locationNotificationLayout.bringToFront();
				
				// update location and then retrieve apps
				locationProvider.requestLocationUpdate(5000,
						new LocationProviderCallback() {
							public void onLocationError(String error) {
								// Callbacks are forwarded with runOnUiThread because they change
								// views; if already on the UI thread the Runnable runs at once.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										colorStrip2.setBackgroundDrawable(getResources().
												getDrawable(R.drawable.colorstrip_thin_3));
										
										locationNotificationLayout.setVisibility(View.GONE);
										addNotificationBar(
												"NOTIFICATION_WARNING",
												R.string.get_location_fail);
									}
								});
							}

							public void onLocationAvailable(
									final Location location) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										locationNotificationBarTextView
												.setText(getResources()
														.getString(
																R.string.downloading_apps));
										
										// Started on the UI thread, as AsyncTask requires for
										// creating and executing a task.
										executeGetsAppsTask(location);
									}
								});
							}
						});
			}

		} else {
			ImageView arNotSupportedIcon = (ImageView) findViewById(R.id.arNotSupportedImage);
			TextView arNotSupportedMessage = (TextView) findViewById(R.id.arNotSupportedMessage);
			FrameLayout prev = (FrameLayout) findViewById(R.id.cameraPreview);
			prev.setVisibility(View.GONE);
			arNotSupportedIcon.setVisibility(View.VISIBLE);
			arNotSupportedMessage.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * FROYO is API level 8.
	 */
	private boolean checkApiLevel() {

		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
	}

	private void executeGetsAppsTask(Location currentLocation) {
		try {
			GetAppsTask getAppsTask = new GetAppsTask(
					AugmentedRealityActivity.this);

			getAppsTask.execute(currentLocation);

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "Exception: " + e.getMessage());
		}
	}

	private class GetAppsTask extends AsyncTask<Location, Void, Void> {

		private ArrayList icons;
		private Context context;

		public GetAppsTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Location... locations) {

			// Only the first location passed to execute is used.
			Location fromLocation = locations[0];

			// get the apps and extract latitude,longitude
			if (BazarLocationBased.getBazar().getAllApps() == null
					|| BazarLocationBased.getBazar().getAllApps().size() == 0)
				return null;

			HashMap<CharSequence, BazarApp> receivedApps = BazarLocationBased
					.getBazar().getAllApps();

			icons = new ArrayList<FromTheCrowdApp>();

			Set<CharSequence> chars = receivedApps.keySet();
			Iterator<CharSequence> iterator = chars.iterator();

			while (iterator.hasNext()) {
				CharSequence currentChar = iterator.next();
				BazarApp currentApp = receivedApps.get(currentChar);

				Location toLocation = currentApp.getLocation();
				// distanceTo gives meters, the unit ARSensorListener expects for its 2000 m scale
				// limit and its m/km text.
				float distance = fromLocation.distanceTo(toLocation);

				// conversion to radians
				double fLat = fromLocation.getLatitude() * (2 * Math.PI / 360);
				double fLong = fromLocation.getLongitude()
						* (2 * Math.PI / 360);
				double tLat = toLocation.getLatitude() * (2 * Math.PI / 360);
				double tLong = toLocation.getLongitude() * (2 * Math.PI / 360);

				// initial bearing from the current location to the app
				double dLong = tLong - fLong;
				// Example: from and to both on the equator with the target east gives atan2(sin
				// dLong, 0) = pi/2, a bearing of 90 degrees; a target due north gives dLong 0 and
				// a bearing of 0.
				double teta = Math.atan2(Math.sin(dLong) * Math.cos(tLat),
						Math.cos(fLat) * Math.sin(tLat) - Math.sin(fLat)
								* Math.cos(tLat) * Math.cos(dLong));

				// atan2 returns -pi..pi; a westward -pi/2 becomes 3pi/2 (270 degrees), matching
				// the sensor's 0..360 heading range.
				if (teta < 0)
					teta = teta + (2 * Math.PI);

				// Bitmap from bazar is directly the icon of the application
				// download from the url
				if (currentApp.getBitmap() == null)
					currentApp.setBitmap(Util.getIconBitmap(context,
							currentApp.getUrl_icon()));

				// Once downloaded, the bitmap is stored on the BazarApp, so a later task finds it
				// set and skips Util.getIconBitmap.
				Bitmap currentIcon = currentApp.getBitmap();

				// The display density, for example 1.5 on a 240 dpi screen, is passed to
				// Util.getScaledBitmap.
				float scale = AugmentedRealityActivity.this.getResources()
						.getDisplayMetrics().density;
				Bitmap appBitmap = Util.getScaledBitmap(currentIcon, scale);
				String appName = String.copyValueOf(currentApp.getName()
						.toCharArray());
				
				
				String appDescription = String.copyValueOf(currentApp
						.getDescription().toCharArray());

				// copy returns a new immutable bitmap, which the FromTheCrowdApp keeps and the
				// listener scales on every event.
				appBitmap = appBitmap.copy(appBitmap.getConfig(), false);
				// The container view is null here and is set in drawIconsOnCamera; teta is stored
				// as the azimuth the listener compares with the sensor heading, both in radians.
				FromTheCrowdApp receivedApp = new FromTheCrowdApp(appName, appDescription,
						appBitmap, null, distance, teta);

				icons.add(receivedApp);

			}

			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground, so views can be changed here.
		 */
		protected void onPostExecute(Void result) {

			colorStrip2.setBackgroundDrawable(getResources().getDrawable(R.drawable.colorstrip_thin_3));

			locationNotificationLayout.setVisibility(View.GONE);
			if (icons != null && icons.size() > 0) {

				drawIconsOnCamera(icons);

			}

		}

	}

	/**
	 * Each app gets its own ImageView in relativeLayout before the list reaches the listener,
	 * since onSensorChanged uses every app's container view.
	 */
	private void drawIconsOnCamera(ArrayList icons) {

		for (int i = 0; i < icons.size(); i++) {

			FromTheCrowdApp receivedApp = (FromTheCrowdApp) icons.get(i);

			ImageView imageView = new ImageView(this);
			relativeLayout.addView(imageView);
			receivedApp.setContainerImageView(imageView);

		}

		// finally pass this received apps to the listener
		sensorListener.setReceivedApps(icons);

	}

	/**
	 * super is not called, so Back opens MainActivity with INIT_ACTIVITY false instead of
	 * finishing this activity.
	 */
	@Override
	public void onBackPressed() {

		Log.i(TAG, "onBackPressed");

		Intent i = new Intent(this, MainActivity.class);

		Bundle b = new Bundle();
		b.putBoolean("INIT_ACTIVITY", false);
		i.putExtras(b);

		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

	}

	@Override
	public void onPause() {

		Log.i(TAG, "onPause");

		super.onPause();
		if (checkCameraHardware(this) && checkApiLevel()) {
			// Stops orientation events while paused; they are registered again in onResume.
			sensorManager.unregisterListener(sensorListener);

		}
	}

	@Override
	public void onStop() {

		Log.i(TAG, "onStop");
		super.onStop();

	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");

		super.onResume();
		if (checkCameraHardware(this) && checkApiLevel()) {
			// Registered even before any apps arrive; until then the listener returns at once on
			// each event.
			sensorManager.registerListener(sensorListener, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}

	}

	public void onMapButtonClick(View v) {
		Intent i = new Intent(this, MapsActivity.class);
		// With NO_HISTORY, the maps screen is not kept in the back stack once the user leaves it.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void onListButtonClick(View v) {

		Intent i = new Intent(this, MainActivity.class);

		Bundle b = new Bundle();
		b.putBoolean("INIT_ACTIVITY", false);
		i.putExtras(b);

		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void onARButtonClick(View v) {
		//do nothing
	}

	/** Check if this device has a camera */
	private boolean checkCameraHardware(Context context) {

		boolean result;

		// FEATURE_CAMERA is checked through the package manager.
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			result = true;
		} else {
			// no camera on this device
			result = false;
		}

		Log.i(TAG, "checkCameraHardware : " + result);
		return result;

	}

	private void addNotificationBar(String type, int id) {

		// Types other than these two leave the bar's previous color and icon; only the text
		// changes.
		if (type.equals("NOTIFICATION_INFO")) {
			notificationBar.setBackgroundColor(Color.parseColor("#d3d7cf"));
			notificationBarImageView
					.setImageResource(R.drawable.notificationbar_info);
		} else if (type.equals("NOTIFICATION_WARNING")) {
			notificationBar.setBackgroundColor(Color.parseColor("#C44D58"));
			notificationBarImageView
					.setImageResource(R.drawable.notificationbar_warning);
		}

		// id is a string resource id, so this overload loads the string from resources.
		notificationBarTextView.setText(id);

		notificationBar.setVisibility(View.VISIBLE);
		
	}

	private void removeNotificationBar() {

		// INVISIBLE keeps the bar's layout space, unlike GONE, which the location bar uses.
		notificationBar.setVisibility(View.INVISIBLE);

	}

}

/*
 * Shows nearby apps as icons on a map. On create it looks up an apps receiver and a location
 * provider by name through the OSGi framework and checks that location and network are available.
 * On a location fix, drawMap centers the map, adds a my-location overlay and starts a
 * DownloadAppsWithinAreaTask. That task fetches XML for the area, skips a response equal to the
 * previous one, and builds icon overlays keyed by app id; drawIconsOnMap then merges these into
 * the cached overlays on the UI thread. Once drawMap has run, panning or zooming starts a new
 * download for the new center, and the get-position button repeats the fix-and-download sequence.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.lordato.bazar.core.BazarApp;
import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.R;
import it.lordato.bazar.core.comm.AppsReceiver;
import it.lordato.bazar.core.location.LocationProviderCallback;
import it.lordato.bazar.core.location.LocationProviderInterface;
import it.lordato.bazar.core.osgi.OsgiServiceUtil;
import it.lordato.bazar.core.util.BazaarConnectivityManager;
import it.lordato.bazar.core.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class MapsActivity extends MapActivity
{
	private static final Logger logger = Logger.getLogger(MapsActivity.class
			.getName());
	private LocationProviderInterface locationProvider;
	private List<Overlay> listOfOverlays = new ArrayList<Overlay>();
	private MyLocationOverlay currentLocationOverlay;
	private BazaarMapView mapView;
	private Context mContext;
	private MapController mapController;
	/**
	 * App id to the overlay currently shown on the map; key -1 holds the my-location overlay,
	 * which drawIconsOnMap never removes.
	 */
	private HashMap<Long, Overlay> cachedOverlays;
	private Location currentLocation;
	private LocationManager locationManager;
	private RelativeLayout notificationBar;
	private View colorStrip2;
	private TextView notificationBarTextView;
	private RelativeLayout locationNotificationLayout;
	private TextView locationNotificationBarTextView;
	private ImageView notificationBarImageView;
	/**
	 * Last non-null XML response, read and replaced by download tasks only while previousXmlLock
	 * is held, so an unchanged area is not redrawn.
	 */
	private String previousXml = "";
	private final Object previousXmlLock = new Object();
	/**
	 * Number of downloads started by map changes that have not finished; onPostExecute decrements
	 * it and hides the downloading bar only at zero. Example: two quick pans give 2, the first
	 * finish leaves 1 with the bar shown, the second reaches 0 and hides it.
	 */
	private int isChanged = 0;
	
	private AppsReceiver appsReceiver;

	private MapController mc;

	private static final int ONE_HOUR = 3600000;
	/**
	 * Center of the last fix, set by drawMap and by the get-position button.
	 */
	private GeoPoint p;
	
	/**
	 * Looks up the services, binds the views, then either shows a warning or requests a location
	 * whose arrival calls drawMap.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);

		mContext = this;
		

		//SERVICES
		appsReceiver = (AppsReceiver) OsgiServiceUtil.getServiceObjectByName(
				FelixService.m_felix.getBundleContext(),
				AppsReceiver.class.getName(), "AppsRestReceiver");

		locationProvider = (LocationProviderInterface) OsgiServiceUtil.getServiceObjectByName(
				FelixService.m_felix.getBundleContext(),
				LocationProviderInterface.class.getName(), "LocationProvider");
		
		// Logs only whether a location provider was found, because later calls on it assume it is
		// non-null.
		logger.info("AppsReceiver " + appsReceiver
						+" LocationProvider: " + (locationProvider!=null));
		
		// defining UI stuff
		notificationBar = (RelativeLayout) findViewById(R.id.notificationBar);
		locationNotificationLayout = (RelativeLayout) findViewById(R.id.locationNotificationBar);
		locationNotificationBarTextView = (TextView) findViewById(R.id.locationNotificationBarTextView);

		notificationBar.setVisibility(View.INVISIBLE);
		notificationBar.bringToFront();
		notificationBarTextView = (TextView) findViewById(R.id.notificationbar_text);
		notificationBarImageView = (ImageView) findViewById(R.id.notificationbar_icon);
		colorStrip2 = findViewById(R.id.colorStrip2);

		mapView = (BazaarMapView) findViewById(R.id.map);
		mapView.init();
		// the overlays the map draws, whichever fix first brings the apps
		listOfOverlays = mapView.getOverlays();

		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();

		cachedOverlays = new HashMap<Long, Overlay>();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// check if GPS is available
		
		if (!BazaarConnectivityManager.hasLocationProviderEnabled(this))
		{
			addNotificationBar("NOTIFICATION_WARNING",
					R.string.no_location_provider_available_short);

		} else
		// see if we have Internet connection
		if (!BazaarConnectivityManager.isConnected(this))
		{
			addNotificationBar("NOTIFICATION_WARNING",
					R.string.no_connection_available_short);

		} else
		{

			removeNotificationBar();

			// get current position
			colorStrip2.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.colorstrip_thin_4));

		
			locationNotificationBarTextView.setText(getResources().getString(
					R.string.getting_location));
			locationNotificationLayout.setVisibility(View.VISIBLE);
			locationNotificationLayout.bringToFront();


			// The callbacks may arrive off the UI thread, so each one posts its view changes
			// through runOnUiThread.
			locationProvider.requestLocationUpdate(5000l, new LocationProviderCallback()
			{
				public void onLocationError(final String error)
				{
					runOnUiThread(new Runnable()
					{

						public void run()
						{
							colorStrip2.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.colorstrip_thin_3));
							locationNotificationLayout
									.setVisibility(View.GONE);
							addNotificationBar("NOTIFICATION_WARNING",
									R.string.get_location_fail);
							
						}
					});

				}
				
				public void onLocationAvailable(final Location location)
				{					
					runOnUiThread(new Runnable()
					{

						public void run()
						{
							locationNotificationBarTextView.setText(getResources().getString(
									R.string.downloading_apps));
							currentLocation = location;
							drawMap();	
						}
					});

				}
			});
			
		}
	}

	private void requestLocationUpdates()
	{
	}

	/*
	 * Called once the current location is available: centers the map on it
	 * and starts downloading the apps around it
	 */
	private void drawMap()
	{

		// GeoPoint takes microdegrees: a latitude of 45.4642 becomes 45464200, with the cast
		// dropping any fraction beyond six decimals.
		p = new GeoPoint((int) (currentLocation.getLatitude() * 1E6),
				(int) (currentLocation.getLongitude() * 1E6));

		mapController.setCenter(p);

		currentLocationOverlay = new MyLocationOverlay(this, mapView);
		currentLocationOverlay.enableCompass();
		currentLocationOverlay.enableMyLocation();

		mapView.setCurrentLocationOverlay(currentLocationOverlay);

		listOfOverlays.add(currentLocationOverlay);
		// Reserved key -1 keeps this overlay in the cache, so the removal pass in drawIconsOnMap
		// skips it.
		cachedOverlays.put(new Long(-1), currentLocationOverlay);

		/*
		 * Update the notification bar
		 */
		locationNotificationBarTextView.setText(getResources().getString(
				R.string.downloading_apps));
		locationNotificationLayout.setVisibility(View.VISIBLE);

		DownloadAppsWithinAreaTask downloadAppsTask = new DownloadAppsWithinAreaTask(
				this);
		downloadAppsTask.execute(currentLocation);

		mapController.setZoom(16);

		mapView.setBuiltInZoomControls(false);

		// The change listener is attached only here, so map movements before the first fix start
		// no downloads.
		mapView.setOnChangeListener(new MapViewChangeListener(this));
		mapView.invalidate();

	}


	/**
	 * Required by MapActivity; no route is ever drawn, so it returns false.
	 */
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	/*
	 * The function is called by onPostExecute present in
	 * DownloadAppsWithinAreaTask
	 */
	private synchronized void drawIconsOnMap(HashMap<Long, Overlay> overlayList)
	{

		// remove from the map the previous overlays, that are no longer needed
		Set<Long> cachedKeys = cachedOverlays.keySet();

		// First pass: every cached key missing from the new result, except -1, is removed from the
		// drawn list and, through the key-set iterator, from the cache itself.
		for (Iterator<Long> iterator = cachedKeys.iterator(); iterator
				.hasNext();)
		{
			Long currentKey = iterator.next();

			// if in cachedOverlays there are some Long
			// that, inside the new
			// overlaysList, are not present, we can
			// remove them from the map.

			if (!overlayList.containsKey(currentKey)
					&& currentKey.longValue() != -1)
			{
				// remove from listOfOverlays
				// the overlay related with the previous Long key
				listOfOverlays.remove(cachedOverlays.get(currentKey));

				// remove from the cached overlays
				iterator.remove();
			}

		}

		// add the newDownloaded overlays to the map
		Set<Long> keys = overlayList.keySet();

		// Second pass: only keys not already cached are added; for a key present in both, the old
		// overlay stays and the new one is dropped. Example: cached {-1, 3, 7} and new {7, 9}
		// leave {-1, 7, 9}, with 7 keeping its old overlay.
		for (Iterator<Long> iterator = keys.iterator(); iterator.hasNext();)
		{
			Long currentKey = iterator.next();
			Overlay overlay = overlayList.get(currentKey);

			// if the new arrived overlay is not present in the cached
			// overlays, then add it to the map.
			if (!cachedOverlays.containsKey(currentKey))
			{

				cachedOverlays.put(currentKey, overlay);
				listOfOverlays.add(overlay);
			}

		}

		mapView.invalidate();

	}

	/**
	 * One-shot task per request: downloads apps around a location in the background and hands the
	 * overlays built from them to drawIconsOnMap on the UI thread.
	 */
	private class DownloadAppsWithinAreaTask extends
			AsyncTask<Location, Void, Void>
	{
		private HashMap<Long, Overlay> overlayList;
		private HashMap<CharSequence, BazarApp> apps;
		private String xml = "";
		private Context context;
	
		/**
		 * Set when the response equals previousXml; onPostExecute then leaves the map as it is.
		 */
		boolean equals = false;
		
		public DownloadAppsWithinAreaTask(Context context)
		{
			this.context = context;
			overlayList = new HashMap<Long, Overlay>();
		}

		@Override
		protected Void doInBackground(Location... params)
		{
			Location currentLocation = params[0];
	

			// While it holds this lock, the task compares the new response with the last one. An
			// identical response sets equals, so no overlays are built and onPostExecute leaves
			// the map unchanged. The lock is a fixed object: previousXml itself is replaced.
			synchronized (previousXmlLock)
			{

				if (appsReceiver != null)
				{
					logger.info("Query with new position "
							+ currentLocation.getLatitude() + ","
							+ currentLocation.getLongitude());
					// A null response leaves previousXml unchanged and equals false, so no apps
					// are parsed.
					xml = appsReceiver.receiveAppsWithinArea(currentLocation,
							1.0);
					
					if (xml != null)
					{
						System.out.println("previousXml: "+previousXml);
						System.out.println("xml: "+xml);
						if (previousXml.equals(xml))
							equals = true;
						else
							previousXml = xml;
					}
				}

				System.out.println("\n\nequals: " + equals);
				// XML is parsed only when it is non-empty and differs from the previous response;
				// otherwise apps stays null and overlayList stays empty.
				if (xml != null && !xml.equals("") && !equals)
					apps = XmlUtil.xmlToApps(xml);

				if (apps != null && !equals)
				{

					Set<CharSequence> chars = apps.keySet();
					for (Iterator<CharSequence> iterator = chars.iterator(); iterator
							.hasNext();)
					{

						CharSequence currentChar = iterator.next();
						logger.info("app: " + currentChar);

						BazarApp currentApp = apps.get(currentChar);

						// need to download the bitmap
						if (currentApp.getBitmap() == null)
						{

							currentApp.setBitmap(Util.getIconBitmap(context,
									currentApp.getUrl_icon()));
						}

						Bitmap currentIcon = currentApp.getBitmap();

						MapItemizedOverlay itemizedOverlay = null;

						// at this point the bitmap is already downloaded
						// create an overlay for the current application
						float scale = mContext.getResources()
								.getDisplayMetrics().density;

						Bitmap scaledIcon = Util.getScaledBitmap(currentIcon,
								scale);

						itemizedOverlay = new MapItemizedOverlay(
								new BitmapDrawable(scaledIcon), context);

						GeoPoint appLocation = new GeoPoint(
								(int) (currentApp.getLocation().getLatitude() * 1E6),
								(int) (currentApp.getLocation().getLongitude() * 1E6));
						
						OverlayItem overlayItem = new OverlayItem(appLocation,
								currentApp.getName(), currentApp.getDescription());						
						
						itemizedOverlay.addOverlay(overlayItem);

						// Overlays are keyed by app id, which drawIconsOnMap matches against the
						// cache; if two apps share an id, the later one replaces the earlier.
						overlayList.put(currentApp.getId(), itemizedOverlay);

					}
				}

				return null;
			}
		}

		/**
		 * Runs on the UI thread after doInBackground. Every finished task, including the first one
		 * started by drawMap, lowers isChanged when it is above zero.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			if (isChanged > 0)
				isChanged--;

			if (isChanged == 0)
			{
				colorStrip2.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.colorstrip_thin_3));
				locationNotificationLayout.setVisibility(View.GONE);
			}

			// When equals is false but nothing was parsed, overlayList is empty and drawIconsOnMap
			// removes all app overlays, keeping only key -1.
			if (overlayList != null && !equals)
			{
				drawIconsOnMap(overlayList);
			}

		}
	}

	/**
	 * Starts a new area download each time the map view reports a change of center or zoom.
	 */
	private class MapViewChangeListener implements
			BazaarMapView.OnChangeListener
	{
		private Context context;

		public MapViewChangeListener(Context context)
		{
			this.context = context;
		}

		/**
		 * Compares the new and old values on the UI thread and ignores a null center or a change
		 * that moved nothing.
		 */
		@Override
		public void onChange(MapView view, final GeoPoint newCenter,
				final GeoPoint oldCenter, final int newZoom, final int oldZoom)
		{

			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (newCenter != null && (!newCenter.equals(oldCenter)
							|| newZoom != oldZoom))
					{

						// The provider name only labels the Location; it carries the map center,
						// not a fix.
						Location centralLocation = new Location(
								LocationManager.NETWORK_PROVIDER);

						// Converts microdegrees back to degrees: 45464200 / 1000000 gives 45.4642.
						centralLocation
								.setLatitude(((double) newCenter
										.getLatitudeE6()) / 1000000);

						centralLocation.setLongitude(((double) newCenter
								.getLongitudeE6()) / 1000000);

						locationNotificationBarTextView
								.setText(getResources().getString(
										R.string.downloading_apps));
						locationNotificationLayout
								.setVisibility(View.VISIBLE);

						// Incremented before the task starts, so the matching decrement in
						// onPostExecute keeps the bar visible while any change-started download is
						// still running.
						isChanged++;
						DownloadAppsWithinAreaTask downloadAppsTask = new DownloadAppsWithinAreaTask(
								context);
						downloadAppsTask.execute(centralLocation);
					}
				}
			});
		}

	}

	/**
	 * Location listener that takes one fix: it unregisters itself on the first callback, then
	 * redraws the map if a location came in.
	 */
	private class MapLocationListener implements LocationListener
	{
		public void onLocationChanged(Location location)
		{
			locationManager.removeUpdates(this);

			if (location != null)
			{
				logger.info("Updating location...");
				currentLocation = location;
				drawMap();
				
			}
		}

		public void onProviderDisabled(String provider)
		{
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}

	/**
	 * The level string selects the background color and icon; any other level keeps the previous
	 * color and icon but still sets the text and shows the bar.
	 */
	private void addNotificationBar(String level, int messageResource)
	{
		if (level.equals("NOTIFICATION_INFO"))
		{
			notificationBar.setBackgroundColor(Color.parseColor("#d3d7cf"));
			notificationBarImageView
					.setImageResource(R.drawable.notificationbar_info);
		} else if (level.equals("NOTIFICATION_WARNING"))
		{
			notificationBar.setBackgroundColor(Color.parseColor("#C44D58"));
			notificationBarImageView
					.setImageResource(R.drawable.notificationbar_warning);
		}

		notificationBarTextView.setText(messageResource);
		notificationBar.setVisibility(View.VISIBLE);
	}

	private void removeNotificationBar()
	{
		notificationBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Repeats the checks from onCreate and, on a fix, moves the map to the new position and
	 * downloads the apps around it, without reattaching the change listener.
	 */
	public void onGetPositionButtonClick(View v)
	{

		// check if GPS is available
		if (!BazaarConnectivityManager.hasLocationProviderEnabled(this))
		{
			addNotificationBar("NOTIFICATION_WARNING",
					R.string.no_location_provider_available_short);
			
		} else
		// see if we have Internet connection
		if (!BazaarConnectivityManager.isConnected(this))
		{
			addNotificationBar("NOTIFICATION_WARNING",
					R.string.no_connection_available_short);

		} else
		{

			removeNotificationBar();

			// get current position
			colorStrip2.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.colorstrip_thin_4));

			locationNotificationBarTextView.setText(getResources().getString(
					R.string.getting_location));
			locationNotificationLayout.setVisibility(View.VISIBLE);
			
			locationProvider.requestLocationUpdate(5000l, new LocationProviderCallback()
			{
				public void onLocationError(final String error)
				{
					runOnUiThread(new Runnable()
					{

						public void run()
						{
							colorStrip2.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.colorstrip_thin_3));
							locationNotificationLayout
									.setVisibility(View.GONE);
							addNotificationBar("NOTIFICATION_WARNING",
									R.string.get_location_fail);
							
						}
					});

				}
				
				public void onLocationAvailable(final Location location)
				{					
					runOnUiThread(new Runnable()
					{

						public void run()
						{
							currentLocation = location;

							if (currentLocation != null)
							{
								p = new GeoPoint(
										(int) (currentLocation.getLatitude() * 1E6),
										(int) (currentLocation.getLongitude() * 1E6));
								// Animates to the new point instead of jumping as drawMap does,
								// then sets the same zoom of 16.
								mapController.animateTo(p);
								mapController.setZoom(16);

								currentLocationOverlay = new MyLocationOverlay(
										mContext, mapView);
								currentLocationOverlay.enableCompass();
								currentLocationOverlay
										.enableMyLocation();

								mapView.setCurrentLocationOverlay(currentLocationOverlay);

								// The old my-location overlay is swapped for the new one only if
								// drawMap has already added one under key -1; otherwise the new
								// overlay is not added to the map list.
								if (cachedOverlays.containsKey(Long.valueOf(-1)))
								{
									// The cache removal returns the old overlay, which is then
									// taken off the drawn list before the new one is stored and
									// added.
									listOfOverlays
											.remove(cachedOverlays
													.remove(Long
															.valueOf(-1)));
									cachedOverlays.put(
											Long.valueOf(-1),
											currentLocationOverlay);
									listOfOverlays
											.add(currentLocationOverlay);
								}

								/*
								 * Update the notification bar
								 */
								locationNotificationBarTextView
										.setText(getResources().getString(
												R.string.downloading_apps));
								locationNotificationLayout
										.setVisibility(View.VISIBLE);

								DownloadAppsWithinAreaTask downloadAppsTask = new DownloadAppsWithinAreaTask(
										mContext);
								downloadAppsTask.execute(currentLocation);

								mapView.invalidate();
							}
						}
					});

				}
			});

		}

	}

	/*
	 * When MyLocationOverlay is created we have to activate it, to let him
	 * receive updates from sensors and GPS
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// The overlay exists only after the first fix, so before that there is nothing to
		// re-enable.
		if (currentLocationOverlay != null)
		{
			currentLocationOverlay.enableMyLocation();
			currentLocationOverlay.enableCompass();
		}
	}

	/*
	 * When the activity is paused, stop listening from MyLocation and
	 * compass updates
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Same null case as onResume: before a fix there is no overlay to stop.
		if (currentLocationOverlay != null)
		{
			currentLocationOverlay.disableMyLocation();
			currentLocationOverlay.disableCompass();
		}
	}

	/*
	 * This method activate the session tracker
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	/*
	 * This method stops the session tracker
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);

	}

	/**
	 * Opens MainActivity with INIT_ACTIVITY false instead of calling super, so back navigation
	 * returns to the list rather than closing this activity.
	 */
	public void onBackPressed()
	{
		logger.info("onBackPressed");

		Intent i = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("INIT_ACTIVITY", false);
		i.putExtras(bundle);
		startActivity(i);

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	// On click on map button in the bottom bar
	public void onMapButtonClick(View v)
	{
		// already on the map, nothing to do
	}

	// On click on list button in the bottom bar
	public void onListButtonClick(View v)
	{
		// Same intent and transition as onBackPressed, reached from the list button in the bottom
		// bar.
		Intent i = new Intent(this, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("INIT_ACTIVITY", false);
		i.putExtras(bundle);
		startActivity(i);

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}

	public void onARButtonClick(View v)
	{
		Intent i = new Intent(this, AugmentedRealityActivity.class);
		// FLAG_ACTIVITY_NO_HISTORY keeps the augmented-reality screen off the back stack once the
		// user leaves it.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		this.startActivity(i);

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

}

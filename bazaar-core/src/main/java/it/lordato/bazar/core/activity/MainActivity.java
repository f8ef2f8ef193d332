/*
 * Runs the desktop screen that lists nearby apps and turns app-launch requests into OSGi bundle
 * installs or launches. A broadcast receiver, registered in onStart and unregistered in onStop,
 * dispatches on the ACTION extra. APP_RUN posts a Facebook Open Graph action. It then either
 * launches ApplicationContainer or installs the bundle through InstallAppTask, first evicting one
 * bundle when the limit is reached. APP_GUI_ADD launches the bundle whose install was pending, and
 * APPS_REFRESHED updates the list and the notification bar. The notification bar and loading bar
 * share the list's layout params, and each show or hide re-anchors the list below the visible bar
 * or back below colorStrip2.
 */
package it.lordato.bazar.core.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import it.lordato.bazar.core.BazarLocationBased;
import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.R;
import it.lordato.bazar.core.comm.AppsReceiver;
import it.lordato.bazar.core.osgi.OsgiServiceUtil;
import it.lordato.bazar.core.util.BazaarConnectivityManager;
import it.lordato.bazar.core.util.CoreUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

/*
 * MainActivity is the main activity of Bazaar (the desktop)
 */
public class MainActivity extends TrackedActivity {

    private static final Logger logger = Logger.getLogger(MainActivity.class.getName());
    /**
     * Action string the receiver compares incoming intents against; it equals the filter action
     * registered in onStart, so senders must use this class name as the intent action.
     */
    private final String className = MainActivity.class.getName();

    // Call from other Android components
    private BroadcastReceiver appEventReceiver;

    /***********************************************************************************************
     * GUI
     **********************************************************************************************/

    private PullToRefreshListView appsListView;
    private RelativeLayout loadingBar;
    private WebView loadingAnimation;
    /**
     * Static so the static notifyCrowdDataChanged can reach it; each onCreate replaces it with a
     * new adapter.
     */
    private static BazaarAppsAdapter crowdAdapter;

    // Notification Bar
    private RelativeLayout notificationBar;
    private TextView notificationBarTextView;
    private ImageView notificationBarImageView;

    // Context
    private Context context;

    // Preferences
    private SharedPreferences settings;

    // Facebook reference
    private String access_token;
    /**
     * Zero means no stored expiry; a restored session needs both a token and a non-zero expiry.
     */
    private long access_expires;
    /**
     * Stays null when no session was restored in onCreate, which suppresses the Open Graph post in
     * APP_RUN.
     */
    private AsyncFacebookRunner facebookRunner;
    private final String openGraph = "me/bazaar-s:use";
    /**
     * Base for the bazaar_application parameter: APP_RUN appends the app id and a slash, so app id
     * 42 yields this base followed by "42/".
     */
    private final String restServer = "https://bazaar-server.example:8443/bazaar-server-0.1.0.BUILD-SNAPSHOT/facebook/";
    private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    /**
     * Location of the bundle whose install APP_RUN started; a matching APP_GUI_ADD clears it and
     * launches that app, so only the bundle being installed is auto-launched.
     */
    private String currentInstallingBundle = null;

    // Max number of OSGi Bundle
    public final static int maxBundle = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {

	// Get info from calling Activity

	Intent i = getIntent();

	// getExtras is read without a null check, so every intent that starts this activity must carry
	// extras; INIT_ACTIVITY only selects the fade transition.
	if (i.getExtras().getBoolean("INIT_ACTIVITY")) {
	    // switch activity with a fade
	    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	logger.info("onCreate");

	// Setting up views
	super.onCreate(savedInstanceState);
	// The layout must be set before any findViewById lookup below.
	setContentView(R.layout.main);
	context = this;

	//
	// Setting up GUI
	//

	// load loadingAnimation
	loadingBar = (RelativeLayout) findViewById(R.id.loadingBar);
	loadingAnimation = (WebView) findViewById(R.id.loadingAnimation);
	// Hidden until InstallAppTask reports progress through addLoadingTextBar.
	loadingBar.setVisibility(View.INVISIBLE);

	// load notification bar
	notificationBar = (RelativeLayout) findViewById(R.id.notificationBar);
	notificationBar.setVisibility(View.INVISIBLE);
	// Raised so that, once shown, the bar is drawn over the list rather than under it.
	notificationBar.bringToFront();
	notificationBarTextView = (TextView) findViewById(R.id.notificationbar_text);
	notificationBarImageView = (ImageView) findViewById(R.id.notificationbar_icon);

	appsListView = (PullToRefreshListView) findViewById(R.id.apps_list);
	// Initial anchor below colorStrip2, the same anchor that removeNotificationBar and
	// removeLoadingTextBar restore.
	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) appsListView.getLayoutParams();
	params.addRule(RelativeLayout.BELOW, R.id.colorStrip2);
	appsListView.setLayoutParams(params);

	appsListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
	    @Override
	    public void onRefresh() {
		// Every pull starts a fresh task; its onPostExecute ends the refresh animation.
		new PullToRequestTask().execute(context);
	    }
	});

	// The bringToFront calls run in sequence and each puts its view on top, so their order sets
	// the stacking: loadingBar, raised last, ends above everything.
	RelativeLayout logo = (RelativeLayout) findViewById(R.id.TitleBarLayout);
	logo.bringToFront();

	View strip3 = findViewById(R.id.colorStrip3);
	strip3.bringToFront();

	View strip6 = findViewById(R.id.colorStrip6);
	strip6.bringToFront();
	View strip4 = findViewById(R.id.colorStrip4);
	strip4.bringToFront();

	LinearLayout navigation = (LinearLayout) findViewById(R.id.navigationLayout);
	navigation.bringToFront();

	View strip2 = findViewById(R.id.colorStrip2);
	strip2.bringToFront();
	loadingBar.bringToFront();

	// The adapter reads from the shared BazarLocationBased instance.
	crowdAdapter = new BazaarAppsAdapter(this, BazarLocationBased.getBazar());
	appsListView.setAdapter(crowdAdapter);

	// This local copy shadows the settings field, which is only assigned in onStart; it is final
	// so the authorization listener below can write to it.
	final SharedPreferences settings = getSharedPreferences("BAZAAR_SHAREDPREFS", Context.MODE_PRIVATE);
	getIntent().getExtras();

	// Get the stored Facebook access token
	access_token = settings.getString("access_token", null);
	access_expires = settings.getLong("access_expires", 0);
	logger.info("Facebook access token present: " + (access_token != null));
	logger.info("Facebook access expires: " + access_expires);

	// A session is restored only when both a token and a non-zero expiry were stored; only then
	// are the analytics dimensions filled from the saved profile values.
	if (access_token != null && access_expires != 0) {
	    facebook.setAccessToken(access_token);
	    facebook.setAccessExpires(access_expires);
	    // create a new asyncrequester for facebook
	    facebookRunner = new AsyncFacebookRunner(facebook);

	    EasyTracker.getInstance();
	    Tracker tracker = EasyTracker.getTracker();	    
	    // Dimension 1 carries the stored gender and dimension 2 the stored location; each is null
	    // if never saved.
	    tracker.setCustomDimension(1, settings.getString("facebook_gender", null));
	    tracker.setCustomDimension(2, settings.getString("facebook_location", null));
	    

	    // A restored but no longer valid session triggers a publish_stream authorization; on
	    // success the new token and expiry are persisted for the next onCreate.
	    if (!facebook.isSessionValid()) {

		logger.info("!facebook.isSessionValid()");

		// Ask user to authorize Bazaar to publish his stories
		facebook.authorize(this, new String[] { "publish_stream" }, new Facebook.DialogListener() {
		    public void onComplete(Bundle values) {
			// Save the information about authorization
			SharedPreferences.Editor editor = settings.edit();
			access_token = facebook.getAccessToken();
			access_expires = facebook.getAccessExpires();
			editor.putString("access_token", access_token);
			editor.putLong("access_expires", access_expires);
			editor.commit();
		    }

		    // Errors and cancellation write nothing, so the stored values stay as they were and
		    // the check repeats on the next onCreate.
		    public void onFacebookError(FacebookError error) {
		    }

		    public void onError(DialogError e) {
		    }

		    public void onCancel() {
		    }
		});

	    }
	} else {
	    
		// Without a stored session, both custom dimensions are set to empty strings.
		EasyTracker.getInstance();
		Tracker tracker = EasyTracker.getTracker();
		tracker.setCustomDimension(1,"");  
		tracker.setCustomDimension(2,""); 
	}

	/***********************************************************************************************
	 * BroadcastIntent Apps Managers
	 **********************************************************************************************/

	appEventReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
		// A sticky broadcast is removed once seen, so the registration made on the next onStart
		// does not deliver it again.
		boolean sticky = isInitialStickyBroadcast();
		if (sticky) {
		    context.removeStickyBroadcast(intent);
		}
		logger.info("received intent:" + intent.getAction() + " sticky " + sticky);

		// Intents with any other action are ignored; ACTION must be present, because it is
		// compared without a null check.
		if (intent.getAction().equals(className)) {
		    String ACTION = intent.getExtras().getString("ACTION");
		    logger.info("received intent with action: " + ACTION);

		    if (ACTION.equals("APP_GUI_ADD")) {
			String bundleLocation = intent.getExtras().getString("BUNDLE_LOCATION");
			logger.info("bundleLocation " + bundleLocation);
			logger.info("currentInstallingBundle " + currentInstallingBundle);

			// The app has been added client side and, if it is
			// the one being installed,
			// it is possible to start ApplicationContainer
			if (currentInstallingBundle != null) {
			    // The comparison ignores case, so locations that differ only in letter case still
			    // match the pending install.
			    if (bundleLocation.equalsIgnoreCase(currentInstallingBundle)) {
				currentInstallingBundle = null;
				Intent appLaunch = new Intent(context, ApplicationContainer.class);
				appLaunch.putExtra("index", FelixService.indexOf(bundleLocation));
				// Activity started
				context.startActivity(appLaunch);
			    }
			}

		    } else if (ACTION.equals("APP_RUN")) {
			String bundleLocation = intent.getExtras().getString("BUNDLE_LOCATION");
			String appId = intent.getExtras().getString("APP_ID");

			// Check the existence of the app
			logger.info("start application " + bundleLocation);
			// Read before any eviction or install below, so it reflects the state when the request
			// arrived.
			boolean installed = FelixService.isInstalled(bundleLocation);

			/**************************************************************************************
			 * OPEN GRAPH REQUEST
			 *************************************************************************************/

			// Send Open Graph request through the Facebook runner
			if (BazaarConnectivityManager.isConnected(context)) {
			    logger.info("App in esecuzione: " + bundleLocation + " Facebook access token present: " + (access_token != null));
			    logger.info("Facebook runner: " + facebookRunner);
			    // The post is attempted whether or not the bundle is installed, but only when the
			    // device is connected and a restored session built the runner.
			    if (access_token != null && facebookRunner != null) {
				Bundle params;
				params = new Bundle();
				params.putString("bazaar_application", restServer + appId + "/");
				facebookRunner.request(openGraph, params, "POST", new FacebookRequestListener(), null);
				logger.info("facebook request: " + restServer + appId + "/");
			    }
			}

			/**************************************************************************************
			 * BUNDLE INSTALL
			 *************************************************************************************/

			// If it is not installed
			if (!installed) {
			    // Set before the install starts, so the APP_GUI_ADD that follows the install can
			    // recognize this bundle and launch it.
			    currentInstallingBundle = bundleLocation;
			    InstallAppTask installApp = new InstallAppTask();
			    logger.info("install application " + bundleLocation);

			    /* The maximum number of apps has been installed, try to uninstall one */
			    logger.info("Number of OSGi bundle installed: " + FelixService.bundleManager.getAppsBundle().size());
			    // Eviction triggers only when the count is exactly maxBundle;
			    // CoreUtil.selectVictim chooses among the installed app bundles using the apps
			    // currently listed by URL.
			    if (FelixService.bundleManager.getAppsBundle().size() == maxBundle) {
				logger.info("Reach the maximum number of OSGi bundle");
				try {
				    // Get the bundle from the bundle manager
				    ArrayList<org.osgi.framework.Bundle> bundles = FelixService.bundleManager.getAppsBundle();								 
				    org.osgi.framework.Bundle victim = CoreUtil.selectVictim(bundles, BazarLocationBased.getBazar().getCurrentAppsByURL());
				    logger.info("Selected Victim to uninstall  " + victim.getLocation());
				    FelixService.bundleManager.uninstallBundle(victim);
				} catch (Exception ee) {
				    // A failed eviction is only printed, and the install below still runs.
				    ee.printStackTrace();
				}
			    }
			    
			    // install the app
			    installApp.execute(bundleLocation);
			}

			/**************************************************************************************
			 * BUNDLE START
			 *************************************************************************************/

			// if it is installed starts the activity
			else {
			    // An installed bundle launches directly; ApplicationContainer receives its
			    // position from FelixService.indexOf.
			    Intent appLaunch = new Intent(context, ApplicationContainer.class);
			    appLaunch.putExtra("index", FelixService.indexOf(bundleLocation));
			    context.startActivity(appLaunch);
			}

		    }
		    /**********************************************************************************************
		     * REFRESHING ENDS
		     *********************************************************************************************/
		    else if (ACTION.equals("APPS_REFRESHED")) {

			logger.info("RICEVUTO INTENT DA AppFinderNotificationReceiver: " + crowdAdapter.getCount());
			// The warnings follow a fixed priority: missing connectivity first, then a missing
			// location provider, and only then an info bar when the adapter is empty.
			crowdAdapter.notifyDataSetChanged();

			if (!BazaarConnectivityManager.isConnected(context)) {
			    addNotificationBar("NOTIFICATION_WARNING", R.string.no_connection_available_short);
			} else if (!BazaarConnectivityManager.hasLocationProviderEnabled(context)) {
			    addNotificationBar("NOTIFICATION_WARNING", R.string.no_location_provider_available_short);
			} else {

			    if (crowdAdapter != null) {
				if (crowdAdapter.getCount() < 1) {
				    addNotificationBar("NOTIFICATION_INFO", R.string.no_apps_available_short);
				}
			    }
			}
		    }
		}
	    }
	};
    }

    @Override
    protected void onStart() {
	super.onStart();

	/* first run inspection */
	settings = getSharedPreferences("BAZAAR_SHAREDPREFS", Context.MODE_PRIVATE);
	// The key defaults to true when absent, so a device with no saved preference always sees the
	// tutorial.
	boolean firstrun = true;

	// if it is the first run, it shows the tutorial
	firstrun = settings.getBoolean("BAZAAR_SHAREDPREFS_FIRSTRUN", true);

	/*
	 * Check connectivity and location providers
	 */
	if (firstrun) {
	    // showTutorial finishes this activity, so no connectivity check runs on that path.
	    showTutorial();
	} else {

	    if (!BazaarConnectivityManager.isConnected(this)) {
		addNotificationBar("NOTIFICATION_WARNING", R.string.no_connection_available_short);
	    } else if (!BazaarConnectivityManager.hasLocationProviderEnabled(this)) {
		addNotificationBar("NOTIFICATION_WARNING", R.string.no_location_provider_available_short);
	    } else {
		// The bar is cleared only when both connectivity and a location provider are available.
		removeNotificationBar();
	    }
	}

	// Only senders holding the package's APP_EVENTS permission are delivered. Because registration
	// happens here and unregistration in onStop, actions are handled only while the activity is
	// started.
	registerReceiver(appEventReceiver, new IntentFilter(this.getClass().getName()), getPackageName() + ".permission.APP_EVENTS", null);

	// Refreshes the list only if the OSGi framework has already started.
	this.notifyCrowdDataChanged();
    }

    @Override
    protected void onStop() {
	super.onStop();

	// Pairs with the registration in onStart; unregistering a receiver that is not registered
	// throws.
	unregisterReceiver(appEventReceiver);

    }

    /***********************************************************************************************
     * INIT METHODS
     **********************************************************************************************/

    /*
     * Bazaar starts the activity for welcome and tutorial
     */
    private void showTutorial() {
	Intent i = new Intent(this, WebViewActivity.class);
	i.putExtra("pageToOpen", "tutorial");
	i.putExtra("callingActivity", "MainActivity");
	// NO_HISTORY keeps the tutorial off the back stack; this activity finishes before the tutorial
	// starts.
	i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	finish();	
	startActivity(i);
	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    /***********************************************************************************************
     * GUI LISTENERS
     **********************************************************************************************/
    /* CLOSE BUTTON */
    public void onCloseButtonClick(View v) {
	finish();

	String tag = "FelixServiceTag";
	// Stops the framework service and ends the whole process.
	stopFelixService(tag);
    }

    /*
     * Send information to FelixService to stop executing bundles
     * 
     * @param tag
     */
    private void stopFelixService(String tag) {
	Intent intent = new Intent(getApplicationContext(), FelixService.class);
	// The tag is added as a category on the intent used to stop the service.
	intent.addCategory(tag);
	stopService(intent);
	// Kills the app's own process outright, so nothing runs after this call.
	android.os.Process.killProcess(android.os.Process.myPid());
    }

    /* SETTINGS BUTTON */
    public void onSettingsButtonClick(View v) {
	Intent i = new Intent(this, SettingsActivity.class);
	// Unlike the map and AR screens, settings is started without NO_HISTORY.
	finish();
	startActivity(i);
	overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    /* MAP BUTTON */
    public void onMapButtonClick(View v) {
	Intent i = new Intent(this, MapsActivity.class);
	i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	finish();
	startActivity(i);
	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /* LIST BUTTON */
    public void onListButtonClick(View v) {
	// DO NOTHING
    }

    /* AR BUTTON */
    public void onARButtonClick(View v) {
	Intent i = new Intent(this, AugmentedRealityActivity.class);
	i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	finish();
	startActivity(i);
	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Runs the pull-to-refresh checks off the UI thread and then asks the location finder to
     * refresh. The checks run location provider first, then connectivity, which is the reverse of
     * the order used in onStart and in APPS_REFRESHED.
     */
    private class PullToRequestTask extends AsyncTask<Context, CharSequence, Void> {
	private Context context;

	@Override
	protected Void doInBackground(Context... params) {

	    // Kept so that onProgressUpdate has a context for its toast.
	    this.context = params[0];

	    if (!BazaarConnectivityManager.hasLocationProviderEnabled(context)) {
		// doInBackground runs off the main thread, so every notification bar change is posted with
		// runOnUiThread.
		MainActivity.this.runOnUiThread(new Runnable() {
		    public void run() {
			addNotificationBar("NOTIFICATION_WARNING", R.string.no_location_provider_available_short);
		    }
		});

	    } else if (!BazaarConnectivityManager.isConnected(context)) {
		MainActivity.this.runOnUiThread(new Runnable() {
		    public void run() {
			addNotificationBar("NOTIFICATION_WARNING", R.string.no_connection_available_short);
		    }
		});
	    } else {

		MainActivity.this.runOnUiThread(new Runnable() {
		    public void run() {
			removeNotificationBar();
		    }
		});

		try {
		    // Delays the broadcast by one second; an interruption is only logged, and the
		    // broadcast is still sent.
		    Thread.sleep(1000);
		} catch (InterruptedException e) {
		    logger.info(e.getMessage());
		}

		/* Refreshing list of apps for PULL TO REFRESH CLICK */
		Intent refreshIntent = new Intent("it.lordato.bazar.core.appfinder.LocationBasedFinder");
		context.sendBroadcast(refreshIntent);

	    }

	    return null;
	}

	protected void onProgressUpdate(CharSequence... values) {
	    CharSequence progressString = values[0];
	    Toast toast = Toast.makeText(context, progressString, Toast.LENGTH_LONG);
	    toast.show();
	}

	@Override
	protected void onPostExecute(Void result) {
	    // Runs on every path, including the failed checks, so the pull animation always stops.
	    appsListView.onRefreshComplete();
	    logger.info("APPS COUNT " + crowdAdapter.getCount());
	    super.onPostExecute(result);
	}
    }

    // Refreshes the apps list once the OSGi framework has started
    public static void notifyCrowdDataChanged() {
	// Guarded by the started flag and a non-null adapter; the adapter is invalidated first and
	// then notified of changed data.
	if (FelixService.started) {
	    if (crowdAdapter != null) {
		crowdAdapter.notifyDataSetInvalidated();
		crowdAdapter.notifyDataSetChanged();
	    }
	}
    }

    /**************************************************************************
     * Notification Bar
     **************************************************************************/

    // Method to add the notification bar
    // TYPE: NOTIFICATION_WARNING -> RED ; NOTIFICATION_INFO -> GREY
    private void addNotificationBar(String type, int resource) {
	// Type strings other than these two keep the previous color and icon and change only the text
	// and visibility.
	if (type.equals("NOTIFICATION_INFO")) {
	    notificationBar.setBackgroundColor(Color.parseColor("#d3d7cf"));
	    notificationBarImageView.setImageResource(R.drawable.notificationbar_info);
	} else if (type.equals("NOTIFICATION_WARNING")) {
	    notificationBar.setBackgroundColor(Color.parseColor("#C44D58"));
	    notificationBarImageView.setImageResource(R.drawable.notificationbar_warning);
	}

	notificationBarTextView.setText(resource);
	notificationBar.setVisibility(View.VISIBLE);

	// Re-anchors the list below the bar so the bar does not cover the first rows.
	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) appsListView.getLayoutParams();
	params.addRule(RelativeLayout.BELOW, R.id.notificationBar);
	appsListView.setLayoutParams(params);
    }

    private void removeNotificationBar() {
	// The bar is hidden with INVISIBLE rather than GONE, so the list is moved back below
	// colorStrip2 explicitly.
	notificationBar.setVisibility(View.INVISIBLE);
	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) appsListView.getLayoutParams();
	params.addRule(RelativeLayout.BELOW, R.id.colorStrip2);
	appsListView.setLayoutParams(params);
    }

    /**
     * Method which executes in the background INSTALLING BUNDLE becouse this is
     * an expensive operation
     */
    private class InstallAppTask extends AsyncTask<String, String, Boolean> {
	/**
	 * Publishes the loading string first, so the loading bar shows before any work starts. An http
	 * location is downloaded through the AppsRestReceiver service and installed as a bundle. A
	 * failed install publishes an error string and returns false, while a market location opens
	 * the store page.
	 */
	@Override
	protected Boolean doInBackground(String... urls) {

	    String url = urls[0];
	    String initInstall = context.getResources().getString(R.string.loading);
	    publishProgress(initInstall);

	    // The prefix test also matches https locations.
	    if (url.startsWith("http")) {

		// The receiver service is looked up by its name, AppsRestReceiver, in the running
		// framework's bundle context.
		AppsReceiver receiver = (AppsReceiver) OsgiServiceUtil.getServiceObjectByName(
			FelixService.m_felix.getBundleContext(), AppsReceiver.class.getName(), "AppsRestReceiver");

		// installs the OSGi bundle from the downloaded content
		boolean installed = FelixService.bundleManager.installAppBundle(url, receiver.getUrlContent(url));
		// On failure the error text goes through onProgressUpdate, which hides the loading bar and
		// shows the text as a toast.
		if (!installed) {
		    logger.info("Bundle at location " + url + " not installed");
		    String error = context.getResources().getString(R.string.connectionNotEnabled);
		    publishProgress(error);
		    return false;
		}
	    } else if (url.startsWith("market")) {
		logger.info("found android market application: " + url);

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// external Page (Play store) start
		startActivityForResult(intent, 0);
	    }

	    // Also returned for market locations and for locations with any other prefix, which do
	    // nothing here.
	    return true;
	}

	@Override
	protected void onProgressUpdate(String... values) {
	    String progressString = values[0];
	    String init = context.getResources().getString(R.string.loading);
	    // Only the exact loading string shows the bar; any other progress value is treated as an
	    // error message.
	    if (progressString.equals(init)) {
		addLoadingTextBar();
	    } else {
		removeLoadingTextBar();
		showToastWithText(progressString);
	    }
	}

	@Override
	protected void onPostExecute(Boolean installed) {
	    // When the result is false, the bar was already removed by the error progress update.
	    if (installed) {
		removeLoadingTextBar();
	    }
	}
    }

    private void showToastWithText(String progressString) {
	Toast toast = Toast.makeText(this, progressString, Toast.LENGTH_LONG);
	toast.show();
    }

    private void addLoadingTextBar() {
	// The loader animation is a page bundled in the app's assets.
	loadingAnimation.loadUrl("file:///android_asset/www/loader/index.html");
	loadingBar.setVisibility(View.VISIBLE);

	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) appsListView.getLayoutParams();
	params.addRule(RelativeLayout.BELOW, R.id.loadingBar);
	appsListView.setLayoutParams(params);
    }

    private void removeLoadingTextBar() {
	loadingBar.setVisibility(View.INVISIBLE);
	// Clears the loader page so it does not linger while the bar is hidden.
	loadingAnimation.clearView();

	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) appsListView.getLayoutParams();
	params.addRule(RelativeLayout.BELOW, R.id.colorStrip2);
	appsListView.setLayoutParams(params);
    }

}

/*
 * Stand-in for the device (a phone cannot be had here): under Robolectric it plays the device's
 * part for the start and the tests. It keeps the main looper running, follows each activity and
 * service start as Android would, gives the GPS fix, the network, the Wi-Fi, the camera and the
 * orientation sensor, and taps, pulls and presses Back as a user would.
 */
package it.lordato.bazar.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import it.lordato.bazar.appstore.AppStore;
import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.activity.InitSplashScreen;

import com.google.android.maps.MapView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class Device {

	/** How often the device's clock and GPS move on, in milliseconds. */
	private static final long TICK = 50;

	public final Application app = RuntimeEnvironment.getApplication();
	/** How much faster than this machine the device's clock runs (tests make it quicker). */
	public int speed = 1;
	/** The activities, the one on screen last. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private ActivityController<? extends Activity> screen;
	/** The crash reports the app sent, as the crash-report server would get them (it is not here). */
	public final List<CrashReportData> crashReports = new ArrayList<CrashReportData>();
	/** What the app asked other apps to show (a store page, say): there are none on this device. */
	public final List<Intent> elsewhere = new ArrayList<Intent>();
	private ServiceController<FelixService> felix;
	private Location fix;
	private long lastFix;

	/**
	 * A device with GPS and network location on, connected through Wi-Fi, at the given fix. The
	 * app store stand-in and graph.facebook.com's run on this machine.
	 */
	public Device(double latitude, double longitude) {
		try {
			AppStore.ensureRunning();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		GraphServer.ensureRunning();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		setProvidersEnabled(true);
		setConnected(true);
		moveTo(latitude, longitude);
	}

	/** The user has seen the tutorial already, so the list opens first. */
	public Device tutorialSeen() {
		app.getSharedPreferences("BAZAAR_SHAREDPREFS", 0).edit().putBoolean("BAZAAR_SHAREDPREFS_FIRSTRUN", false).commit();
		return this;
	}

	/** Taps the launcher icon again, with the app still running. */
	public void relaunch() {
		// A new InitSplashScreen is pushed over the running screens, whereas Android's launcher
		// would bring the app's existing task to the front.
		open(new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, InitSplashScreen.class)));
		run(500);
	}

	/** Taps the launcher icon and waits until the framework is up and the splash has gone. */
	public Device launch() {
		ErrorReporter.getInstance().setReportSender(report -> {
			crashReports.add(report);
			System.out.println("[device] crash report: " + String.valueOf(report.getProperty(ReportField.STACK_TRACE)).split("\n")[0]
					+ " " + String.valueOf(report.getProperty(ReportField.CUSTOM_DATA)).trim());
		});
		FelixService.started = false;
		FelixService.isIntentArrived = false;
		Intent launcher = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, InitSplashScreen.class));
		screen = launched(Robolectric.buildActivity(InitSplashScreen.class, launcher).setup());
		for (int i = 0; i < 300 && (screen.get() instanceof InitSplashScreen); i++) {
			run(100);
		}
		return this;
	}

	public Activity current() {
		return screen == null ? null : screen.get();
	}

	public FelixService felixService() {
		return felix == null ? null : felix.get();
	}

	public void moveTo(double latitude, double longitude) {
		fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10);
	}

	/** No fix reaches the app any more. */
	public void loseFix() {
		fix = null;
	}

	public void setProvidersEnabled(boolean on) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(on);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/** Wi-Fi connected or not; mobile data stays off. Tells the receivers as Android does. */
	public void setConnected(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
		tell(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		// Android's CONNECTIVITY_ACTION also carries the network's type and info; only
		// EXTRA_NO_CONNECTIVITY is given here.
		tell(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
	}

	/**
	 * Sends a system broadcast and lets the receivers have it before the next one, so that a
	 * receiver that unregisters no longer gets the next (Robolectric would still hand it over).
	 */
	private void tell(Intent broadcast) {
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Wi-Fi switched on or off, and the connection through it with it. */
	public void setWifiEnabled(boolean on) {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(on);
		// The state jumps straight to enabled or disabled. Android would first broadcast an
		// ENABLING or DISABLING state and would include EXTRA_PREVIOUS_WIFI_STATE; neither happens
		// here.
		tell(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
				on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
		setConnected(on);
	}

	/** Runs the device for the given time: its clock, the main looper, the GPS and the starts. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			try {
				Thread.sleep(TICK);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK * speed));
			// A fix goes out at most every 500 ms of device time, whatever minimum time the app
			// gave when it asked for updates.
			if (fix != null && SystemClock.uptimeMillis() - lastFix >= 500) {
				lastFix = SystemClock.uptimeMillis();
				Location now = new Location(fix);
				now.setTime(System.currentTimeMillis());
				now.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(now);
			}
			follow();
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the device until done says so, for at most maxMillis of this machine's time. */
	public boolean runUntil(BooleanSupplier done, long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			run(TICK);
		}
		return true;
	}

	/** Starts and stops what the app asked for, as Android would. */
	private void follow() {
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			// Only FelixService is started, and only once: other services are dropped from the
			// queue, and a second start of a running FelixService gets no onStartCommand. Android
			// starts every requested service and calls onStartCommand on each start.
			if (felix == null && FelixService.class.getName().equals(service.getComponent().getClassName())) {
				felix = Robolectric.buildService(FelixService.class, service).create().startCommand(0, 1);
			}
		}
		while ((service = shadowOf(app).getNextStoppedService()) != null) {
			if (felix != null && FelixService.class.getName().equals(service.getComponent().getClassName())) {
				felix.destroy();
				felix = null;
			}
		}
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			// An intent with no component is never resolved against intent filters, not even the
			// app's own. Android would resolve it or throw ActivityNotFoundException.
			if (next.getComponent() == null) {
				System.out.println("[device] no app here shows " + next);
				elsewhere.add(next);
				continue;
			}
			open(next);
		}
		while (screen != null && screen.get().isFinishing()) {
			remove(screen).pause().stop().destroy();
			screen = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (screen != null) {
				screen.restart().resume();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
		Class<? extends Activity> type;
		try {
			type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (screen != null) {
			screen.pause().stop();
			if (screen.get().isFinishing() || (screen.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
				remove(screen).destroy();
			}
		}
		// Every intent builds a new activity on top of the stack, and flags other than
		// FLAG_ACTIVITY_NO_HISTORY are ignored. Android would reuse a singleTop activity, for
		// instance, or clear activities for FLAG_ACTIVITY_CLEAR_TOP.
		screen = launched(Robolectric.buildActivity(type, intent).setup());
	}

	/** As Android does on a launch, the activity's base context knows its activity. */
	private ActivityController<? extends Activity> launched(ActivityController<? extends Activity> controller) {
		ReflectionHelpers.callInstanceMethod(controller.get().getBaseContext(), "setOuterContext",
				ReflectionHelpers.ClassParameter.from(Context.class, controller.get()));
		stack.add(controller);
		return controller;
	}

	private ActivityController<? extends Activity> remove(ActivityController<? extends Activity> controller) {
		stack.remove(controller);
		return controller;
	}

	/** The screen's view with that id name, or else the one showing that text. */
	public View view(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		View v = id == 0 ? find(current().getWindow().getDecorView(),
				w -> w instanceof TextView && ((TextView) w).getText().toString().equals(idName)) : current().findViewById(id);
		if (v == null) {
			throw new IllegalArgumentException("no view " + idName + " on " + current().getClass().getSimpleName());
		}
		return v;
	}

	/**
	 * Taps the view with that id name, or else the one showing that text: as under a finger, the
	 * click goes to that view or, when it is not clickable, to the nearest clickable view holding it.
	 */
	public void tap(String idName) {
		View v = view(idName);
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		run(300);
	}

	/** Taps a row of the screen's first list (0 is the first app). */
	public void tapRow(int row) {
		ListView list = firstList(current().getWindow().getDecorView());
		int position = row + list.getHeaderViewsCount();
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		if (child == null) {
			// A row that is off screen is built afresh by the adapter and clicked while detached,
			// which no finger on a real screen could do.
			child = list.getAdapter().getView(position, null, list);
		}
		if (!child.performClick()) {
			list.performItemClick(child, position, list.getAdapter().getItemId(position));
		}
		run(300);
	}

	/** Pulls the screen's first list down from its top and lets it go. */
	public void pull() {
		ListView list = firstList(current().getWindow().getDecorView());
		long t = SystemClock.uptimeMillis();
		// The whole gesture is three events with a single 290 px move, whereas a finger on a
		// device sends many moves.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 600, 0));
		run(300);
	}

	/** The phone has a camera, or not (the default). */
	public void setCamera(boolean on) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, on);
	}

	/** The phone is held with that azimuth and pitch, in degrees (upright is pitch -90). */
	public void turn(float azimuth, float pitch) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// the app smooths the pitch, so it takes a few readings to follow
		for (int i = 0; i < 20; i++) {
			// All 20 readings arrive at once with timestamps of 0 to 19 ns, whereas a real sensor
			// spaces its readings over time.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(orientation).setValues(new float[] { azimuth, pitch, 0 }).setTimestamp(i).build());
		}
		run(300);
	}

	/** Drags the screen's map by that many pixels. */
	public void drag(float dx, float dy) {
		MapView map = (MapView) find(current().getWindow().getDecorView(), MapView.class::isInstance);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200 + dx / 2, 200 + dy / 2, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
		run(300);
	}

	/** Zooms the screen's map in (n > 0) or out with its zoom controls, over the map. */
	public void zoom(int n) {
		MapView map = (MapView) find(current().getWindow().getDecorView(), MapView.class::isInstance);
		map.getController().setZoom(map.getZoomLevel() + n);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 20, 0));
		run(300);
	}

	/** What a plugin answers: returnResult or returnError, the call's id and the values. */
	public interface PluginAnswer {
		void answer(String kind, int callbackId, String[] values);
	}

	/**
	 * Plays an app that calls a plugin: finds the PluginInterface service of that plugin name in
	 * the running Felix and has it execute the function with the screen's activity.
	 */
	public void callPlugin(String name, String function, JSONArray args, int callbackId, final PluginAnswer answer)
			throws Exception {
		BundleContext context = FelixService.m_felix.getBundleContext();
		ServiceReference[] refs = context.getServiceReferences(PLUGIN + "PluginInterface", null);
		for (ServiceReference ref : refs == null ? new ServiceReference[0] : refs) {
			Object plugin = context.getService(ref);
			ClassLoader loader = plugin.getClass().getClassLoader();
			Class<?> type = loader.loadClass(PLUGIN + "PluginInterface");
			if (name.equals(type.getMethod("getPluginName").invoke(plugin))) {
				Class<?> callbackType = loader.loadClass(PLUGIN + "PluginCallback");
				Object callback = Proxy.newProxyInstance(loader, new Class<?>[] { callbackType }, (proxy, method, a) -> {
					if (method.getDeclaringClass() == Object.class) {
						return method.getName().equals("equals") ? proxy == a[0]
								: method.getName().equals("hashCode") ? 0 : "callback of " + name;
					}
					answer.answer(method.getName(), (Integer) a[0], (String[]) a[1]);
					return null;
				});
				type.getMethod("execute", String.class, JSONArray.class, int.class, callbackType, Activity.class)
						.invoke(plugin, function, args, callbackId, callback, current());
				run(300);
				return;
			}
		}
		throw new IllegalArgumentException("no plugin " + name);
	}

	private static final String PLUGIN = "it.lordato.bazar.core.plugin.";

	/** Presses the Back key. */
	public void back() {
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run(300);
	}

	static ListView firstList(View v) {
		return (ListView) find(v, ListView.class::isInstance);
	}

	/** The first view, depth first from v, that is wanted. */
	static View find(View v, Predicate<View> wanted) {
		if (wanted.test(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), wanted);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Closes the app: its activity goes and FelixService stops. */
	public void shutDown() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (controller == screen) {
				controller.pause();
			}
			controller.stop().destroy();
		}
		stack.clear();
		screen = null;
		if (felix != null) {
			felix.destroy();
			felix = null;
		}
		if (FelixService.m_felix != null) {
			try {
				FelixService.m_felix.waitForStop(10000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}

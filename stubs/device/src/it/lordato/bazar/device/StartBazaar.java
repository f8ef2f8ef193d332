/*
 * The start under Robolectric (the host): launches Bazaar's launcher activity with Device playing
 * the phone, then carries out the user's actions given in -Dbazaar.device, in order:
 *   --lat L --lon L   the GPS fix (first)        tap ID       tap the view with that id name
 *   row N             tap row N of the list       pull         pull the list down to refresh
 *   back              press Back                 wait S       let S seconds pass
 *   move L L          the fix moves there        fix off      no fix any more
 *   network on|off    Wi-Fi connection           providers on|off   location providers
 *   wifi on|off       Wi-Fi itself               bundles      print the bundles and their states
 *   camera on|off     a camera (before AR)       turn AZ PITCH  hold the phone so (upright: pitch -90)
 *   drag DX DY        drag the map by pixels     zoom N       zoom the map in (N > 0) or out
 *   plugin NAME FUNCTION [ARGS]  an app calls that plugin (ARGS: a word, or a JSON array)
 *   launch            tap Bazaar's launcher icon again
 *   hotspot FILE|gone   another component tells FelixService of the hot-spot list in FILE, or that it is gone
 *   open NAME         another component starts the app's activity of that simple class name
 * The actions come one a line (or, on one line, separated by blanks). Toasts are printed.
 * The app-store stand-in is started on its port unless one already runs there.
 * After each action it prints the screen (activity, visible views with their texts and states)
 * and writes it as a PNG under app/target/screens where Robolectric can draw one.
 */
package it.lordato.bazar.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.lordato.bazar.appstore.AppStore;
import it.lordato.bazar.core.FelixService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBazaar {

	private static final List<String> ACTIONS = Arrays.asList("tap", "row", "pull", "back", "wait", "move", "fix",
			"network", "providers", "wifi", "camera", "turn", "drag", "zoom", "plugin", "launch", "bundles",
			"hotspot", "open");
	private Device device;
	private int shot;
	private int calls;
	private int toasts;

	@Test
	public void start() throws Exception {
		String given = System.getProperty("bazaar.device", "").trim();
		List<String> args = new ArrayList<String>(Arrays.asList(given.split(given.contains("\n") ? "\n" : "\\s+")));
		double lat = 45.0703, lon = 7.6869;
		while (args.size() >= 2 && args.get(0).startsWith("--")) {
			String option = args.remove(0);
			double value = Double.parseDouble(args.remove(0));
			if (option.equals("--lat")) {
				lat = value;
			} else if (option.equals("--lon")) {
				lon = value;
			}
		}
		System.out.println(AppStore.ensureRunning() ? "[device] app store on http://localhost:" + AppStore.PORT + "/"
				: "[device] using the app store already on port " + AppStore.PORT);
		device = new Device(lat, lon);
		System.out.println("[device] fix " + lat + ", " + lon + "; Wi-Fi connected; launching Bazaar");
		device.launch();
		printBundles();
		device.run(3000);
		show("started");
		while (!args.isEmpty() && !args.get(0).isEmpty()) {
			String action = args.remove(0);
			String shown = action;
			if (action.equals("tap")) {
				shown += " " + args.get(0);
				device.tap(args.remove(0));
			} else if (action.equals("row")) {
				shown += " " + args.get(0);
				device.tapRow(Integer.parseInt(args.remove(0)));
			} else if (action.equals("pull")) {
				device.pull();
			} else if (action.equals("back")) {
				device.back();
			} else if (action.equals("wait")) {
				shown += " " + args.get(0);
				device.run((long) (Double.parseDouble(args.remove(0)) * 1000));
			} else if (action.equals("move")) {
				shown += " " + args.get(0) + " " + args.get(1);
				device.moveTo(Double.parseDouble(args.remove(0)), Double.parseDouble(args.remove(0)));
			} else if (action.equals("fix")) {
				shown += " " + args.get(0);
				if (args.remove(0).equals("off")) {
					device.loseFix();
				}
			} else if (action.equals("network")) {
				shown += " " + args.get(0);
				device.setConnected(args.remove(0).equals("on"));
			} else if (action.equals("camera")) {
				shown += " " + args.get(0);
				device.setCamera(args.remove(0).equals("on"));
			} else if (action.equals("turn")) {
				shown += " " + args.get(0) + " " + args.get(1);
				device.turn(Float.parseFloat(args.remove(0)), Float.parseFloat(args.remove(0)));
			} else if (action.equals("drag")) {
				shown += " " + args.get(0) + " " + args.get(1);
				device.drag(Float.parseFloat(args.remove(0)), Float.parseFloat(args.remove(0)));
			} else if (action.equals("zoom")) {
				shown += " " + args.get(0);
				device.zoom(Integer.parseInt(args.remove(0)));
			} else if (action.equals("wifi")) {
				shown += " " + args.get(0);
				device.setWifiEnabled(args.remove(0).equals("on"));
			} else if (action.equals("providers")) {
				shown += " " + args.get(0);
				device.setProvidersEnabled(args.remove(0).equals("on"));
			} else if (action.equals("plugin")) {
				String name = args.remove(0), function = args.remove(0);
				JSONArray params = new JSONArray();
				if (!args.isEmpty() && !ACTIONS.contains(args.get(0))) {
					String param = args.remove(0);
					params = param.startsWith("[") ? new JSONArray(param) : params.put(param);
				}
				shown += " " + name + " " + function + " " + params;
				System.out.println("[plugin] " + name + " " + function + " " + params);
				device.callPlugin(name, function, params, ++calls, (kind, id, values) ->
						System.out.println("[plugin] " + name + " " + kind + " " + id + ": " + Arrays.toString(values)));
			} else if (action.equals("launch")) {
				device.relaunch();
			} else if (action.equals("hotspot")) {
				String file = args.remove(0);
				shown += " " + file;
				Intent found = new Intent(FelixService.class.getName());
				if (file.equals("gone")) {
					found.putExtra("ACTION", "BAZAR_HOT_SPOT_GONE");
				} else {
					byte[] xml = Files.readAllBytes(Paths.get(System.getProperty("bazaar.cwd", ".")).resolve(file));
					found.putExtra("ACTION", "BAZAR_HOT_SPOT_FOUND").putExtra("xml", new String(xml, "UTF-8"));
				}
				device.app.sendBroadcast(found);
			} else if (action.equals("open")) {
				shown += " " + args.get(0);
				open(args.remove(0));
			} else if (action.equals("bundles")) {
				printBundles();
				continue;
			} else {
				throw new IllegalArgumentException("unknown action " + action);
			}
			device.run(1000);
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
			}
			show(shown);
		}
		device.shutDown();
	}

	/** Starts the app's activity of that simple class name, as another component would. */
	private void open(String name) throws Exception {
		for (ActivityInfo activity : device.app.getPackageManager()
				.getPackageInfo(device.app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			if (activity.name.endsWith("." + name)) {
				device.app.startActivity(new Intent().setClassName(device.app, activity.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return;
			}
		}
		throw new IllegalArgumentException("no activity " + name);
	}

	private void printBundles() {
		if (FelixService.m_felix == null) {
			System.out.println("[bundles] Felix is not running");
			return;
		}
		for (Bundle b : FelixService.m_felix.getBundleContext().getBundles()) {
			System.out.println("[bundles] " + b.getSymbolicName() + " " + state(b.getState()));
		}
	}

	private static String state(int state) {
		switch (state) {
		case Bundle.ACTIVE: return "ACTIVE";
		case Bundle.RESOLVED: return "RESOLVED";
		case Bundle.INSTALLED: return "INSTALLED";
		case Bundle.UNINSTALLED: return "UNINSTALLED";
		default: return "STARTING/STOPPING";
		}
	}

	private void show(String action) {
		Activity a = device.current();
		System.out.println();
		System.out.println("=== after '" + action + "': " + (a == null ? "no screen" : a.getClass().getSimpleName()));
		if (a == null) {
			return;
		}
		View root = a.getWindow().getDecorView();
		print(root, "");
		try {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			File png = new File(dir, String.format("%02d-%s.png", ++shot, a.getClass().getSimpleName()));
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("    (screen drawn to " + png.getPath() + ")");
		} catch (Throwable e) {
			System.out.println("    (no picture: " + e + ")");
		}
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() > 0) {
			try {
				line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException e) {
				// an id the framework made up
			}
		}
		if (v instanceof CompoundButton) {
			line.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			line.append(" \"").append(((TextView) v).getText().toString().replace("\n", " / ").replace("\t", " ")).append('"');
		}
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			line.append(" (image)");
		}
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
			line.append(" ").append(shadowOf((WebView) v).getLastLoadedUrl());
		}
		if (v instanceof MapView) {
			MapView map = (MapView) v;
			line.append(" centre=").append(map.getMapCenter()).append(" zoom=").append(map.getZoomLevel()).append(" overlays:");
			for (Overlay overlay : map.getOverlays()) {
				if (overlay instanceof ItemizedOverlay) {
					for (int i = 0; i < ((ItemizedOverlay<?>) overlay).size(); i++) {
						OverlayItem item = ((ItemizedOverlay<?>) overlay).getItem(i);
						line.append(" [").append(item.getTitle()).append(" at ").append(item.getPoint()).append(']');
					}
				} else {
					line.append(" [").append(overlay.getClass().getSimpleName()).append(']');
				}
			}
		}
		if (v instanceof ListView) {
			line.append(" rows=").append(((ListView) v).getAdapter() == null ? 0 : ((ListView) v).getAdapter().getCount());
		}
		boolean interesting = v instanceof TextView || v instanceof ImageView || v instanceof ListView || v.getId() > 0;
		if (interesting) {
			System.out.println(line);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), interesting ? indent + "  " : indent);
			}
		}
	}
}

/*
 * Stand-in for the app store (a server that cannot be had here): a small REST server on this
 * machine. It answers Bazaar's queries from its catalogue (store/catalogue.tsv) and serves the
 * apps' icons and bundles:
 *   GET /applications/latitude/{lat}/longitude/{lon}/             the apps whose area holds the point
 *   GET /applications/latitude/{lat}/longitude/{lon}/radius/{r}/  the apps whose area lies within r metres
 *   GET /apps/{id}/icon       GET /apps/{id}/bundle
 * Lists come as <list><app>...</app></list> with an ETag of the body; If-None-Match on the same
 * body gives 304. Run: java -cp stubs/appstore/target/classes it.lordato.bazar.appstore.AppStore [port]
 */
package it.lordato.bazar.appstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppStore {

	public static final int PORT = 8642;
	private static final double EARTH_RADIUS = 6371000;
	private static final Pattern QUERY = Pattern.compile(
			"/applications/latitude/([^/]+)/longitude/([^/]+)/(?:radius/([^/]+)/)?");
	private static final Pattern FILE = Pattern.compile("/apps/(\\d+)/(icon|bundle)");

	/** One app of the catalogue; its area is a polygon of lat lon points. */
	static class App {
		String id, name, description, icon, bundle;
		double[][] area;
	}

	private final List<App> catalogue = new ArrayList<App>();
	private HttpServer server;

	public AppStore() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(resource("catalogue.tsv"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] f = line.split("\t");
			App app = new App();
			app.id = f[0];
			app.name = f[1];
			app.description = f[2];
			String[] points = f[3].split(",\\s*");
			app.area = new double[points.length][];
			for (int i = 0; i < points.length; i++) {
				String[] ll = points[i].trim().split("\\s+");
				app.area[i] = new double[] { Double.parseDouble(ll[0]), Double.parseDouble(ll[1]) };
			}
			app.icon = f[4];
			app.bundle = f[5];
			catalogue.add(app);
		}
		in.close();
	}

	private static InputStream resource(String name) throws IOException {
		InputStream in = AppStore.class.getResourceAsStream("/store/" + name);
		if (in == null) {
			throw new IOException("store/" + name + " not found");
		}
		return in;
	}

	public AppStore start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private static AppStore running;

	/**
	 * Starts the store on its port for this process, unless it runs already (here or in another
	 * process on this machine). Returns false in that last case.
	 */
	public static synchronized boolean ensureRunning() throws IOException {
		if (running != null) {
			return true;
		}
		try {
			running = new AppStore().start(PORT);
			return true;
		} catch (java.net.BindException e) {
			return false;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Matcher query = QUERY.matcher(path);
			Matcher file = FILE.matcher(path);
			App app = file.matches() ? app(file.group(1)) : null;
			if (query.matches()) {
				double lat = Double.parseDouble(query.group(1));
				double lon = Double.parseDouble(query.group(2));
				double radius = query.group(3) == null ? 0 : Double.parseDouble(query.group(3));
				if (Double.isNaN(lat) || Double.isNaN(lon) || Double.isNaN(radius)) {
					throw new NumberFormatException("not a position: " + path);
				}
				String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
				byte[] body = list(lat, lon, radius, base).getBytes(StandardCharsets.UTF_8);
				String etag = "\"" + sha1(body) + "\"";
				exchange.getResponseHeaders().set("ETag", etag);
				if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
					exchange.sendResponseHeaders(304, -1);
				} else {
					exchange.getResponseHeaders().set("Content-Type", "application/xml");
					send(exchange, 200, body);
				}
			} else if (app != null) {
				String name = file.group(2).equals("icon") ? "icons/" + app.icon : "bundles/" + app.bundle;
				try (InputStream in = resource(name)) {
					send(exchange, 200, in.readAllBytes());
				}
			} else {
				send(exchange, 404, ("no " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (NumberFormatException e) {
			send(exchange, 400, e.getMessage().getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private App app(String id) {
		for (App app : catalogue) {
			if (app.id.equals(id)) {
				return app;
			}
		}
		return null;
	}

	/** The answer to a query: the apps whose area lies within radius metres of the point. */
	String list(double lat, double lon, double radius, String base) {
		StringBuilder xml = new StringBuilder("<list>");
		for (App app : catalogue) {
			if (distance(app.area, lat, lon) <= radius) {
				String url = app.bundle.startsWith("market:") ? app.bundle : base + "/apps/" + app.id + "/bundle";
				xml.append("<app><id>").append(app.id).append("</id><name>").append(escape(app.name))
						.append("</name><url>").append(escape(url)).append("</url><icon>").append(base)
						.append("/apps/").append(app.id).append("/icon</icon><description>")
						.append(escape(app.description)).append("</description><location>POLYGON ((");
				for (int i = 0; i < app.area.length; i++) {
					xml.append(i == 0 ? "" : ", ").append(app.area[i][0]).append(' ').append(app.area[i][1]);
				}
				xml.append("))</location></app>");
			}
		}
		return xml.append("</list>").toString();
	}

	/** Metres from the point to the area: 0 inside it, else to its nearest edge. */
	static double distance(double[][] area, double lat, double lon) {
		boolean inside = false;
		for (int i = 0, j = area.length - 1; i < area.length; j = i++) {
			if ((area[i][0] > lat) != (area[j][0] > lat)
					&& lon < (area[j][1] - area[i][1]) * (lat - area[i][0]) / (area[j][0] - area[i][0]) + area[i][1]) {
				inside = !inside;
			}
		}
		if (inside) {
			return 0;
		}
		// Edges in metres on a plane tangent at the point, which is close enough at these sizes.
		double best = Double.MAX_VALUE;
		for (int i = 0, j = area.length - 1; i < area.length; j = i++) {
			double[] a = metres(area[j], lat, lon), b = metres(area[i], lat, lon);
			double dx = b[0] - a[0], dy = b[1] - a[1];
			double len = dx * dx + dy * dy;
			double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(a[0] * dx + a[1] * dy) / len));
			best = Math.min(best, Math.hypot(a[0] + t * dx, a[1] + t * dy));
		}
		return best;
	}

	private static double[] metres(double[] point, double lat, double lon) {
		return new double[] { Math.toRadians(point[1] - lon) * EARTH_RADIUS * Math.cos(Math.toRadians(lat)),
				Math.toRadians(point[0] - lat) * EARTH_RADIUS };
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String sha1(byte[] body) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Runs the store until this process is stopped (Ctrl-C) or its input ends. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		final AppStore store = new AppStore().start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(store::stop));
		System.out.println("App store on http://localhost:" + port + "/ (" + store.catalogue.size() + " apps); Ctrl-C stops it");
		while (System.in.read() >= 0) {
			// runs until the input ends
		}
		store.stop();
	}
}

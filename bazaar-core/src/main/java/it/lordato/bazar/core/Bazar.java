/*
 * Abstract holder for a set of detected apps, keyed by CharSequence, together with a lazily built
 * index of the same apps by URL, a name and a location. The app maps are read and replaced under
 * the instance lock, but callers get the live maps, not copies. setCurrentApps discards the URL
 * index so the next getCurrentAppsByURL rebuilds it from the new apps. Until setCurrentApps is
 * first called, the index is the initial empty map even if apps are put into the returned map
 * directly.
 */
package it.lordato.bazar.core;

import android.location.Location;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class represents a Bazar. A Bazar contains a set of apps which physical
 * location identify the area the Bazar represents. For implementing a usable
 * Bazar just create an extension of this class.
 * 
 */
public abstract class Bazar {

	/**
	 * The name of the bazar
	 */
	private String bazarName;

	/**
	 * The currently detected apps
	 */
	private HashMap<CharSequence, BazarApp> currentApps = new HashMap<CharSequence, BazarApp>();

	/**
	 * The currently detected apps indexed by url - key: app_url
	 */
	private HashMap<CharSequence, BazarApp> currentAppsByUrl = new HashMap<CharSequence, BazarApp>();

	
	/**
	 * Set by the receiver from a location-refresh broadcast; unlike the app maps, it is read and
	 * written without the lock.
	 */
	private Location location;

	
	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getBazarName() {
		return bazarName;
	}

	public void setBazarName(String bazar_name) {
		this.bazarName = bazar_name;
	}

	/**
	 * Returns the same map object as getCurrentApps.
	 */
	public synchronized HashMap<CharSequence, BazarApp> getAllApps() {
		return currentApps;
	}

	public synchronized HashMap<CharSequence, BazarApp> getCurrentAppsByURL() {

		// Rebuilt only after setCurrentApps has discarded the index; when two apps share a URL,
		// the one iterated last wins.
		if (currentAppsByUrl == null) {
			currentAppsByUrl = new HashMap<CharSequence, BazarApp>();
			Collection<BazarApp> tmp = currentApps.values();
			for (Iterator iter = tmp.iterator(); iter.hasNext();) {
				BazarApp app = (BazarApp) iter.next();
				currentAppsByUrl.put(app.getUrl(), app);
			}
		}

		return currentAppsByUrl;
	}

	public synchronized HashMap<CharSequence, BazarApp> getCurrentApps() {
		return currentApps;
	}

	public synchronized void setCurrentApps(
			HashMap<CharSequence, BazarApp> currentApps) {
		this.currentApps = currentApps;
		// indexed again from these apps when next asked for
		this.currentAppsByUrl = null;
	}

}

/*
 * Holds one application bundle: its ApplicationFactory, its OSGi bundle ID, its bundle location
 * and an ApplicationState that starts at RUNNING. Identity, for equals and hashCode, rests only on
 * bundle ID and location, so the factory and state can change freely while the object sits in a
 * hash-based collection. Changing the ID through setBundleId changes the hash, so it must not be
 * done while the object is stored in such a collection.
 */
package it.lordato.bazar.core;

import it.lordato.bazar.core.view.ApplicationFactory;

/**
 * This class keeps tracks of the service exposed by the application bundle. It
 * exposes some methods to manage the application bundle life cycle
 * 
 */
public class Application {

	/**
	 * The service factory for this Application.
	 */
	private ApplicationFactory factory;

	/**
	 * The OSGi ID of the bundle hosting this application.
	 */
	private long bundleId;

	/**
	 * The location of the bundle containing this class.
	 */
	private String bundleLocation;

	/**
	 * The current state of this bundle.
	 */
	private ApplicationState state;

	/**
	 * The constructor
	 * 
	 * @param factory
	 * @param bundleId
	 * @param bundleLocation
	 */
	public Application(ApplicationFactory factory, long bundleId,
			String bundleLocation) {
		this.factory = factory;
		this.bundleId = bundleId;
		this.bundleLocation = bundleLocation;
		// Every new Application starts as RUNNING, whatever state its bundle is actually in.
		this.state = ApplicationState.RUNNING;
	}

	/**
	 * Return the OSGi bundle ID.
	 * 
	 * @return long: the bundle id.
	 */
	public long getBundleId() {
		return bundleId;
	}

	/**
	 * Set the OSGi bundle ID.
	 * 
	 * @param bundleId
	 */
	public void setBundleId(long bundleId) {
		this.bundleId = bundleId;
	}

	/**
	 * Return the service factory object for this Application.
	 * 
	 * @return ApplicationFactory: the application factory for this Application.
	 */
	public ApplicationFactory getFactory() {
		return factory;
	}

	/**
	 * Set the service factory object for this application.
	 * 
	 * @param factory
	 */
	public void setFactory(ApplicationFactory factory) {
		this.factory = factory;
	}

	/**
	 * Get the bundle location
	 * 
	 * @return String: the location of the bundle containing this class.
	 */
	public String getBundleLocation() {
		return bundleLocation;
	}

	/**
	 * Get the current state of this application
	 * 
	 * @return ApplicationState: the state of this bundle.
	 */
	public ApplicationState getState() {
		return state;
	}

	/**
	 * Set the current state for this bundle.
	 * 
	 * @param state
	 */
	public void setState(ApplicationState state) {
		this.state = state;
	}

	@Override
	public boolean equals(Object arg0) {
		boolean equals = false;
		if (this == arg0) {
			equals = true;
		} else {
			if (arg0 == null) {
				equals = false;
			} else if (arg0 instanceof Application) {
				Application application = (Application) arg0;
				// Factory and state are ignored: ID 5 with location "a" in IDLE equals ID 5 with
				// location "a" in RUNNING. A null location matches only another null location.
				if (application.getBundleId() == this.bundleId
						&& (this.bundleLocation == null ? application.getBundleLocation() == null
								: this.bundleLocation.equals(application.getBundleLocation()))) {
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

	/**
	 * The sum is truncated to int; for example, a null location with ID 7 hashes to 7.
	 */
	@Override
	public int hashCode() {
		// from the same members as equals, so equal applications hash alike
		return (int) ((bundleLocation == null ? 0 : bundleLocation.hashCode()) + bundleId);
	}
}

/*
 * Lazily created single shared Bazar for location-based apps. It is named "From the Crowd" on
 * first creation, and the receiver fills its apps and sets its location.
 */
package it.lordato.bazar.core;

/**
 * Class based Bazar (Singleton design)
 * 
 */
public class BazarLocationBased extends Bazar {

	protected static BazarLocationBased singleton = null;

	protected BazarLocationBased() {
	}

	/**
	 * @return the singleton object.
	 */
	public static BazarLocationBased getBazar() {
		if (singleton == null) {
			singleton = new BazarLocationBased();
			singleton.setBazarName("From the Crowd");
		}
		return singleton;
	}

}

/*
 * Lazily created single shared instance of Bazar for hot-spot apps; the protected constructor
 * leaves subclassing possible.
 */
package it.lordato.bazar.core;

/**
 * Class based Bazar (Singleton design)
 * 
 */
public class BazarHotSpot extends Bazar {

	protected static BazarHotSpot singleton = null;

	protected BazarHotSpot() {
	}

	public static BazarHotSpot getBazar() {
		if (singleton == null) {
			singleton = new BazarHotSpot();
		}
		return singleton;
	}
}

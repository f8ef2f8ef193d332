/*
 * Tag carried by a list row: which list it came from, the app and its position. Equality uses app
 * and position but not source, and the hash uses only the app, which keeps the two consistent.
 */
package it.lordato.bazar.core;

/**
 * This class identifies the tag in the LinearLayout for holding the information
 * of the corresponding application The layout tag is used for avoiding the use
 * of the indexing.
 * 
 */
public class BazarAppTag {

	/**
	 * The 0 is: Local list, 1 is: From the crowd list
	 */
	public int source;

	/**
	 * The application object.
	 */
	public BazarApp app;

	/**
	 * The position in the list of the element given the source type.
	 */
	public int position;

	/**
	 * The Constructor
	 * 
	 * @param source
	 * @param app
	 * @param position
	 */
	public BazarAppTag(int source, BazarApp app, int position) {
		this.source = source;
		this.app = app;
		this.position = position;
	}

	@Override
	public boolean equals(Object o) {

		boolean equals = false;
		if (this == o) {
			equals = true;
		} else {
			if (o == null) {
				equals = false;
			} else if (o instanceof BazarAppTag) {
				BazarAppTag app = (BazarAppTag) o;
				// Source is not compared, so the same app at the same position in the local and
				// crowd lists counts as equal.
				if (app.app.equals(this.app) && app.position == this.position) {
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

	@Override
	public int hashCode() {
		// Tags with equal apps share a hash even at different positions, which equals still tells
		// apart.
		return app.hashCode();
	}
}

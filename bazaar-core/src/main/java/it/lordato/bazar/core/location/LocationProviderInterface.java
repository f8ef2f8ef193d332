package it.lordato.bazar.core.location;

/**
 * Interface to be implemented by classes responsible for retrieving the
 * location according to the chosen implementation of Location Provider.
 * 
 * 
 */
public interface LocationProviderInterface {

	/**
	 * Retrieve the location (possibly updated every minTime). If minTime is 0,
	 * then only one location will be retrieved.
	 * 
	 * @param minTime
	 *            updates will be retrieved every minTime milliseconds. If
	 *            minTime value is 0 then only one location will be retrieved
	 * @param callback
	 *            the {@link LocationProviderCallback} needed to call back when
	 *            the location is received
	 */
	public void requestLocationUpdate(long minTime,
			LocationProviderCallback callback);
}

/*
 * getIconBitmap looks up the AppsReceiver service registered as AppsRestReceiver in the running
 * Felix framework, reads the icon's bytes through it and decodes them. If any step fails, it falls
 * back to a bundled placeholder. getScaledBitmap then resizes a bitmap by the screen density.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.R;
import it.lordato.bazar.core.comm.AppsReceiver;
import it.lordato.bazar.core.osgi.OsgiServiceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Icons of the apps, fetched through the AppsReceiver service.
 */
public class Util {

	private static final Logger logger = Logger.getLogger(Util.class.getName());

	/**
	 * Fetches and decodes the icon at url. When that fails, the placeholder icon is returned, so
	 * the result is never null.
	 */
	public static Bitmap getIconBitmap(Context context, String url) {
		Bitmap bitmap = null;
		try {
			// If FelixService.m_felix is null, this throws a NullPointerException, which the
			// RuntimeException catch turns into the placeholder.
			AppsReceiver receiver = (AppsReceiver) OsgiServiceUtil.getServiceObjectByName(
					FelixService.m_felix.getBundleContext(), AppsReceiver.class.getName(), "AppsRestReceiver");
			InputStream in = receiver.getUrlContent(url);
			if (in != null) {
				// decodeStream gives null for bytes that are not an image, which also leads to the
				// placeholder.
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (IOException e) {
			logger.info(e.getMessage());
		} catch (RuntimeException e) {
			logger.info("icon not fetched: " + e);
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_transparent_placeholder);
		}
		return bitmap;
	}

	/**
	 * The bitmap scaled by the screen density, e.g. 48 px become 72 px at density 1.5.
	 */
	public static Bitmap getScaledBitmap(Bitmap bitmap, float density) {
		// Each side is rounded separately, so a 33 px side at density 1.5 (49.5 px) becomes 50 px.
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * density),
				Math.round(bitmap.getHeight() * density), true);
	}
}

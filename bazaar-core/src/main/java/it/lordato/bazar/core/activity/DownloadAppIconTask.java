/*
 * Loads an app's icon in the background and puts it on an image view on the UI thread. The bitmap
 * is cached on the BazarApp, so a later task for the same app skips the download.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import it.lordato.bazar.core.BazarApp;

public class DownloadAppIconTask extends AsyncTask<BazarApp, Void, Bitmap> {

	private ImageView image;
	private Context context;

	public DownloadAppIconTask(ImageView image, Context context) {
		this.image = image;
		this.context = context;
	}

	@Override
	protected Bitmap doInBackground(BazarApp... params) {
		BazarApp app = params[0];
		if (app.getBitmap() == null)
			app.setBitmap(Util.getIconBitmap(context, app.getUrl_icon()));
		return app.getBitmap();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		// A failed or empty download leaves the view unchanged.
		if (result != null && image != null) {
			image.setBackgroundDrawable(new BitmapDrawable(result));
		}
	}

}

/* Sample app of the app-store stand-in (the store's real apps cannot be had here). */
package it.lordato.bazar.apps.museum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import it.lordato.bazar.core.view.ApplicationFactory;
import it.lordato.bazar.core.view.LifeTimeManager;
import it.lordato.bazar.core.view.LocationDependentLTM;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Provides;

/** "Museum Guide": one plain view; Back closes it. Bazaar keeps it while the LocationDependentLTM policy allows. */
@Component
@Provides
public class MuseumGuide implements ApplicationFactory {

	private final LifeTimeManager lifeTime = new LocationDependentLTM();
	private Context context;
	private TextView view;

	public View create(Context context) {
		this.context = context;
		view = new TextView(context);
		view.setText("Museum Guide");
		return view;
	}

	public String getApplicationName() {
		return "Museum Guide";
	}

	public Drawable getIcon() {
		return new ColorDrawable(0xff3465a4);
	}

	public LifeTimeManager getLifeTime() {
		return lifeTime;
	}

	public void onStart() {
		view.setText("Museum Guide: started");
	}

	public void onStop() {
		if (view != null) {
			view.setText("Museum Guide: stopped");
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		view.setText("Museum Guide: result " + resultCode + " for request " + requestCode);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		view.setText("Museum Guide: closed with Back");
		((Activity) context).finish();
		return true;
	}
}

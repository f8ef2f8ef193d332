/* Sample app of the app-store stand-in (the store's real apps cannot be had here). */
package it.lordato.bazar.apps.cafe;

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
import it.lordato.bazar.core.view.WifiLanDependentLTM;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Provides;

/** "Cafe Menu": one plain view; Back closes it. Bazaar keeps it while the WifiLanDependentLTM policy allows. */
@Component
@Provides
public class CafeMenu implements ApplicationFactory {

	private final LifeTimeManager lifeTime = new WifiLanDependentLTM();
	private Context context;
	private TextView view;

	public View create(Context context) {
		this.context = context;
		view = new TextView(context);
		view.setText("Cafe Menu");
		return view;
	}

	public String getApplicationName() {
		return "Cafe Menu";
	}

	public Drawable getIcon() {
		return new ColorDrawable(0xfff57900);
	}

	public LifeTimeManager getLifeTime() {
		return lifeTime;
	}

	public void onStart() {
		view.setText("Cafe Menu: started");
	}

	public void onStop() {
		if (view != null) {
			view.setText("Cafe Menu: stopped");
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		view.setText("Cafe Menu: result " + resultCode + " for request " + requestCode);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		view.setText("Cafe Menu: closed with Back");
		((Activity) context).finish();
		return true;
	}
}

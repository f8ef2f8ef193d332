/*
 * Turns a click on an app row into a broadcast. It takes the BazarApp from the clicked view's
 * BazarAppTag and sends an Intent whose action is MainActivity's class name, carrying the run
 * action, the app's bundle URL and its id.
 */
package it.lordato.bazar.core.activity;

import android.content.Intent;
import android.view.View;

import it.lordato.bazar.core.BazarApp;
import it.lordato.bazar.core.BazarAppTag;
import it.lordato.bazar.core.BazarConstants;

/**
 * Click on a row of the apps list: asks MainActivity to run the row's app.
 */
public class BazarAppsClickListener implements View.OnClickListener {

	public void onClick(View v) {
		// The row view's tag must be a BazarAppTag. Any other tag throws ClassCastException, and a
		// missing tag throws NullPointerException.
		BazarApp app = ((BazarAppTag) v.getTag()).app;
		// The action string is the class name, so the broadcast reaches only receivers registered
		// for that action. This sends a broadcast and does not start an activity.
		Intent intent = new Intent(MainActivity.class.getName());
		intent.putExtra(BazarConstants.ACTION, BazarConstants.APP_RUN);
		intent.putExtra(BazarConstants.BUNDLE_LOCATION, app.getUrl());
		// The id goes as a String extra, not a long.
		intent.putExtra(BazarConstants.APP_ID, Long.toString(app.getId()));
		v.getContext().sendBroadcast(intent);
	}
}

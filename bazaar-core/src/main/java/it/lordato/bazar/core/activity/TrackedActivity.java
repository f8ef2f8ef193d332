/*
 * Reports each start and stop of the activity to the EasyTracker singleton, after the framework's
 * own onStart and onStop have run.
 */
package it.lordato.bazar.core.activity;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * An activity whose analytics session runs while it is started.
 */
public class TrackedActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}

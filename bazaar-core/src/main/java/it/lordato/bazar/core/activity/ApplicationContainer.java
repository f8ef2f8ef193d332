package it.lordato.bazar.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.view.ApplicationFactory;

import org.acra.ErrorReporter;

/**
 * Hosts one Application, chosen by the "index" extra. It forwards start, stop, activity results
 * and the Back key to that app's factory.
 */
public class ApplicationContainer extends Activity {

	private ApplicationFactory applicationFactory;
	
	private Tracker mGaTracker;

	/** {@inheritDoc} */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get tracker.
		EasyTracker.getInstance();
	    // Fetched here because onStart uses it for custom dimensions and the screen view.
	    mGaTracker = EasyTracker.getTracker();
	}
	
	@Override
	public synchronized void onStart() {
		try{
			super.onStart();
			// Initialize the applicationFactory for this app.
			
			// custom dimension
			SharedPreferences settings = getSharedPreferences("BAZAAR_SHAREDPREFS", Context.MODE_PRIVATE);
			// A missing preference passes null as the dimension value.
			mGaTracker.setCustomDimension(1, settings.getString("facebook_gender", null));
			mGaTracker.setCustomDimension(2, settings.getString("facebook_location", null));
			// custom metric
			long age = settings.getInt("facebook_age", -1);
			if (age!=-1)
				mGaTracker.setCustomMetric(1, age);
			
			// Without the extra, the first app is opened.
			int apps_index = super.getIntent().getIntExtra("index",0);
			// expose the index of the current app
			System.setProperty("Bazar.currentApp", Integer.toString(apps_index));
			// If this lookup fails, the exception is caught below and no content view is set.
			// applicationFactory then stays unset, and later lifecycle calls end in their own
			// catch blocks.
			this.applicationFactory = FelixService.getApps().get(apps_index).getFactory();
			
			// applicationFactory.create(android.app.Activity activity) must be called BEFORE
			// setContentView(android.view.View view)
			super.setContentView(applicationFactory.create(this));
			
			String title = FelixService.getApps().get(apps_index).getFactory().getApplicationName();
			this.setTitle(title);
			
			applicationFactory.onStart();
			
			mGaTracker.sendView(title);
			
		} catch (SecurityException  e) {
			e.printStackTrace();
			// The "handled" flag is attached only for this one report and removed right after, so
			// later crash reports do not carry it.
			ErrorReporter.getInstance().putCustomData("handled","true");  
			ErrorReporter.getInstance().handleException(e);
			ErrorReporter.getInstance().removeCustomData("handled");
		
		}catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.getInstance().putCustomData("handled","true");  
			ErrorReporter.getInstance().handleException(e);
			ErrorReporter.getInstance().removeCustomData("handled");
		}
	}

	
	/**
	 * Pass message to the application activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			super.onActivityResult(requestCode, resultCode, data);
			
			// A factory left unset by a failed onStart ends up in the catch blocks below.
			applicationFactory.onActivityResult(requestCode, resultCode, data);

		} catch (SecurityException  e) {
			e.printStackTrace();
			ErrorReporter.getInstance().putCustomData("handled","true");  
			ErrorReporter.getInstance().handleException(e);
			ErrorReporter.getInstance().removeCustomData("handled");
		
		}catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.getInstance().putCustomData("handled","true");  
			ErrorReporter.getInstance().handleException(e);
			ErrorReporter.getInstance().removeCustomData("handled");
		}	
	}
	
	@Override
	public synchronized void onStop() {
		try{
			super.onStop();
			applicationFactory.onStop();
		} catch (SecurityException  e) {
			e.printStackTrace();
			ErrorReporter.getInstance().putCustomData("handled","true");  
			ErrorReporter.getInstance().handleException(e);
			ErrorReporter.getInstance().removeCustomData("handled");
		
			
		}catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.getInstance().putCustomData("handled","true");  
			ErrorReporter.getInstance().handleException(e);
			ErrorReporter.getInstance().removeCustomData("handled");
		}
	}

	protected synchronized void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The 'Back' button of the phone is passed to
	 * applicationFactory.onKeyDown(int keyCode, KeyEvent event).
	 * 
	 * @return the result of the application's onKeyDown if keyCode is
	 *         Back (KeyEvent.KEYCODE_BACK), otherwise the default handling
	 **/
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event){
		// For Back, the activity's own onKeyDown is skipped entirely and the factory's answer is
		// returned as is; with no app shown (its lookup failed), Back closes the container.
		if(keyCode == KeyEvent.KEYCODE_BACK && applicationFactory != null){
			return applicationFactory.onKeyDown (keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

}

package it.lordato.bazar.core.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;

/**
 * Generic interface to build an application.
 * The creation of the contained view depends on application factory.
 * The appliction factory should be imlpemented by the developer.
 *
 */
public interface ApplicationFactory {

	/**
	 * Create the specific application view associated with the application factory.
	 * @param context The context of the specific application implementation. it should
	 * 		  be provided by the bazzar-framweork itself.
	 * @return the generated view. See {@link android.view.View}
	 */
	public abstract View create(Context context);
	/**
	 * Retreive the name of the application factory.
	 * @return the name of the application.
	 */
	public abstract String getApplicationName();
	/**
	 * Retreive the icon associated with the application.
	 * @return the icon of the application.
	 */
	public abstract Drawable getIcon();
	/**
	 * Retreive the live time manager.
	 * @return the life time manager.
	 */
	public abstract LifeTimeManager getLifeTime();
	
	/**
	 * On activity start.
	 */
	public abstract void onStart();
	/**
	 * On activity stop.
	 */
	public abstract void onStop();
	
	/**
	 * Implements the OnActivityResult method of
	 * android to deal with the application started from 
	 * the BundleManager.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	/**
	 * Provide reference to the key-board.
	 * @param keyCode
	 * @param event
	 * @return
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event);
}

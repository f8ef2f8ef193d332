/*
 * Device.callPlugin finds a plugin by comparing getPluginName with the wanted name and then calls
 * execute with a callback. onActivityResult takes the same three values that
 * Activity.onActivityResult receives.
 */
package it.lordato.bazar.core.plugin;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;

/**
 * A service that Bazaar offers to the apps it runs, found by its plugin name.
 */
public interface PluginInterface {

	public String getPluginName();

	/**
	 * Runs the action with its arguments; the answer goes to callback under callbackId.
	 */
	public void execute(String action, JSONArray args, int callbackId, PluginCallback callback,
			Activity bazaarActivity);

	public void onActivityResult(int requestCode, int resultCode, Intent data);
}

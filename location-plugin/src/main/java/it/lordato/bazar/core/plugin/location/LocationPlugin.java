/*
 * Forwards "start" requests to an injected location provider and reports the fix back through the
 * caller's PluginCallback. execute stores the caller's callback and id, then asks for one update
 * only when none is pending. Either provider callback clears the running flag, so a later start
 * can ask again.
 */
package it.lordato.bazar.core.plugin.location;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;

import it.lordato.bazar.core.location.LocationProviderCallback;
import it.lordato.bazar.core.location.LocationProviderInterface;
import it.lordato.bazar.core.plugin.PluginCallback;
import it.lordato.bazar.core.plugin.PluginInterface;

import java.util.logging.Logger;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.json.JSONArray;

@Component
@Provides(specifications = {PluginInterface.class})
public class LocationPlugin implements PluginInterface, LocationProviderCallback {
    private final static Logger logger = Logger.getLogger(LocationPlugin.class.getName());
    // The callback and callbackId are overwritten on every execute call, including ignored ones,
    // so the pending result goes to the most recent caller.
    protected PluginCallback callback;
    protected int callbackId;
    protected boolean running;

    @Requires
    private LocationProviderInterface locationProvider;

    @Override
    public String getPluginName() {
        return "GPSLocation";
    }

    @Override
    public void execute(String action, JSONArray args, int callbackId, PluginCallback callback,
                        Activity bazaarActivity) {
        this.callbackId = callbackId;
        this.callback = callback;
        // Only one location request at a time
        if (action.equals("start") && !this.running) {
            this.running = true;
            // Registers this plugin as the LocationProviderCallback, so the reply arrives in
            // onLocationAvailable or onLocationError.
            locationProvider.requestLocationUpdate(3000L, this);
        }
    }

    @Override
    public void onLocationAvailable(Location location) {
        logger.info("Notify location acquired");
        this.running = false;
        // The result holds two strings: latitude first, then longitude.
        String[] params = new String[2];
        params[0] = Double.toString(location.getLatitude());
        params[1] = Double.toString(location.getLongitude());
        this.callback.returnResult(this.callbackId, params);
    }

    @Override
    public void onLocationError(String errors) {
        this.running = false;
        // The provider's error text is the only element passed to returnError.
        String[] params = new String[1];
        params[0] = errors;
        this.callback.returnError(this.callbackId, params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}

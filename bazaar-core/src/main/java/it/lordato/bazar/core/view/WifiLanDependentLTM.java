/*
 * Ties a bundle's life to Wi-Fi. Registration hooks one receiver to Wi-Fi state and network state
 * broadcasts. When the network disconnects or Wi-Fi is disabled, the receiver is unregistered and
 * the bundle is uninstalled through the shared BundleManager. Observer updates are ignored.
 */
package it.lordato.bazar.core.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import it.lordato.bazar.core.FelixService;

import java.util.Observable;
import java.util.logging.Logger;

import org.osgi.framework.ServiceReference;

public class WifiLanDependentLTM extends LifeTimeManager {
	
    private final static Logger logger = Logger.getLogger(WifiLanDependentLTM.class.getName());
    private WifiNotificationReceiver nr;
    private String current_ssid;
    private FelixService felixService;
    private ServiceReference ref;


	@Override
	public void registerLifeTimePolicy(FelixService fs, ServiceReference ref) {
		felixService = fs;
		this.ref = ref;
		WifiManager wifi = (WifiManager) fs.getSystemService(Context.WIFI_SERVICE);
		current_ssid = wifi.getConnectionInfo().getSSID();

		this.nr = new WifiNotificationReceiver();
		// The same receiver object is registered under both filters, so one unregisterReceiver
		// call removes it from both.
		fs.registerReceiver(nr, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		fs.registerReceiver(nr, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		logger.info("Register WIFI life time policy for bundle "+ref.getBundle().getSymbolicName());
	}
	
	protected void unregisterReceiver(){
		felixService.unregisterReceiver(nr);
	}
	
	protected void uninstallBundle(){
		logger.info("Uninstall bundle "+ref.getBundle().getSymbolicName());
		FelixService.bundleManager.uninstallBundle(ref.getBundle());
	}

	@Override
	public void update(Observable observable, Object data) {
		
	}
	
	protected class WifiNotificationReceiver extends BroadcastReceiver {
			
		@Override

     	public void onReceive(Context context, Intent intent) {	
			
			// For a network state change, only a DISCONNECTED state triggers teardown; connecting
			// or connected states are ignored.
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){

				NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (netInfo.getState().equals(NetworkInfo.State.DISCONNECTED)){
					// Unregistering comes first so that no further broadcast reaches this receiver
					// for a bundle that is being removed.
					unregisterReceiver();
					uninstallBundle();
				}
			} else {

				// Any other action here is WIFI_STATE_CHANGED_ACTION, the only other filter. Of
				// its states only DISABLED tears down, while DISABLING, ENABLED, ENABLING and
				// UNKNOWN leave the bundle installed.
				int wifi_state = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
				switch (wifi_state) {
					case WifiManager.WIFI_STATE_DISABLED:
						unregisterReceiver();
						uninstallBundle();
						break;
					case WifiManager.WIFI_STATE_DISABLING:
						break;
					case WifiManager.WIFI_STATE_ENABLED:
						break;
					case WifiManager.WIFI_STATE_ENABLING:
						break;
					case WifiManager.WIFI_STATE_UNKNOWN:
						break;
				}
			}
		}
	}
}

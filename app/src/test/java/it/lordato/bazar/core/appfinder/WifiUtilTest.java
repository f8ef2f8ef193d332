package it.lordato.bazar.core.appfinder;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilTest {

	/**
	 * Puts a WifiInfo with the given address into the test application's shadow WifiManager and
	 * returns that manager.
	 */
	private static WifiManager wifiWithAddress(String address) throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(address));
		shadowOf(wifi).setConnectionInfo(info);
		return wifi;
	}

	@Test
	public void findsTheInterfaceHoldingTheWifiAddress() throws Exception {
		NetworkInterface found = WifiUtil.getWifiNetworkInterface(wifiWithAddress("127.0.0.1"));
		assertTrue(found.isLoopback());
		assertNull(WifiUtil.getWifiNetworkInterface(wifiWithAddress("192.0.2.1")));
	}
}

/*
 * Finds the network interface whose address matches the Wi-Fi connection's IPv4 address. Each
 * interface address is read as a big-endian int and compared against both byte orders of the
 * reported value. Returns null when the interfaces cannot be listed or none of them match.
 */
package it.lordato.bazar.core.appfinder;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class WifiUtil {

	public static NetworkInterface getWifiNetworkInterface(WifiManager wifiManager) {
		NetworkInterface wifiInterface = null;
		Enumeration<NetworkInterface> nis = null;
		try {
			nis = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			return wifiInterface;
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		// the Wi-Fi address may be reported in either byte order
		int ip2 = Integer.reverseBytes(ip);
		while (nis.hasMoreElements()) {
			wifiInterface = nis.nextElement();
			Enumeration<InetAddress> addresses = wifiInterface
					.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress address = addresses.nextElement();
				// A 16-byte IPv6 address is compared only by its first four bytes.
				int addressInt = byteArrayToInt(address.getAddress(), 0);
				if (ip == addressInt || ip2 == addressInt) {
					return wifiInterface;
				}
			}
		}
		wifiInterface = null;
		return wifiInterface;
	}
	
	public final static int byteArrayToInt(byte[] src, int offset) {
		// Returns -1 when fewer than four bytes remain after offset. For example, the bytes
		// 192,168,1,2 give 0xC0A80102.
		if (src == null || src.length - offset < 4) {
			return -1;
		}
		int value;
		value = ((src[offset] & 0xFF) << 24) + ((src[offset + 1] & 0xFF) << 16)
				+ ((src[offset + 2] & 0xFF) << 8) + (src[offset + 3] & 0xFF);
		return value;
	}

}

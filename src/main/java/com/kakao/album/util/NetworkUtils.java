/*
 * Looks up network details on the device: the local IP address as a dotted string, and the SSID
 * and BSSID of the current Wi-Fi connection from WifiManager. getLocalIpAddress prefers the Wi-Fi
 * address and otherwise scans every network interface through getDeviceIpAddress.
 * configureHttpKeepAlive switches off HTTP keep-alive through a system property on releases before
 * Froyo.
 */
package com.kakao.album.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.kakao.common.log.Log2;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;

public final class NetworkUtils {
    /**
     * Public and mutable: it is returned in place of an empty address, so changing it changes that
     * fallback for every caller.
     */
    public static String defaultIp = "0.0.0.0";

	public static String getLocalIpAddress(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        String ipAddress = null;
        try {
	        if(wifiNetwork.isConnected()) {
	            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	            int ipAddressValue = wifiInfo.getIpAddress();

	            // The first octet sits in the lowest byte, so the bytes are read from low to high:
	            // 0x0100A8C0 becomes 192.168.0.1.
	            ipAddress = (ipAddressValue & 0xFF) + "." + ((ipAddressValue >> 8) & 0xFF) + "."
	                    + ((ipAddressValue >> 16) & 0xFF) + "." + ((ipAddressValue >> 24) & 0xFF);
	        } else {
	        	ipAddress = getDeviceIpAddress();
	        }

	        if(StringUtils.isEmpty(ipAddress)) {
	        	ipAddress = defaultIp;
	        }
        } catch(Exception e) {
        	// If any step throws, the error is logged and whatever ipAddress held at that moment
        	// is returned, which may be null.
        	Log2.error(e);
        }
		
		return ipAddress;
	}
	
	public static String getBssid(final Context context) {
		final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		final String bssid = wifiManager.getConnectionInfo().getBSSID();
		
		return bssid;
	}
	
	public static String getSsid(final Context context) {
		final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getSSID();
	}
	
	private static String getDeviceIpAddress() {
		String deviceIP = null;
		
		try {
			for(final Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces(); enumeration.hasMoreElements(); ) {
				NetworkInterface networkInterface = enumeration.nextElement();
				for(final Enumeration<InetAddress> inetAddressEnum = networkInterface.getInetAddresses(); inetAddressEnum.hasMoreElements(); ) {
					InetAddress inetAddress = inetAddressEnum.nextElement();
					// Each non-loopback address overwrites the previous one, so the last address
					// enumerated wins, and it may be an IPv6 address.
					if(!inetAddress.isLoopbackAddress()) {
						deviceIP = inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch(Exception e) {
			Log2.debug(e.toString());
			deviceIP = null;
		}
		
		return deviceIP;
	}
	
	public static void configureHttpKeepAlive() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
}

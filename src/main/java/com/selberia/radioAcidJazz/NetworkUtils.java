/*
 * Reports whether the device has a connected network, and whether that network is Wi-Fi, from the
 * network ConnectivityManager calls active at the moment of each call.
 */
package com.selberia.radioAcidJazz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity as the ConnectivityManager reports it now.
 */
public class NetworkUtils {
	/**
	 * Needs RadioApplication.onCreate to have set the app context; null when no network is active.
	 */
	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager) RadioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	public static boolean isAvailable() {
		NetworkInfo info = activeNetwork();
		return (info != null) && info.isConnected();
	}

	public static boolean isWifiAvailable() {
		NetworkInfo info = activeNetwork();
		return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
	}
}

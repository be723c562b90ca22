/*
 * Answers network questions by reading the capabilities of the active network from
 * ConnectivityManager. Both checks share activeCapabilities(), which returns null when there is no
 * manager or no active network, and that null makes either check false.
 */
package com.zendelix.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Network state helpers.
 */
public final class ConnectivityUtils
{
	private ConnectivityUtils()
	{
	}

	/**
	 * Whether the device has a network connection to the internet.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		NetworkCapabilities capabilities = activeCapabilities(context);
		// NET_CAPABILITY_INTERNET means the network claims internet access, not that a server has
		// been reached.
		return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
	}

	/**
	 * Whether the active connection is a Wi-Fi (or other unmetered) connection.
	 */
	public static boolean isWifiAvailable(Context context)
	{
		NetworkCapabilities capabilities = activeCapabilities(context);
		// A metered Wi-Fi network counts, and so does an unmetered network that is not Wi-Fi. True
		// therefore means Wi-Fi or unmetered, not strictly Wi-Fi.
		return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
			|| capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
	}

	private static NetworkCapabilities activeCapabilities(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return null;
		}
		Network network = manager.getActiveNetwork();
		return network != null ? manager.getNetworkCapabilities(network) : null;
	}
}

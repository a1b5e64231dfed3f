package app.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import app.broadcast.LocalBroadcast;

public abstract class NetworkUtils {

	// Set by the first startObserving call; the callback then lives as long as the process.
	private static ConnectivityManager.NetworkCallback networkCallback = null;

	// True when the active network is connected, whatever its type.
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// True only when the active, connected network is Wi-Fi; mobile data gives false.
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Sends the local broadcast "broadcast_network_connection_restored" each time a network
	 * becomes available. Later calls do nothing.
	 */
	public static synchronized void startObserving(Context context) {
		if (networkCallback != null)
			return;
		final Context appContext = context.getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				LocalBroadcast.getInstance(appContext).sendBroadcast(new Intent("broadcast_network_connection_restored"));
			}
		};
		cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
	}
}

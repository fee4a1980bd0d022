package com.galdarix.uhome.search.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.util.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
	private static final int MAX_RETRIES = 3;
	private static final long RETRY_DELAY_MS = 1000;
	private ConnectivityManager connectivityManager;
	/**
	 * Holds the last BSSID from getCurrentBssid, or one of the markers "ETHERNET", "ap_mode" or
	 * "MONET"; null or empty means no network has been seen since the last stop.
	 */
	private String lastBssid;
	private int wifiShakeCount = 0;

	private ConnectivityManager getConnectivityManager(Context context) {
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return connectivityManager;
	}

	@Override
	public void onReceive(final Context context,final Intent intent) {
		ConnectivityManager manager = getConnectivityManager(context);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isAvailable() && info.isConnected()) {
			log("networkInfo:" + info.getTypeName());
			// Any connected event ends a pending retry sequence, so a later drop gets the full
			// number of retries again.
			wifiShakeCount = 0;
			String newBssid = getCurrentBssid(context);
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				log("network name new-%s old-%s", newBssid, lastBssid);
				// An empty lastBssid means this is the first connection, so the search is started;
				// a different BSSID means another access point, so it is restarted; the same BSSID
				// changes nothing.
				if (TextUtils.isEmpty(lastBssid)) {
					lastBssid = newBssid;
					SearchService2.getInstance().startServiceAsync(null);
				} else if (!lastBssid.equals(newBssid)) {
					lastBssid = newBssid;
					SearchService2.getInstance().restartService();
				}
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				lastBssid = "ETHERNET";
				SearchService2.getInstance().restartService();
				break;
			default:
				if (NetworkUtil.isWifiApEnabled(context)) {
					log("wifi ap enabled");
					lastBssid = "ap_mode";
					SearchService2.getInstance().restartService();
				} else {
					log("change " + " new ssid = " + newBssid
							+ " last ssid = " + lastBssid);
					// A non-Wi-Fi network keeps the search only when the BSSID still equals the
					// last one; otherwise lastBssid becomes "MONET" and the search stops.
					if (!TextUtils.isEmpty(lastBssid)
							&& lastBssid.equals(newBssid)) {
						log("change to MONET but continue search");
					} else {
						lastBssid = "MONET";
						log("change to MONET so stop search");
						SearchService2.getInstance().stopServiceAsync(null);
					}
				}
				break;
			}
		} else {
			if (NetworkUtil.isWifiApEnabled(context)) {
				log("wifi ap enabled");
				lastBssid = "ap_mode";
				wifiShakeCount = 0;
				SearchService2.getInstance().restartService();
			} else {
				// The network may only drop briefly, so re-check a few times
				// after a delay before stopping the search.
				log("net broken wifiShake value = " + wifiShakeCount + " ssid = " +
				 getCurrentBssid(context)); if (wifiShakeCount < MAX_RETRIES) {
				 // Each retry re-runs onReceive with the same intent 1000 ms later on the main
				 // looper. With MAX_RETRIES at 3, the fourth disconnected check in a row, about 3
				 // s after the first, stops the search.
				 wifiShakeCount ++; final Handler uiHandler = new
				 Handler(Looper.getMainLooper());
				 uiHandler.postDelayed(new Runnable() {
				 @Override public void run() { NetworkChangeReceiver.this
				 .onReceive(context,intent); } }, RETRY_DELAY_MS); } else {
				 // Clearing lastBssid makes the next Wi-Fi connection take the start branch rather
				 // than restart.
				 lastBssid = null; wifiShakeCount = 0;
				 SearchService2.getInstance().stopServiceAsync(null); }
			}
		}
	}

	void log(String log, Object... args) {
		Logger.debug("NetworkStatusListener "+log, args);
	}

	private String getCurrentBssid(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		return info != null ? info.getBSSID() : "NULL_WIFI_INFO";
	}
}

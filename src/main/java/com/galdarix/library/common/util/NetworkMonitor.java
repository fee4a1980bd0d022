/*
 * Singleton broadcast receiver that turns connectivity changes into listener callbacks: Wi-Fi
 * connected or changed, Ethernet connected, access-point mode enabled, or disconnected.
 * addListener and removeListener maintain the listener list, registering the receiver when a call
 * leaves exactly one listener and unregistering it when the list empties. onReceive reads the
 * active network and compares the current SSID with lastSsid, which tells a first Wi-Fi connection
 * from a switch and skips repeats. It then notifies a copy of the listener list taken under the
 * lock.
 */
package com.galdarix.library.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;

import java.util.ArrayList;

/**
 * a monitor of network status
 *
 */

public class NetworkMonitor extends BroadcastReceiver {

    /**
     * Last reported state: an SSID, "ap_mode", a client-id-based Ethernet marker, or null after a
     * disconnect; an empty value makes the next Wi-Fi event count as a fresh connection.
     */
    private String lastSsid;
    /**
     * Changed only inside synchronized methods; onReceive reads it only through snapshotListeners.
     */
    private ArrayList<NetworkListener> listeners = new ArrayList<>();
    /**
     * Tracks whether this receiver is registered so unregisterReceiver is only called after a
     * registration.
     */
    private boolean registered;

    public static NetworkMonitor getInstance() {
        // The holder class is initialized once, on first call, so every caller gets the same
        // instance.
        return InstanceHolder.INSTANCE;
    }

    private void registerNetworkReceiver(Context context) {
        if (context == null) {
            Logger.error("registerNetworkReceiver error context is null");
            return;
        }
        // Registration happens only on the call that leaves exactly one listener, so adding a
        // second listener does not register again.
        if (listeners.size() == 1) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(this, intentFilter);
            registered = true;
        }
    }

    private void unregisterNetworkReceiver(Context context) {
        if (context == null) {
            Logger.error("unRegisterNetworkReceiver error context is null");
            return;
        }
        // Both conditions must hold: no listeners remain and the receiver was actually registered.
        if (listeners.size() == 0 && registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    public synchronized void addListener(Context context, NetworkListener networkListener) {
        if (networkListener != null) {
            listeners.add(networkListener);
        }
        // Registration is attempted even for a null listener; it acts only if the list then holds
        // exactly one entry.
        registerNetworkReceiver(context);
    }

    public synchronized void removeListener(Context context, NetworkListener networkListener) {
        if (networkListener != null) {
            listeners.remove(networkListener);
        }
        unregisterNetworkReceiver(context);
    }

    private synchronized ArrayList<NetworkListener> snapshotListeners() {
        return new ArrayList<>(listeners);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Callbacks run on this copy outside the lock, so listeners may add or remove themselves
        // during notification without disturbing the iteration.
        ArrayList<NetworkListener> snapshot = snapshotListeners();
        //网络状态改变发出的broadcast
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {

            /* 没有可用连接时检查是否处于AP模式 */
            if (NetworkUtil.isWifiApEnabled(context)) {
                Logger.debug("NetworkStatusListener wifi ap enabled");
                // A non-empty marker here means a later Wi-Fi connection is reported through
                // onWifiChanged rather than onWifiConnected.
                lastSsid = "ap_mode";
                for (NetworkListener networkStatusListener : snapshot) {
                    if (networkStatusListener != null) {
                        networkStatusListener.onApModeEnabled();
                    }
                }
            } else {
                // Clearing lastSsid makes the next Wi-Fi connection report onWifiConnected.
                lastSsid = null;
                for (NetworkListener networkStatusListener : snapshot) {
                    if (networkStatusListener != null) {
                        networkStatusListener.onWifiDisconnected();
                    }
                }
            }
        } else {
            //如果当前的网络连接成功并且网络连接可用
            Logger.debug("NetworkMonitor networkInfo:" + networkInfo);
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    // The Ethernet marker is non-empty, so moving from Ethernet to Wi-Fi fires
                    // onWifiChanged.
                    lastSsid = ClientIdUtil.getClientId(context) + "ETHERNET";
                    for (NetworkListener networkStatusListener : snapshot) {
                        if (networkStatusListener != null) {
                            networkStatusListener.onEthernetConnected();
                        }
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:

                    String newSSID = getCurrentSsid(context);
                    // Example: lastSsid null and SSID "Home" gives onWifiConnected; a repeat
                    // broadcast with "Home" fires nothing; a later "Office" gives onWifiChanged.
                    if (TextUtils.isEmpty(lastSsid)) {
                        lastSsid = newSSID;

                        for (NetworkListener networkStatusListener : snapshot) {
                            if (networkStatusListener != null) {
                                networkStatusListener.onWifiConnected();
                            }
                        }
                    } else if (!lastSsid.equals(newSSID)) {
                        lastSsid = newSSID;
                        for (NetworkListener networkStatusListener : snapshot) {
                            if (networkStatusListener != null) {
                                networkStatusListener.onWifiChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Other network types, such as mobile data, reset lastSsid and report AP mode
                    // or a disconnect, as when no network is connected.
                    lastSsid = null;
                    if (NetworkUtil.isWifiApEnabled(context)) {
                        for (NetworkListener networkStatusListener : snapshot) {
                            if (networkStatusListener != null) {
                                networkStatusListener.onApModeEnabled();
                            }
                        }
                    } else {
                        for (NetworkListener networkStatusListener : snapshot) {
                            if (networkStatusListener != null) {
                                networkStatusListener.onWifiDisconnected();
                            }
                        }
                    }
            }

        }

    }

    /**
     * 当前ssid
     */
    private String getCurrentSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The SSID is kept as returned, surrounding quotes included, so comparisons stay
        // consistent within this class; without WifiInfo a client-id-based placeholder is used.
        return wifiInfo != null ? wifiInfo.getSSID() : ClientIdUtil.getClientId(context) + "WIFI";
    }

    private static class InstanceHolder {
        private static NetworkMonitor INSTANCE = new NetworkMonitor();
    }
}

package com.galdarix.library.common.util;

/**
 * The connectivity events that NetworkMonitor fans out.
 */
public interface NetworkListener {
    void onApModeEnabled();

    void onWifiDisconnected();

    void onEthernetConnected();

    void onWifiConnected();

    void onWifiChanged();
}

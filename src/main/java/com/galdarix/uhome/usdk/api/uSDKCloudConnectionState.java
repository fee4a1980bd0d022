package com.galdarix.uhome.usdk.api;

/**
 * The cloud connection's state as the app sees it (CloudConnectionState).
 */
public enum uSDKCloudConnectionState {
    CLOUD_CONNECTION_STATE_UNCONNECT, CLOUD_CONNECTION_STATE_CONNECTING, CLOUD_CONNECTION_STATE_CONNECTED,
    CLOUD_CONNECTION_STATE_CONNECT_FAILED;

    /**
     * CLOUD_CONNECTION_STATE_UNCONNECT for a name of no state.
     */
    public static uSDKCloudConnectionState getInstance(String name) {
        for (uSDKCloudConnectionState s : values()) {
            if (s.name().equals(name)) {
                return s;
            }
        }
        return CLOUD_CONNECTION_STATE_UNCONNECT;
    }
}

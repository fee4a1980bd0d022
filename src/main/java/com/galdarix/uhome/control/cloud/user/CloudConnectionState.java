package com.galdarix.uhome.control.cloud.user;

/**
 * The state of the user's connection to the cloud gateway.
 */
public enum CloudConnectionState {
    CLOUD_CONNECTION_STATE_UNCONNECT, CLOUD_CONNECTION_STATE_CONNECTING, CLOUD_CONNECTION_STATE_CONNECTED,
    CLOUD_CONNECTION_STATE_CONNECT_FAILED
}

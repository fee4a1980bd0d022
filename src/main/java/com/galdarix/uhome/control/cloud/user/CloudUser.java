package com.galdarix.uhome.control.cloud.user;

import android.content.Context;

import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.control.cloud.device.CloudDevice;

/**
 * The user's connection to the cloud gateway (pipe 1) and its devices. The cloud pipe is not
 * joined yet: no cloud user can be made.
 */
public class CloudUser {

    private CloudUser() {
    }

    public static CloudUser create(Context context, String token, String domain, int port) {
        throw new UnsupportedOperationException("the cloud pipe is not joined yet");
    }

    public void stop(ResultCallback callback) {
        throw new UnsupportedOperationException("the cloud pipe is not joined yet");
    }

    public void delete(ResultCallback callback) {
        throw new UnsupportedOperationException("the cloud pipe is not joined yet");
    }

    public void setCloudUserListener(CloudUserListener listener) {
        throw new UnsupportedOperationException("the cloud pipe is not joined yet");
    }

    public CloudConnectionState getConnectionState() {
        return CloudConnectionState.CLOUD_CONNECTION_STATE_UNCONNECT;
    }

    public CloudDevice createDevice(String deviceId, String uplusId) {
        throw new UnsupportedOperationException("the cloud pipe is not joined yet");
    }
}

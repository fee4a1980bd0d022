package com.galdarix.uhome.control.cloud.user;

import com.galdarix.uhome.control.cloud.json.notify.CloudDeviceInfo;

import java.util.List;

/**
 * The cloud user's events: devices bound and unbound, its token no longer valid, cloud info, the
 * connection's state and the user's device list.
 */
public interface CloudUserListener {
    void onDeviceBind(String token, String deviceId, String typeId);

    void onDeviceUnbind(String token, String deviceId);

    void onInvalidToken(String token);

    void onCloudInfo(String info);

    void onConnectionStateChange(CloudConnectionState state);

    void onDeviceListChange(List<CloudDeviceInfo> devices);
}

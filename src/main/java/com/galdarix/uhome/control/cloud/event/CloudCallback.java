/*
 * Every event that the cloud module raises arrives through one of these methods, which
 * CloudEventRegistry calls for each registered callback.
 */
package com.galdarix.uhome.control.cloud.event;

import com.galdarix.uhome.control.cloud.json.notify.CloudDeviceInfo;
import com.galdarix.uhome.control.cloud.user.CloudConnectionState;

import java.util.List;

/**
 * The cloud module's events: the user's connection and devices, and the resource streams.
 */
public interface CloudCallback {
    /**
     * The state is already converted from the ordinal carried in the notification.
     */
    void onConnectionStateChanged(CloudConnectionState state);

    void onInfo(String info);

    void onDeviceTypeNotify(String token, String devId, String typeId);

    void onDeviceNotify(String token, String devId);

    void onTokenNotify(String token);

    void onDeviceListChanged(List<CloudDeviceInfo> devices);

    /**
     * The handle is the resource connection the event belongs to.
     */
    void notifyResourceConnectState(long handle, String transId, int status);

    void notifyResourceData(long handle, String resName, String data);

    void notifyResourceEvent(long handle, int event);
}

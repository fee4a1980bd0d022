/*
 * What the app is told of the device list, binding, the token and the cloud; DeviceManagerNotifier
 * calls each method on the main thread for the listener uSDKDeviceManager holds, and drops the
 * call when none is set.
 */
package com.galdarix.uhome.usdk.api.interfaces;

import com.galdarix.uhome.usdk.api.uSDKCloudConnectionState;
import com.galdarix.uhome.usdk.api.uSDKDevice;

import java.util.List;

/**
 * The app's listener of the device list and of the cloud connection.
 */
public interface IuSDKDeviceManagerListener {
    void onDevicesAdd(List<uSDKDevice> devices);

    void onDevicesRemove(List<uSDKDevice> devices);

    void onDeviceInfoChange(List<uSDKDevice> devices);

    void onDeviceBind(String deviceId);

    void onDeviceUnBind(String deviceId);

    void onTokenInvalid(String token);

    void onCloudInfo(String info);

    void onCloudConnectionStateChange(uSDKCloudConnectionState state);
}

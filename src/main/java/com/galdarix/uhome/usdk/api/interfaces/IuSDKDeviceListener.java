/*
 * What one device's listener is told; DeviceEventDispatcher calls each method on the main thread,
 * and only while the device still holds this listener. A status comes with an int error, and lists
 * arrive as the dispatcher received them.
 */
package com.galdarix.uhome.usdk.api.interfaces;

import com.galdarix.uhome.usdk.api.uSDKDevice;
import com.galdarix.uhome.usdk.api.uSDKDeviceAlarm;
import com.galdarix.uhome.usdk.api.uSDKDeviceAttribute;
import com.galdarix.uhome.usdk.api.uSDKDeviceStatusConst;

import java.util.List;

/**
 * The app's listener of one device.
 */
public interface IuSDKDeviceListener {
    void onStatusChanged(uSDKDevice device, uSDKDeviceStatusConst status, int error);

    void onAttributesChanged(uSDKDevice device, List<uSDKDeviceAttribute> attributes);

    void onAlarmsChanged(uSDKDevice device, List<uSDKDeviceAlarm> alarms);

    void onSubDevicesChanged(uSDKDevice device, List<uSDKDevice> subDevices);
}

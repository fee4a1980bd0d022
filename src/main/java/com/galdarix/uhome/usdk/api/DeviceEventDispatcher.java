/*
 * Turns device events into main-thread calls on the listener of one device: each notify method
 * wraps its listener call and hands it to post, which queues it on CallbackDispatcher. The
 * listener is read from the device only when the task runs, so one set or cleared in between is
 * the one used, and none means the event is dropped. Deleted and changed devices are forwarded to
 * DeviceManagerNotifier, which posts to the device-manager listener instead.
 */
package com.galdarix.uhome.usdk.api;

import com.galdarix.uhome.usdk.api.dispatch.CallbackDispatcher;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKDeviceListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells a device's listener, on the main thread, of its state, attributes, alarms and sub-devices;
 * deleted and changed devices go to the device-manager listener.
 */
public class DeviceEventDispatcher {

    /**
     * One shared dispatcher, built the first time this is called, through the holder class.
     */
    public static DeviceEventDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final DeviceEventDispatcher instance = new DeviceEventDispatcher();
    }

    private interface Call {
        void on(IuSDKDeviceListener listener);
    }

    /**
     * The device and call are captured now; the listener lookup waits until the task runs on the
     * main thread.
     */
    private void post(final uSDKDevice device, final Call call) {
        CallbackDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                IuSDKDeviceListener listener = device.getDeviceListener();
                if (listener != null) {
                    call.on(listener);
                }
            }
        });
    }

    public void notifyStatus(final uSDKDevice device, final uSDKDeviceStatusConst status, final int error) {
        post(device, new Call() {
            public void on(IuSDKDeviceListener l) {
                l.onStatusChanged(device, status, error);
            }
        });
    }

    /**
     * The list object itself reaches the listener, so changes made to it after this call show up
     * there.
     */
    public void notifyAttributes(final uSDKDevice device, final ArrayList<uSDKDeviceAttribute> attributes) {
        post(device, new Call() {
            public void on(IuSDKDeviceListener l) {
                l.onAttributesChanged(device, attributes);
            }
        });
    }

    public void notifyAlarmList(final uSDKDevice device, final List<uSDKDeviceAlarm> alarms) {
        post(device, new Call() {
            public void on(IuSDKDeviceListener l) {
                l.onAlarmsChanged(device, alarms);
            }
        });
    }

    public void notifySubDeviceList(final uSDKDevice device, final ArrayList<uSDKDevice> subDevices) {
        post(device, new Call() {
            public void on(IuSDKDeviceListener l) {
                l.onSubDevicesChanged(device, subDevices);
            }
        });
    }

    public void notifyDeleted(ArrayList<uSDKDevice> devices) {
        DeviceManagerNotifier.getInstance().onDevicesRemove(devices);
    }

    public void notifyBaseInfo(ArrayList<uSDKDevice> devices) {
        DeviceManagerNotifier.getInstance().onDeviceInfoChange(devices);
    }
}

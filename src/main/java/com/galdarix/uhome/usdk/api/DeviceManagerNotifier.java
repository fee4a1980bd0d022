/*
 * Turns device-list and cloud events into main-thread calls on the listener that uSDKDeviceManager
 * holds: each method wraps one listener call and hands it to post, which queues it on
 * CallbackDispatcher. The listener is fetched when the task runs, not when it is queued, and a
 * null listener drops the event. Only onDevicesAdd filters first; every other method posts even
 * for an empty list.
 */
package com.galdarix.uhome.usdk.api;

import com.galdarix.uhome.usdk.api.dispatch.CallbackDispatcher;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKDeviceManagerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tells the app's device-manager listener, on the main thread, of the device list and the cloud.
 */
public class DeviceManagerNotifier {

    /**
     * One shared notifier, created on first use through the holder class.
     */
    public static DeviceManagerNotifier getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final DeviceManagerNotifier instance = new DeviceManagerNotifier();
    }

    private interface Call {
        void on(IuSDKDeviceManagerListener listener);
    }

    private void post(final Call call) {
        CallbackDispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                IuSDKDeviceManagerListener listener = uSDKDeviceManager.getSingleInstance().getDeviceManagerListener();
                if (listener != null) {
                    call.on(listener);
                }
            }
        });
    }

    /**
     * The devices of the given categories (none given: all).
     */
    public void onDevicesAdd(ArrayList<uSDKDevice> devices, uSDKDeviceTypeConst[] types) {
        // Runs on the caller's thread before anything is queued; types must be a non-null array,
        // since Arrays.asList throws on null, and an empty one lets every device through. For
        // devices [refrigerator, air conditioner] and types [AIR_CONDITION], only the air
        // conditioner is added.
        final List<uSDKDevice> added = DeviceTypeFilter.filter(devices, Arrays.asList(types));
        // An empty filtered list posts nothing, so the listener never sees an empty add.
        if (!added.isEmpty()) {
            post(new Call() {
                public void on(IuSDKDeviceManagerListener l) {
                    l.onDevicesAdd(added);
                }
            });
        }
    }

    /**
     * The list is passed as is, with no filtering by category.
     */
    public void onDevicesRemove(final List<uSDKDevice> devices) {
        post(new Call() {
            public void on(IuSDKDeviceManagerListener l) {
                l.onDevicesRemove(devices);
            }
        });
    }

    public void onDeviceInfoChange(final List<uSDKDevice> devices) {
        post(new Call() {
            public void on(IuSDKDeviceManagerListener l) {
                l.onDeviceInfoChange(devices);
            }
        });
    }

    public void onDeviceBind(String token, final String deviceId) {
        post(new Call() {
            public void on(IuSDKDeviceManagerListener l) {
                l.onDeviceBind(deviceId);
            }
        });
    }

    public void onDeviceUnbind(String token, final String deviceId) {
        post(new Call() {
            public void on(IuSDKDeviceManagerListener l) {
                l.onDeviceUnBind(deviceId);
            }
        });
    }

    public void onTokenInvalid(final String token) {
        post(new Call() {
            public void on(IuSDKDeviceManagerListener l) {
                l.onTokenInvalid(token);
            }
        });
    }

    public void onCloudInfo(final String info) {
        post(new Call() {
            public void on(IuSDKDeviceManagerListener l) {
                l.onCloudInfo(info);
            }
        });
    }

    public void onCloudConnectionStateChange(final uSDKCloudConnectionState state) {
        post(new Call() {
            public void on(IuSDKDeviceManagerListener l) {
                l.onCloudConnectionStateChange(state);
            }
        });
    }
}

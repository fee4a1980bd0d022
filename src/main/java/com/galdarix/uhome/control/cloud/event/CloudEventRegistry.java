/*
 * Receives the cloud module's parsed notifications and fans each one out to every registered
 * CloudCallback. A dispatch on the notification type and then on its event string picks which
 * callback method to call. Notifications of any other type reach no callback.
 */
package com.galdarix.uhome.control.cloud.event;

import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.control.cloud.json.notify.CloudUserNotify;
import com.galdarix.uhome.control.cloud.json.notify.ResourceNotify;
import com.galdarix.uhome.control.cloud.user.CloudConnectionState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the cloud module's notifications (user and resource events) to the registered callbacks,
 * on the thread that parsed them.
 */
public class CloudEventRegistry extends NotifyHandler {
    /**
     * With a copy-on-write list, handleNotify can iterate while another thread registers a
     * callback, with no lock and no ConcurrentModificationException.
     */
    private final List<CloudCallback> callbacks = new CopyOnWriteArrayList<CloudCallback>();

    public static CloudEventRegistry getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final CloudEventRegistry instance = new CloudEventRegistry();
    }

    public void registerCallback(CloudCallback callback) {
        // Registering the same callback twice keeps a single entry, so it is not called twice per
        // notification.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    @Override
    protected void handleNotify(BasicNotify notify) {
        for (CloudCallback c : callbacks) {
            if (notify instanceof CloudUserNotify) {
                onUserEvent((CloudUserNotify) notify, c);
            } else if (notify instanceof ResourceNotify) {
                onResourceEvent((ResourceNotify) notify, c);
            }
        }
    }

    private static void onUserEvent(CloudUserNotify n, CloudCallback c) {
        String event = n.getEvent();
        if ("state".equals(event)) {
            // The state is an ordinal of CloudConnectionState. For example, 2 gives
            // CLOUD_CONNECTION_STATE_CONNECTED, and a value outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            c.onConnectionStateChanged(CloudConnectionState.values()[n.getState()]);
        } else if ("info".equals(event)) {
            c.onInfo(n.getInfo());
        } else if ("bind".equals(event)) {
            c.onDeviceTypeNotify(n.getToken(), n.getDevId(), n.getTypeId());
        } else if ("unbind".equals(event)) {
            c.onDeviceNotify(n.getToken(), n.getDevId());
        } else if ("token".equals(event)) {
            c.onTokenNotify(n.getToken());
        } else if ("devices".equals(event)) {
            // An event string matching none of these branches, including null, is dropped
            // silently.
            c.onDeviceListChanged(n.getDevices());
        }
    }

    private static void onResourceEvent(ResourceNotify n, CloudCallback c) {
        String event = n.getEvent();
        if ("state".equals(event)) {
            c.notifyResourceConnectState(n.getHandle(), n.getTransId(), n.getStatus());
        } else if ("data".equals(event)) {
            c.notifyResourceData(n.getHandle(), n.getResName(), n.getData());
        } else {
            // Every event other than "state" and "data", including a null event, ends here, with
            // status passed as the event code.
            c.notifyResourceEvent(n.getHandle(), n.getStatus());
        }
    }
}

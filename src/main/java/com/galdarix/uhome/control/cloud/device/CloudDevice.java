package com.galdarix.uhome.control.cloud.device;

import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.control.base.device.AbsControlDevice;
import com.galdarix.uhome.control.base.device.BindInfoCallback;
import com.galdarix.uhome.control.base.device.DeviceArgument;
import com.galdarix.uhome.control.base.device.ReadAttributeCallback;
import com.galdarix.uhome.control.base.service.BaseControlService;
import com.galdarix.uhome.trace.api.Trace;

import java.util.ArrayList;

/**
 * A device reached through the cloud (pipe 1). Only CloudUser makes them, and the cloud pipe is
 * not joined yet, so none exists.
 */
public abstract class CloudDevice extends AbsControlDevice {

    protected CloudDevice(String deviceId, String uplusId) {
        super(deviceId, uplusId);
    }

    public abstract void setDataReceiver(CloudDataReceiver receiver);

    public abstract void subscribeResource(String resource, ResultCallback callback);

    public abstract void unsubscribeResource(String resource, ResultCallback callback);

    public abstract void unsubscribeAllResources(ResultCallback callback);
}

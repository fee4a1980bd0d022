/*
 * Wraps one device for the cloud pipe by forwarding reads, writes, operations, control and
 * resource subscriptions to the CloudControlService singleton, keyed by the device id. The public
 * constructor registers the device with that service, and release unregisters it only after the
 * disconnect that connect starts has answered. Sub-devices share the parent's ids, are not
 * registered and refuse to connect.
 */
package com.galdarix.uhome.control.cloud.device;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.control.base.device.AbsControlDevice;
import com.galdarix.uhome.control.base.device.BindInfoCallback;
import com.galdarix.uhome.control.base.device.DeviceArgument;
import com.galdarix.uhome.control.base.device.ReadAttributeCallback;
import com.galdarix.uhome.control.base.service.BaseControlService;
import com.galdarix.uhome.control.cloud.service.CloudControlService;
import com.galdarix.uhome.trace.api.Trace;

import java.util.ArrayList;

/**
 * A device reached through the cloud (pipe 1), made by CloudUser. All control traffic goes through
 * the CloudControlService singleton, and the data of its subscribed resources to its receiver.
 */
public class CloudDevice extends AbsControlDevice {
    /**
     * Every CloudDevice shares this one service, so the device id passed with each call is what
     * tells devices apart there.
     */
    private final CloudControlService controlService = CloudControlService.getInstance();
    /**
     * The field is volatile so that a receiver set on one thread is seen by a thread that later
     * reads it through getDataReceiver.
     */
    private volatile CloudDataReceiver dataReceiver;

    public CloudDevice(String deviceId, String uplusId) {
        super(deviceId, uplusId);
        // Registration happens in the constructor, so each device built with this constructor is
        // known to the service before any call on it.
        controlService.registerDevice(deviceId, this);
    }

    /**
     * A sub-device: the parent's identity, neither registered nor connected on its own.
     */
    private CloudDevice(CloudDevice parent) {
        // This constructor skips registerDevice, so the parent's registration under the shared
        // device id is the only one.
        super(parent.getDeviceId(), parent.getUplusId());
    }

    public CloudDevice createSubDevice(int subId) {
        CloudDevice subDevice = new CloudDevice(this);
        // initSubDevice is what makes isSubDevice true, and setConnectState checks that before
        // connecting.
        subDevice.initSubDevice(subId);
        return subDevice;
    }

    @Override
    public void release() {
        // connect here disconnects, and the device is unregistered inside the callback whatever
        // error comes back. If it were unregistered first, the disconnect's answer would arrive
        // for a device the service no longer knows.
        connect(new ResultCallback() {
            @Override
            public void onResult(ErrorConst error) {
                controlService.unregisterDevice(getDeviceId());
            }
        });
    }

    @Override
    public void setConnectState(boolean needProperty, ResultCallback callback) {
        // A sub-device is answered at once with ERR_USDK_SUBDEVICE_DO_NOT_NEED_CONNECT and nothing
        // reaches the service. A null callback means the refusal is only logged.
        if (isSubDevice()) {
            Logger.debug("CloudDevice<%s> sub<%d> device can not subscribe!", getDeviceId(), getSubDeviceId());
            if (callback != null) {
                callback.onResult(ErrorConst.ERR_USDK_SUBDEVICE_DO_NOT_NEED_CONNECT);
            }
        } else {
            controlService.connectDevice(getDeviceId(), getUplusId(), needProperty, callback);
        }
    }

    /**
     * Disconnects, as LocalDevice.connect does.
     */
    @Override
    public void connect(ResultCallback callback) {
        controlService.disconnectDevice(getDeviceId(), callback);
    }

    @Override
    public BaseControlService getControlService() {
        return controlService;
    }

    @Override
    public void getDeviceState(String attr, int timeout, Trace trace, ReadAttributeCallback callback) {
        controlService.doReadAttribute(getDeviceId(), attr, timeout, trace, getSubDeviceIds(), callback);
    }

    @Override
    public void sendWithToken(String attr, String value, int timeout, Trace trace, ResultCallback callback) {
        controlService.doWriteAttribute(getDeviceId(), attr, value, timeout, trace, getSubDeviceIds(), callback);
    }

    @Override
    public void sendWithArgs(String operation, ArrayList<DeviceArgument> args, int timeout, Trace trace,
                             ResultCallback callback) {
        addSubDeviceArg(args);
        controlService.doExecOperation(getDeviceId(), operation, args, timeout, trace, callback);
    }

    @Override
    public void sendControl(String token, BindInfoCallback callback, DataStreamListener listener) {
        // Only the device id, token, callback and listener are passed. Every other argument is
        // null or zero.
        controlService.doControl(getDeviceId(), null, 0, token, 0, null, callback, listener);
    }

    @Override
    public void sendCommand(String gateway, int port, ResultCallback callback) {
        // The gateway and port are not used. The callback goes straight to reportNotLocal.
        controlService.reportNotLocal(callback);
    }

    public CloudDataReceiver getDataReceiver() {
        return dataReceiver;
    }

    public void setDataReceiver(CloudDataReceiver receiver) {
        this.dataReceiver = receiver;
    }

    public void subscribeResource(String resource, ResultCallback callback) {
        controlService.subscribeResource(getDeviceId(), resource, callback);
    }

    public void unsubscribeResource(String resource, ResultCallback callback) {
        controlService.unsubscribeResource(getDeviceId(), resource, callback);
    }

    public void unsubscribeAllResources(ResultCallback callback) {
        controlService.unsubscribeAllResource(getDeviceId(), callback);
    }
}

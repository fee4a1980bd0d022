/*
 * Represents one device on this control path and forwards its connect, disconnect, read, write and
 * operation calls to the single NoumenonControlService, keyed by the device id. The public
 * constructor initialises that service and registers the device with it, and release later
 * disconnects the device and then unregisters it. Sub devices come from the private copy
 * constructor, are not registered, and refuse to connect. Bind-info and local command requests are
 * answered by the service with fixed errors instead of being sent.
 */
package com.galdarix.uhome.control.noumenon.device;

import android.content.Context;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.control.base.device.AbsControlDevice;
import com.galdarix.uhome.control.base.device.ReadAttributeCallback;
import com.galdarix.uhome.control.base.device.DeviceArgument;
import com.galdarix.uhome.control.base.device.BindInfoCallback;
import com.galdarix.uhome.control.base.service.BaseControlService;
import com.galdarix.uhome.control.noumenon.servicve.NoumenonControlService;
import com.galdarix.uhome.trace.api.Trace;

import java.util.ArrayList;

public class NoumenonDevice extends AbsControlDevice {
    /**
     * Every device shares the one service instance that getInstance returns.
     */
    private NoumenonControlService controlService = NoumenonControlService.getInstance();

    /**
     * The base gets an empty ip and port 0. Registration must happen here, because the service
     * looks devices up by id and connectDevice fails with ERR_USDK_DEVICE_NOT_FOUND for an id it
     * cannot find.
     */
    public NoumenonDevice(Context context, String devId, String sn) {
        super(devId, sn, "", 0);
        controlService.init(context);
        controlService.registerDevice(devId, this);
    }

    /**
     * Copies the id, uplus id, ip and port from the given device but skips init and
     * registerDevice, so this constructor leaves the service registry unchanged.
     */
    private NoumenonDevice(NoumenonDevice device) {
        super(device.getDevId(), device.getUplusId(), device.getIp(), device.getPort());
    }

    @Override
    public void release() {
        // connect here sends the disconnect request. unregisterDevice runs inside its callback
        // whatever the result, so a failed disconnect is only logged and the device is still
        // removed; unregistering first would make prepareConnect answer ERR_USDK_DEVICE_NOT_FOUND.
        connect(new ResultCallback() {
            @Override
            public void onResult(ErrorConst errorConst) {
                if (errorConst != ErrorConst.RET_USDK_OK) {
                    Logger.error("destroy device<id=%s> first call disConnect, but disConnect fail<err id=%d>!!", getDevId(), errorConst.getErrorId());
                }
                controlService.unregisterDevice(getDevId());
            }
        });
    }

    public NoumenonDevice createSubDevice(NoumenonDevice parent, int subId) {
        // The sub device takes its identity from parent, which need not be this device.
        NoumenonDevice noumenonSubDevice = new NoumenonDevice(parent);
        noumenonSubDevice.initSubDevice(subId);
        return noumenonSubDevice;
    }

    @Override
    public void setConnectState(boolean autoWs, final ResultCallback callback) {
        // Sub devices report ERR_USDK_SUBDEVICE_DO_NOT_NEED_CONNECT to the callback and return.
        if (this.isSubDevice()) {
            Logger.debug("NoumenonDevice<%s>　sub<id:%d> device can not subscribe!", getDevId(), getDeviceInfo().getSubId());
            if (callback != null) {
                callback.onResult(ErrorConst.ERR_USDK_SUBDEVICE_DO_NOT_NEED_CONNECT);
            }
            return;
        }

        Logger.debug("NoumenonDevice<%s>　connect ...", getDevId());
        // autoWs reaches prepareConnect, which stores it with setNeedProperty only when the device
        // is registered and not yet connected.
        controlService.connectDevice(getDevId(), autoWs, callback);
    }

    @Override
    public void connect(final ResultCallback callback) {
        // This method requests a disconnect: disconnectDevice sends a type 1 request and clears
        // the connected flag when the response is RET_USDK_OK.
        Logger.debug("NoumenonDevice<%s>　disConnect ...", getDevId());
        controlService.disconnectDevice(getDevId(), callback);
    }

    @Override
    public BaseControlService getControlService() {
        return controlService;
    }

    @Override
    public void getDeviceState(final String attr, int timeout, Trace traceContext, final ReadAttributeCallback callback) {
        Logger.debug("NoumenonDevice<%s>　readAttribute <%s>", getDevId(), attr);
        // The current sub device ids travel with every read, and with every write below, together
        // with the trace context.
        ArrayList<Integer> subIds = getSubDeviceIds();
        controlService.doReadAttribute(getDevId(), attr, timeout, traceContext, subIds, callback);
    }

    @Override
    public void sendWithToken(final String attr, final String data, int timeout, Trace traceContext, final ResultCallback callback) {
        Logger.debug("NoumenonDevice<%s>　writeAttribute <%s>", getDevId(), attr);
        ArrayList<Integer> subIds = getSubDeviceIds();
        controlService.doWriteAttribute(getDevId(), attr, data, timeout, traceContext, subIds, callback);
    }

    @Override
    public void sendWithArgs(final String operation, final ArrayList<DeviceArgument> args,
                             int timeout, final Trace diTraceContext, final ResultCallback callback) {
        Logger.debug("NoumenonDevice<%s> execDeviceOperation <%s> args <%s>", getDevId(), operation, args);
        // addSubDeviceArg is applied to args before that same list object is handed to
        // doExecOperation.
        addSubDeviceArg(args);
        controlService.doExecOperation(getDevId(), operation, args, timeout, diTraceContext, callback);
    }

    @Override
    public void sendControl(String controlParam, BindInfoCallback callback, DataStreamListener
            dataStreamListener) {
        // controlParam and dataStreamListener are not used; the service answers with
        // ERR_USDK_NOT_SUPPORT through its worker queue without sending anything.
        controlService.doControl(getDevId(), null, 0, null, 0, null, callback, dataStreamListener);
    }

    @Override
    public void sendCommand(String controlParam, int port, ResultCallback callback) {
        // controlParam and port are ignored; the callback receives ERR_USDK_DEVICE_NOT_LOCAL
        // through callbackWithError.
        controlService.disconnectLocalDevice(callback);
    }

    @Override
    public String toString() {
        return "NoumenonDevice{" +
                super.toString() +
                "mControlService=" + controlService +
                '}';
    }
}

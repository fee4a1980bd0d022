/*
 * Represents one device reached over the local network and forwards each operation to the shared
 * LocalControlService, keyed by the device id. The public constructor initialises that service
 * with the context and registers the device with it. Sub-devices are copies of a parent made
 * through the private constructor, which does neither. Several overrides map to service calls
 * their names don't show: setConnectState logs in, connect logs out, sendWithToken writes an
 * attribute, sendControl asks for bind info and sendCommand sets the gateway, the last two on a
 * port chosen by resolvePort.
 */
package com.galdarix.uhome.control.local.device;

import android.content.Context;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.DeviceProtocolType;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.control.base.device.AbsControlDevice;
import com.galdarix.uhome.control.base.device.BindInfoCallback;
import com.galdarix.uhome.control.base.device.DeviceArgument;
import com.galdarix.uhome.control.base.device.ReadAttributeCallback;
import com.galdarix.uhome.control.base.service.BaseControlService;
import com.galdarix.uhome.control.local.service.LocalControlService;
import com.galdarix.uhome.trace.api.Trace;

import java.util.ArrayList;

public class LocalDevice extends AbsControlDevice {

    /**
     * {@link LocalControlService}
     */
    private LocalControlService controlService;

    /**
     * Sent at login and returned by getToken. Sub-devices copy it from their parent.
     */
    private String token;

    /**
     * The protocol type
     */
    private DeviceProtocolType protocolType;

    /**
     * Every instance built here calls init, which the service skips while it already holds a
     * context, and then registers this device under deviceId.
     */
    public LocalDevice(Context context, String deviceId, String uplusId, String ip, int port,
            String token, DeviceProtocolType devProtocolType) {
        super(deviceId, uplusId, ip, port);
        this.token = token;
        this.protocolType = devProtocolType;

        controlService = LocalControlService.getInstance();
        controlService.init(context);
        controlService.registerDevice(deviceId, this);
    }



    /**
     * Copies the parent's ids, address, token and protocol type and takes the service singleton,
     * but neither calls init nor registers the copy.
     */
    private LocalDevice(LocalDevice device) {
        super(device.getDevId(), device.getUplusId(), device.getIp(), device.getPort());
        this.token = device.getToken();
        this.protocolType = device.getProtocolType();
        this.controlService = LocalControlService.getInstance();
    }

    @Override
    public void release() {
        // connect issues a logout through disconnectDevice; the device is unregistered inside the
        // callback whatever the result, and a failed logout is only logged.
        connect(new ResultCallback() {

            @Override
            public void onResult(ErrorConst error) {
                if (ErrorConst.RET_USDK_OK != error) {
                    Logger
                            .info(
                                    "destroy device<id=%s> first call disConnect, but disConnect fail<err id=%d>!!",
                                    getDevId(), error.getErrorId());
                }
                controlService.unregisterDevice(getDevId());
            }
        });
    }

    /**
     * The sub-device is built from parent, not from this instance, and then marked with subId
     * through initSubDevice.
     */
    public LocalDevice createSubDevice(LocalDevice parent, int subId) {
        LocalDevice subDevice = new LocalDevice(parent);
        subDevice.initSubDevice(subId);
        return subDevice;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public DeviceProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(DeviceProtocolType devProtocolType) {
        this.protocolType = devProtocolType;
    }

    /**
     * Sub-devices are refused with ERR_USDK_SUBDEVICE_DO_NOT_NEED_CONNECT, reported only when a
     * callback is given; a top-level device is logged in through the service with its address,
     * shared port, protocol, token and security version.
     */
    @Override
    public void setConnectState(boolean mNeedProperty, ResultCallback callback) {
        if (isSubDevice()) {
            Logger.debug("LocalDevice<%s>　subid:%d> device can not subscribe!", this.getDevId(),
                    getDeviceInfo().getSubId());
            if (callback != null) {
                callback.onResult(ErrorConst.ERR_USDK_SUBDEVICE_DO_NOT_NEED_CONNECT);
            }
        } else {
            Logger.debug("LocalDevice<%s>　connect ...", this.getDevId());
            controlService.connectDevice(this.getDevId(), this.getUplusId(), this.getIp(),
                    this.getPort(), this.getSharedPort(), protocolType,
                    token, this.getSecurityVersion(), mNeedProperty, callback);
        }
    }

    @Override
    public void connect(ResultCallback callback) {
        Logger.debug("LocalDevice<%s>　disConnect ...", this.getDevId());
        controlService.disconnectDevice(this.getDevId(), callback);
    }

    @Override
    public BaseControlService getControlService() {
        return this.controlService;
    }

    @Override
    public void getDeviceState(String attr, int timeout, Trace diTrace, ReadAttributeCallback callback) {
        Logger.debug("LocalDevice<%s>　readAttribute <%s>...", this.getDevId(), attr);
        // Reads and writes both send the list from getSubDeviceIds to the service along with the
        // device id.
        ArrayList<Integer> subdeviceList = getSubDeviceIds();
        controlService.doReadAttribute(this.getDevId(), attr, timeout, diTrace, subdeviceList, callback);
    }

    @Override
    public void sendWithToken(String attr, String value, int timeout, Trace diTrace,
            ResultCallback callback) {
        Logger.debug("LocalDevice<%s>　writeAttribute <%s> ", this.getDevId(), attr );
        ArrayList<Integer> subdeviceList = getSubDeviceIds();
        controlService.doWriteAttribute(this.getDevId(), attr, value, timeout, diTrace, subdeviceList,
                callback);
    }

    @Override
    public void sendWithArgs(String operate, ArrayList<DeviceArgument> args, int timeout,
            Trace diTrace, ResultCallback callback) {
        Logger.debug("LocalDevice<%s> execDeviceOperation <%s> args <%s> ", this.getDevId(), operate,
                args);
        // addSubDeviceArg runs on args before the service sees them, so doExecOperation receives
        // the list as that call leaves it.
        addSubDeviceArg(args);
        controlService.doExecOperation(this.getDevId(), operate, args, timeout, diTrace,
                callback);
    }

    @Override
    public void sendControl(String devIdenity, BindInfoCallback cb, DataStreamListener dlistener) {
        // The devIdenity argument fills the token slot of doControl, where it must be non-empty
        // and at most 32 characters; the port comes from resolvePort.
        controlService.doControl(this.getDevId(), this.getIp(), resolvePort(), devIdenity, this.getSecurityVersion(), protocolType, cb, dlistener);
    }

    @Override
    public void sendCommand(String gateway, int port, ResultCallback callback) {
        controlService.setDeviceGateway(this.getDevId(), this.getIp(), resolveGatewayPort(), gateway, port, this.getSecurityVersion(),
                callback);
    }

    // Standard-protocol devices use their own port; secured overseas devices use a separate one.
    private int resolvePort() {
        int port = 56800;
        // Checks run in order: a standard-protocol device uses its own port; otherwise a non-zero
        // security version with a type id starting UHOME_OVERSEAS_ picks 56797; anything else
        // keeps 56800. For example, an EPP device with security version 1 and that prefix gets
        // 56797, and the same device with version 0 gets 56800.
        if (DeviceProtocolType.DEV_PROT_STD == getProtocolType()) {
            port = this.getPort();
        } else if (this.getSecurityVersion() != 0 && this.getTypeId().startsWith("UHOME_OVERSEAS_")) {
            port = 56797;
        }
        return port;
    }

    /**
     * Gateway requests use the same port choice as bind-info requests.
     */
    private int resolveGatewayPort() {
        return resolvePort();
    }

    @Override
    public String toString() {
        return "LocalDevice{" + super.toString() +
                "mIp=" + this.getIp() +
                ", mPort=" + this.getPort() +
                ", mToken=" + token +
                ", mControlService=" + controlService +
                '}';
    }
}

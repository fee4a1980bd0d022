/*
 * Singleton control service for devices whose platform value is 3, sending its requests through
 * NativeService. Reads, writes and operations go to the base class helpers with nativeSender as
 * the sender, using request objects from the create*Req factories, each stamped with from 3.
 * Connect and disconnect check the registry with prepareConnect, send a NoumenonDeviceReq through
 * RequestManager, update the device's connected flag when the response reports RET_USDK_OK, and
 * hand the mapped result to the callback through the MainThreadExecutor worker queue. Bind-info
 * and local-disconnect requests answer with fixed errors without sending anything.
 */
package com.galdarix.uhome.control.noumenon.servicve;

import android.content.Context;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.common.thread.SerialTaskQueue;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.DeviceProtocolType;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResponseCallback;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.request.RequestManager;
import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.control.base.device.AbsControlDevice;
import com.galdarix.uhome.control.base.device.ReadAttributeCallback;
import com.galdarix.uhome.control.base.device.DeviceArgument;
import com.galdarix.uhome.control.base.device.BindInfoCallback;
import com.galdarix.uhome.control.base.json.req.DeviceAttrReadReq;
import com.galdarix.uhome.control.base.json.req.DeviceAttrWriteReq;
import com.galdarix.uhome.control.base.json.req.DeviceOperReq;
import com.galdarix.uhome.control.base.model.ReadResult;
import com.galdarix.uhome.control.base.service.BaseControlService;
import com.galdarix.uhome.control.noumenon.device.NoumenonDevice;
import com.galdarix.uhome.control.noumenon.json.NoumenonProtocol;
import com.galdarix.uhome.control.noumenon.json.req.NoumenonAttrReadReq;
import com.galdarix.uhome.control.noumenon.json.req.NoumenonAttrWriteReq;
import com.galdarix.uhome.control.noumenon.json.req.NoumenonDeviceReq;
import com.galdarix.uhome.control.noumenon.json.req.NoumenonOperReq;
import com.galdarix.uhome.trace.api.Trace;

import java.util.ArrayList;

public class NoumenonControlService extends BaseControlService {
    private NativeService nativeSender = NativeService.getInstance();

    /**
     * The holder class is loaded on the first getInstance call, so the shared instance is created
     * lazily and once under the JVM's class initialisation lock.
     */
    private static class NoumenonControlServiceHolder {
        private static NoumenonControlService instance = new NoumenonControlService();
    }

    /**
     * Checks whether the given platform is handled by this service
     *
     * @param platform the platform to check
     * @return true only for platform 3
     */
    @Override
    protected boolean isPipeEnabled(int platform) {
        Logger.debug("This is NoumenonControlService, to is %d", platform);
        return 3 == platform;
    }

    public NoumenonControlService() {
        // baseHelper is the inherited field, set to a SerialTaskQueue here; NoumenonProtocol.init
        // runs once for each constructed service.
        baseHelper = new SerialTaskQueue();
        NoumenonProtocol.init();
    }

    public void init(Context appContext) {
        // Every NoumenonDevice constructor calls this, so initProFile runs only while the
        // inherited context field is still null.
        if (null == context) {
            initProFile(appContext);
        }
    }

    public static NoumenonControlService getInstance() {
        return NoumenonControlServiceHolder.instance;
    }

    @Override
    protected AbsControlDevice createSubDevice(AbsControlDevice parentDevice, int subId) {
        // The parent builds the copy from its own identity; the casts throw ClassCastException if
        // parentDevice is not a NoumenonDevice.
        NoumenonDevice subDevice = ((NoumenonDevice) parentDevice).createSubDevice((NoumenonDevice) parentDevice, subId);
        subDevice.initSubDevice(subId);
        return subDevice;
    }

    @Override
    protected DeviceAttrReadReq createAttrReadReq() {
        NoumenonAttrReadReq readReq = new NoumenonAttrReadReq();
        // The from value 3 matches the platform accepted by isPipeEnabled; createAttrWriteReq and
        // createOperReq set the same value.
        readReq.setFrom(3);
        return readReq;
    }

    @Override
    public void doReadAttribute(final String terminalId, final String attribute, final int timeout,
                                final Trace traceContext,
                                final ArrayList<Integer> subIds, final ReadAttributeCallback callback) {
        // nativeSender is passed as the sender to the base class read helper; the write and
        // operation methods below pass it the same way.
        readDeviceAttribute(nativeSender, terminalId, attribute, timeout, traceContext, subIds, callback);
    }

    @Override
    protected DeviceAttrWriteReq createAttrWriteReq() {
        NoumenonAttrWriteReq writeReq = new NoumenonAttrWriteReq();
        writeReq.setFrom(3);
        return writeReq;
    }

    @Override
    public void doWriteAttribute(String terminalId, final String attribute, final String data,
                                 final int timeout, final Trace traceContext, final ArrayList<Integer> subIds,
                                 final ResultCallback callback) {
        writeDeviceAttribute(nativeSender, terminalId, attribute, data, timeout, traceContext, subIds, callback);
    }

    @Override
    protected DeviceOperReq createOperReq() {
        NoumenonOperReq operReq = new NoumenonOperReq();
        operReq.setFrom(3);
        return operReq;
    }

    @Override
    public void doExecOperation(final String terminalId, final String operation, final ArrayList<DeviceArgument> operationArguments,
                                final int timeout,
                                final Trace traceContext, final ResultCallback callback) {
        execDeviceOperation(nativeSender, terminalId, operation, operationArguments, timeout, traceContext, callback);
    }

    @Override
    public void doControl(String terminalId, String ip, int port, String token, int isSecurity, DeviceProtocolType
            type, final BindInfoCallback callback, DataStreamListener dataStreamListener) {
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                ReadResult bindInfo = new ReadResult();
                // Nothing is sent: the callback always gets ERR_USDK_NOT_SUPPORT with the value of
                // a new ReadResult, and a null callback is only logged.
                bindInfo.error = ErrorConst.ERR_USDK_NOT_SUPPORT;

                if (callback != null) {
                    callback.onResult(bindInfo.error, bindInfo.value);
                } else {
                    Logger.warning("getDeviceBindInfo callback is null,so give up callback");
                }
            }
        });
    }

    public void disconnectLocalDevice(final ResultCallback callback) {
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                // Always reports ERR_USDK_DEVICE_NOT_LOCAL; no device state changes.
                callbackWithError(ErrorConst.ERR_USDK_DEVICE_NOT_LOCAL, callback);
            }
        });
    }

    public void connectDevice(final String devId, boolean autoWs, final ResultCallback callback) {
        // isConnect true selects the connect checks in prepareConnect. Only a missing device
        // yields an error here; any RET_USDK_OK result, including one for an already connected
        // device, goes on to send the request.
        final ErrorConst ret = prepareConnect(devId, autoWs, true);
        if (ret != ErrorConst.RET_USDK_OK) {
            if (callback != null) {
                // Early errors are delivered through the worker queue rather than inline, the same
                // way as the response path below.
                MainThreadExecutor.startWorker().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(ret);
                    }
                });
            } else {
                Logger.warning("connectDevice callback is null,so give up callback");
            }
            return;
        }
        NoumenonDeviceReq noumenonDeviceReq = new NoumenonDeviceReq();
        try {
            noumenonDeviceReq.setNativeSender(nativeSender);
            noumenonDeviceReq.setDevId(devId);
            // Type 0 marks a connect request; disconnectDevice builds the same request with type
            // 1.
            noumenonDeviceReq.setType(0);
            noumenonDeviceReq.setFrom(3);
        } catch (Exception e) {
            Logger.error("connectDevice Error" + e.getMessage());
            if (callback != null) {
                MainThreadExecutor.startWorker().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(ErrorConst.ERR_USDK_INVALID_PARAM);
                    }
                });
            } else {
                Logger.warning("connectDevice callback is null,so give up callback");
            }
            return;
        }

        RequestManager.getInstance().sendRequest(noumenonDeviceReq, new ResponseCallback() {
            @Override
            public void onResponse(BasicResp resp) {
                // The device is looked up again when the response arrives, so one unregistered in
                // the meantime is skipped while the callback still gets the result.
                if (ErrorConst.getErrorConstById(resp.getErrNo()) == ErrorConst.RET_USDK_OK) {
                    AbsControlDevice dev = NoumenonControlService.this.getDevice(devId);
                    if (dev != null) {
                        dev.setConnected(true);
                    }
                }
                if (callback != null) {
                    Logger.debug("NativeService connectDevice resp : " + resp.toString());
                    MainThreadExecutor.startWorker().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(ErrorConst.getErrorConstById(resp.getErrNo()));
                        }
                    });
                } else {
                    Logger.warning("connectDevice callback is null,so give up callback");
                }
            }
        });
    }

    /**
     * Returns ERR_USDK_DEVICE_NOT_FOUND when devId is not registered and RET_USDK_OK otherwise.
     * The early returns and the fall-through both yield RET_USDK_OK and differ only in whether
     * setNeedProperty runs: connecting a device whose getConnected is true returns at once, so
     * autoWs from that call is not recorded.
     */
    protected ErrorConst prepareConnect(String devId, boolean autoWs, boolean isConnect) {
        ErrorConst ret = ErrorConst.RET_USDK_OK;
        AbsControlDevice device = this.getDevice(devId);
        if (null == device) {
            Logger.error("try to connect a not find device<id=%s>!!", devId);
            ret = ErrorConst.ERR_USDK_DEVICE_NOT_FOUND;
        } else {
            if (isConnect) {
                if (device.getConnected()) {
                    Logger.debug("try connect connected device id : %s, return ok", devId);
                    return ErrorConst.RET_USDK_OK;
                }
                // autoWs is stored only for a registered device that is not yet connected.
                device.setNeedProperty(autoWs);
            } else {
                if (!device.getConnected()) {
                    Logger.debug("try disconnect device id : %s, return ok", devId);
                    return ErrorConst.RET_USDK_OK;
                }
            }
        }
        return ret;
    }

    @Override
    public void disconnectDevice(final String devId, final ResultCallback callback) {
        // isConnect false selects the disconnect check; autoWs is unused on this path.
        final ErrorConst ret = prepareConnect(devId, false, false);
        if (ret != ErrorConst.RET_USDK_OK) {
            if (callback != null) {
                MainThreadExecutor.startWorker().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(ret);
                    }
                });
            } else {
                Logger.warning("disConnectDevice callback is null,so give up callback");
            }
            return;
        }
        NoumenonDeviceReq noumenonDeviceReq = new NoumenonDeviceReq();
        try {
            noumenonDeviceReq.setNativeSender(nativeSender);
            noumenonDeviceReq.setDevId(devId);
            // Type 1 marks a disconnect request.
            noumenonDeviceReq.setType(1);
            noumenonDeviceReq.setFrom(3);
        } catch (Exception e) {
            Logger.error("disConnectDevice Error" + e.getMessage());
            if (callback != null) {
                MainThreadExecutor.startWorker().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(ErrorConst.ERR_USDK_INVALID_PARAM);
                    }
                });
            } else {
                Logger.warning("disConnectDevice callback is null,so give up callback");
            }
            return;
        }

        RequestManager.getInstance().sendRequest(noumenonDeviceReq, new ResponseCallback() {
            @Override
            public void onResponse(BasicResp resp) {
                if (ErrorConst.getErrorConstById(resp.getErrNo()) == ErrorConst.RET_USDK_OK) {
                    AbsControlDevice dev = NoumenonControlService.this.getDevice(devId);
                    if (dev != null) {
                        // dev.disconnect runs before the flag is cleared, and only when the
                        // response is RET_USDK_OK; on any other result the device keeps its
                        // connected flag.
                        dev.disconnect();
                        dev.setConnected(false);
                    }
                }

                if (callback != null) {
                    Logger.debug("NativeService disConnectDevice resp : " + resp.toString());
                    MainThreadExecutor.startWorker().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(ErrorConst.getErrorConstById(resp.getErrNo()));
                        }
                    });
                } else {
                    Logger.warning("disConnectDevice callback is null,so give up callback");
                }
            }
        });
    }

    @Override
    protected ErrorConst doDisconnect(String devId) {
        return null;
    }

    @Override
    protected boolean isModuleStarted() {
        // Always reports the module as started.
        return true;
    }
}

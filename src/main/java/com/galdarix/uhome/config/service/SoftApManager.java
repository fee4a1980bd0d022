/*
 * Runs SoftAP device configuration behind a volatile started flag. startService and stopService
 * post native init and uninit to the ResponseDispatcher handler thread, and they flip the flag
 * only when the native call reports RET_USDK_OK. The config and query methods first check the
 * flag. Each builds a request whose native sender is the SoftApBridge singleton and sends it
 * through RequestManager. Each ResultCallback or DeviceConfigInfoCallback result is delivered
 * inside a task enqueued on MainThreadExecutor.startWorker(), and a null callback is only logged.
 * The optional DataStreamListener sees onRequest before each send and onResponse with each reply.
 */
package com.galdarix.uhome.config.service;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResponseCallback;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.trace.util.TraceIdGenerator;
import com.galdarix.uhome.base.request.RequestManager;
import com.galdarix.uhome.base.request.ResponseDispatcher;
import com.galdarix.uhome.config.entity.AccessPoint;
import com.galdarix.uhome.config.entity.ApEncryptionType;
import com.galdarix.uhome.config.entity.DeviceConfigInfo;
import com.galdarix.uhome.config.entity.DeviceConfigInfoCallback;
import com.galdarix.uhome.config.exception.InvalidParamException;
import com.galdarix.uhome.config.json.ApInfo;
import com.galdarix.uhome.config.json.ConfigProtocol;
import com.galdarix.uhome.config.json.req.SmartLinkErrInfoGetReq;
import com.galdarix.uhome.config.json.req.SoftapAplistGetReq;
import com.galdarix.uhome.config.json.req.SoftapConfigReq;
import com.galdarix.uhome.config.json.resp.SmartLinkErrInfoGetResp;
import com.galdarix.uhome.config.json.resp.SoftapAplistGetResp;

import java.util.ArrayList;
import java.util.List;

public class SoftApManager {
    /**
     * Shared with every SoftAP request below through setNativeSender, so all of them reach the
     * native layer through the same ConfigNative instance.
     */
    private SoftApBridge bridge = SoftApBridge.getInstance();
    /**
     * Read on the caller's thread and written on the handler thread, hence volatile. It becomes
     * true only after a native init returns OK, and false only after a native uninit returns OK.
     */
    private volatile boolean started;

    private SoftApManager() {
        // Runs once, when the holder class first builds the singleton, and before any request can
        // be created through this manager.
        ConfigProtocol.registerSoftAP();
        started = false;
    }

    public static SoftApManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The instance is built lazily on the first getInstance call, and the JVM's class
     * initialization makes that construction happen once even under concurrent first calls.
     */
    private static class InstanceHolder {
        private static SoftApManager instance = new SoftApManager();
    }

    //启动SoftAp服务
    public void startService(final ResultCallback callback) {
        // Fast path for the case where SoftAP is already started: it reports OK without touching
        // native code, but still goes through the worker queue like the other paths.
        if (started) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onResult(ErrorConst.RET_USDK_OK);
                    } else {
                        Logger.warning("CFG&BD", "SFAP", "startService callback is null,so give up callback");
                    }
                }
            });
        } else {
            // Native init runs on the ResponseDispatcher handler thread, not on the caller's
            // thread.
            ResponseDispatcher.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("CFG&BD", "SFAP", "startService");
                    final ErrorConst error;
                    // Re-checked on the handler thread because two startService calls can both see
                    // false before either posted task runs. Handler tasks run one at a time in
                    // post order, so the second task sees true and skips a second native init.
                    if (started) {
                        error = ErrorConst.RET_USDK_OK;
                    } else {
                        // Returns RET_USDK_OK's id on success. Otherwise it returns the id carried
                        // by the NativeException that the bridge caught.
                        final int ret = bridge.initSoftAp();
                        Logger.debug("CFG&BD", "SFAP", "startService ret %d.", ret);
                        error = ErrorConst.getErrorConstById(ret);
                    }
                    // On failure the flag stays false, so a later startService retries the native
                    // init instead of reporting success.
                    if (error == ErrorConst.RET_USDK_OK)
                        started = true;
                    MainThreadExecutor.startWorker().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(error);
                            } else {
                                Logger.warning("CFG&BD", "SFAP", "startService callback is null,so give up callback");
                            }
                        }
                    });
                }
            });
        }
    }

    //停止SoftAp服务
    public void stopService(final ResultCallback callback) {
        // Stopping a service that is not started is treated as success and needs no native call.
        if (!started) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onResult(ErrorConst.RET_USDK_OK);
                    } else {
                        Logger.warning("CFG&BD", "SFAP", "stopService callback is null,so give up callback");
                    }
                }
            });
        } else {
            // Uninit is serialized on the same handler thread as init, so a start and a stop
            // posted in that order run in that order.
            ResponseDispatcher.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("CFG&BD", "SFAP", "stopService");
                    final int ret = bridge.uninitSoftAp();
                    Logger.debug("CFG&BD", "SFAP", "stopService ret %d.", ret);
                    final ErrorConst error = ErrorConst.getErrorConstById(ret);
                    // If uninit fails, the module stays marked as started and further requests are
                    // still accepted.
                    if (error == ErrorConst.RET_USDK_OK)
                        started = false;
                    MainThreadExecutor.startWorker().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(error);
                            } else {
                                Logger.warning("CFG&BD", "SFAP", "stopService callback is null,so give up callback");
                            }
                        }
                    });
                }
            });
        }
    }

    //使用配置信息进行设备配置
    public void configDeviceBySoftAp(final DeviceConfigInfo deviceConfigInfo, boolean isSecurity, final ResultCallback callback,final DataStreamListener sdkDataStreamListner) {
        // Rejects requests made before a successful startService with ERR_MODULE_UNSTARTED, and
        // sends nothing to native code.
        if (!started) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onResult(ErrorConst.ERR_MODULE_UNSTARTED);
                    } else {
                        Logger.warning("CFG&BD", "SFAP", "configDeviceBySoftAp callback is null,so give up callback");
                    }
                }
            });
        } else if (null == deviceConfigInfo) {
            Logger.warning("CFG&BD", "SFAP", "configDeviceBySoftAp deviceConfigInfo is null.");
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onResult(ErrorConst.ERR_USDK_INVALID_PARAM);
                    } else {
                        Logger.warning("CFG&BD", "SFAP", "configDeviceBySoftAp callback is null,so give up callback");
                    }
                }
            });
        } else {
            // Stays RET_USDK_OK unless a catch below replaces it. The finally block uses it to
            // decide whether to report and abort.
            ErrorConst exceptionCode = ErrorConst.RET_USDK_OK;
            SoftapConfigReq req = new SoftapConfigReq();
            try {
                req.setNativeSender(bridge);
                req.setTypeId(deviceConfigInfo.getTypeId());
                req.setApPassword(deviceConfigInfo.getApPassword());
                req.setApSsid(deviceConfigInfo.getApSsid());
                // The native request takes an int flag, so true becomes 1 and false becomes 0.
                req.setSecurity(isSecurity ? 1 : 0);
                req.setMainDomain(deviceConfigInfo.getMainDomain());
                req.setMainDomainPort(deviceConfigInfo.getMainDomainPort());
                req.setCountry(deviceConfigInfo.getCountry());
                req.setTraceId(TraceIdGenerator.generate());
                // If getDhcpType() returns null, this throws a NullPointerException. The generic
                // catch below turns that into ERR_USDK_INVALID_PARAM.
                req.setDhcpType(deviceConfigInfo.getDhcpType().name());
                req.setAssistantDomain(deviceConfigInfo.getAssistantDomain());
                req.setAssistantDomainPort(deviceConfigInfo.getAssistantDomainPort());
                // These fields are not taken from DeviceConfigInfo and are always sent as empty
                // strings.
                req.setIp("");
                req.setMask("");
                req.setGateway("");
                req.setDns("");
                req.setPassword("");
                req.setRoomName("");
            } catch (InvalidParamException invalidParam) {
                Logger.error("CFG&BD", "SFAP", "configDeviceBySoftAp Error" + invalidParam.getMessage());
                exceptionCode = invalidParam.getErrorConst();
            } catch (Exception excep) {
                Logger.error("CFG&BD", "SFAP", "configDeviceBySoftAp Error" + excep.getMessage());
                exceptionCode = ErrorConst.ERR_USDK_INVALID_PARAM;
            } finally {
                // Returning from finally ends the method before the request is sent. For example,
                // a bad SSID reports the setter's code, and the listener's onRequest is never
                // called.
                if (exceptionCode != ErrorConst.RET_USDK_OK) {
                    final ErrorConst finalException = exceptionCode;
                    MainThreadExecutor.startWorker().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(finalException);
                            } else {
                                Logger.warning("CFG&BD", "SFAP", "configDeviceBySoftAp callback is null,so give up callback");
                            }
                        }
                    });
                    return;
                }
            }
            // Fired on the caller's thread immediately before the send, and only when the request
            // was built without error.
            if(sdkDataStreamListner!=null){
                sdkDataStreamListner.onRequest();
            }
            // Passes DEFAULT_TIMEOUT_SECONDS explicitly, while the two query methods below use the
            // overload without a timeout argument.
            RequestManager.getInstance().sendRequest(req, RequestManager.DEFAULT_TIMEOUT_SECONDS, new ResponseCallback() {
                @Override
                public void onResponse(final BasicResp resp) {
                    if(sdkDataStreamListner!=null){
                        // Called on the thread that delivers the response, before the callback is
                        // queued. It receives the raw errNo and the data stream info of the
                        // DeviceConfigInfo passed in.
                        sdkDataStreamListner.onResponse(resp.getErrNo(), deviceConfigInfo.getDataStreamInfo());
                    }
                    MainThreadExecutor.startWorker().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                // A reply's errNo is mapped back to an ErrorConst. An errNo equal
                                // to RET_USDK_OK's id therefore reports success.
                                callback.onResult(ErrorConst.getErrorConstById(resp.getErrNo()));
                            } else {
                                Logger.warning("CFG&BD", "SFAP", "configDeviceBySoftAp callback is null,so give up callback");
                            }
                        }
                    });
                }
            });
        }
    }

    public void getSoftApDeviceConfigInfo(final DeviceConfigInfoCallback callback,final DataStreamListener sdkDataStreamListner) {
        // An unstarted module yields a null DeviceConfigInfo together with ERR_MODULE_UNSTARTED.
        if (!started) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onResult(null, ErrorConst.ERR_MODULE_UNSTARTED);
                    } else {
                        Logger.warning("CFG&BD", "SFAP", "getSoftApDeviceConfigInfo callback is null,so give up callback");
                    }
                }
            });
        } else {
            // Each call gets a fresh trace id from TraceIdGenerator, as configDeviceBySoftAp does
            // for its request.
            SoftapAplistGetReq req = new SoftapAplistGetReq();
            req.setTraceId(TraceIdGenerator.generate());
            req.setNativeSender(bridge);
            if(sdkDataStreamListner!=null){
                sdkDataStreamListner.onRequest();
            }
            RequestManager.getInstance().sendRequest(req, new ResponseCallback() {
                @Override
                public void onResponse(BasicResp resp) {
                    // Filled even when errNo signals failure, so the listener always gets an
                    // object. The callback itself gets null on error.
                    final DeviceConfigInfo deviceConfigInfo = new DeviceConfigInfo();
                    // The cast assumes RequestManager replies to a SoftapAplistGetReq with a
                    // SoftapAplistGetResp.
                    fillDeviceConfigInfo((SoftapAplistGetResp) resp, deviceConfigInfo);
                    if(sdkDataStreamListner!=null){
                        sdkDataStreamListner.onResponse(resp.getErrNo(), deviceConfigInfo);
                    }
                    final ErrorConst error = ErrorConst.getErrorConstById(resp.getErrNo());
                    // Any errNo other than RET_USDK_OK's id is reported with a null info. Only
                    // success hands the filled DeviceConfigInfo to the callback.
                    if (error != ErrorConst.RET_USDK_OK) {
                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onResult(null, error);
                                } else {
                                    Logger.warning("CFG&BD", "SFAP", "getSoftApDeviceConfigInfo callback is null,so give up callback");
                                }
                            }
                        });
                    } else {
                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onResult(deviceConfigInfo, ErrorConst.RET_USDK_OK);
                                } else {
                                    Logger.warning("CFG&BD", "SFAP", "getSoftApDeviceConfigInfo callback is null,so give up callback");
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Converts the reply's ApInfo list into AccessPoint objects and stores them, along with
     * protocol version, type id, MAC, IP and room name, in the given DeviceConfigInfo. With two
     * ApInfo entries the stored list holds two AccessPoints in the same order. With a null list it
     * stores an empty list.
     */
    private void fillDeviceConfigInfo(SoftapAplistGetResp resp, DeviceConfigInfo deviceConfigInfo) {
        // An error response (a timeout, a refused send) has no AP list.
        List<ApInfo> apInfos = resp.getApList() == null ? new ArrayList<ApInfo>() : resp.getApList();
        // Presized to the source count so the loop never grows the list.
        ArrayList<AccessPoint> aplist = new ArrayList<>(apInfos.size());
        for (ApInfo source : apInfos) {
            // The raw encryption value from the reply is mapped to ApEncryptionType through
            // fromValue.
            aplist.add(new AccessPoint(source.getSsid(), source.getPower(), ApEncryptionType.fromValue(source.getEncryptionType())));
        }
        deviceConfigInfo.setDeviceInfo(resp.getEProtocolVer(), resp.getTypeId(), resp.getMac(), resp.getIp(), resp.getRoomName(), aplist);
    }

    public void getSmartLinkConfigErrorInfo(final ResultCallback callback,final DataStreamListener sdkDataStreamListner) {
        // Like the other requests, this one is refused with ERR_MODULE_UNSTARTED until
        // startService has succeeded.
        if (!started) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onResult(ErrorConst.ERR_MODULE_UNSTARTED);
                    } else {
                        Logger.warning("CFG&BD", "SFAP", "getSmartLinkConfigErrorInfo callback is null,so give up callback");
                    }
                }
            });
        } else {
            // Unlike the two requests above, no trace id is set here.
            SmartLinkErrInfoGetReq req = new SmartLinkErrInfoGetReq();
            req.setNativeSender(bridge);
            if(sdkDataStreamListner!=null){
                sdkDataStreamListner.onRequest();
            }
            RequestManager.getInstance().sendRequest(req, new ResponseCallback() {
                @Override
                public void onResponse(BasicResp resp) {
                    // The cast assumes RequestManager answers a SmartLinkErrInfoGetReq with a
                    // SmartLinkErrInfoGetResp.
                    final SmartLinkErrInfoGetResp smartLinkErrInfoGetResp = (SmartLinkErrInfoGetResp) resp;
                    Logger.info("CFG&BD", "SFAP", "getSmartLinkConfigErrorInfo done,result is " + smartLinkErrInfoGetResp.getSmartlinkErrNo());
                    MainThreadExecutor.startWorker().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            // Here the listener runs inside the worker task, unlike the other two
                            // methods, where it runs on the response thread before the task is
                            // queued.
                            if(sdkDataStreamListner!=null){
                                sdkDataStreamListner.onResponse(smartLinkErrInfoGetResp.getErrNo(), smartLinkErrInfoGetResp.getSmartlinkErrNo());
                            }
                            if (callback != null) {
                                ErrorConst error = ErrorConst.getErrorConstById(smartLinkErrInfoGetResp.getErrNo());
                                // Attaches the device-side smartlink error number to the
                                // ErrorConst mapped from errNo. The caller can then read both the
                                // request result and the smartlink failure reason from one value.
                                error.setSecondErrorId(smartLinkErrInfoGetResp.getSmartlinkErrNo());
                                callback.onResult(error);
                            } else {
                                Logger.warning("CFG&BD", "SFAP", "getSmartLinkConfigErrorInfo callback is null,so give up callback");
                            }
                        }
                    });
                }
            });
        }
    }
}

/*
 * Runs local-network device control: it owns the native module's lifecycle, logs devices in and
 * out, and sends read, write, operation, gateway and bind-info requests through LocalControlProxy.
 * A single instance keeps the created flag, which the entry points check through isModuleStarted,
 * and a serial queue used for deletion. Native create, delete, login and logout are kept off the
 * main thread: delete and connect refuse the main looper. Callers run init first; connect and
 * disconnect then lock on the device so its connected flag and native login change together.
 */
package com.galdarix.uhome.control.local.service;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.common.thread.SerialTaskQueue;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.DeviceProtocolType;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResponseCallback;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.base.file.FileUtils;
import com.galdarix.uhome.control.base.device.AbsControlDevice;
import com.galdarix.uhome.control.base.device.BindInfoCallback;
import com.galdarix.uhome.control.base.device.DeviceArgument;
import com.galdarix.uhome.control.base.device.ReadAttributeCallback;
import com.galdarix.uhome.control.base.json.req.DeviceBindInfoReq;
import com.galdarix.uhome.control.base.json.req.DeviceSetGatewayReq;
import com.galdarix.uhome.control.base.json.resp.DeviceBindInfoResp;
import com.galdarix.uhome.control.base.model.ReadResult;
import com.galdarix.uhome.control.base.service.BaseControlService;
import com.galdarix.uhome.control.base.service.UserListener;
import com.galdarix.uhome.control.local.device.LocalDevice;
import com.galdarix.uhome.control.local.json.ControlLocalProtocol;
import com.galdarix.uhome.control.local.notifier.LocalNotifier;
import com.galdarix.uhome.control.local.notifier.NotifierCenter;
import com.galdarix.uhome.trace.api.Trace;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocalControlService extends BaseControlService {
    /**
     * File name joined to the app files directory to form the local key path sent on each user
     * change.
     */
    private static String localKeyFileName = "localkey";
    private LocalControlProxy proxy = LocalControlProxy.getInstance();
    /**
     * True only after the native module was created with result 0; cleared again by deleteNative.
     */
    private AtomicBoolean created = new AtomicBoolean(false);

    private static class InstanceHolder {
        private static LocalControlService instance = new LocalControlService();
    }

    public static LocalControlService getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Listener with no overrides, added to NotifierCenter by the constructor.
     */
    LocalNotifier deviceListener;

    /**
     * Registers the local protocol and the notifier once, since this constructor runs only for the
     * single instance.
     */
    private LocalControlService() {
        deviceListener = new LocalNotifier() {
        };
        baseHelper = new SerialTaskQueue();
        
        ControlLocalProtocol.register();
        
        NotifierCenter.getInstance().addNotifier(deviceListener);
    }

    /**
     * Only pipe 2 is handled here, matching getPipe and the value LocalControlNative returns from
     * getTo.
     */
    @Override
    protected boolean isPipeEnabled(int to) {
        Logger.debug("This is LocalControlService,  is %d", to);
        return 2 == to;
    }

    /**
     * Setup runs only while context is null, and deleteNative sets it back to null; the order is
     * profile, native create, then user listener.
     */
    public void init(Context context) {
        if (null == this.context) {
            initProFile(context);
            createNative();
            registerUserListener();
        }
    }

    private void registerUserListener() {
        // On each user change the new user handle and the key path, for example
        // <filesDir>/localkey, go to the native module; nothing is sent while context is null.
        UserListener.register(new UserListener() {
            @Override
            public void onUserChanged(long userHandler) {
                if (null != context) {
                    String filesDir = FileUtils.getFilesDir(context).getPath();
                    String localKeyPath = filesDir + "/" + localKeyFileName;
                    Logger.debug("localKeyPath = " + localKeyPath);
                    proxy.updateRemoteUser(userHandler, localKeyPath);
                }
            }
        });
    }

    /**
     * Synchronized with deleteNative, so create and delete never interleave. A started module
     * returns RET_USDK_OK without a second native create, and a non-zero native result leaves
     * created false and is mapped to its ErrorConst.
     */
    private synchronized ErrorConst createNative() {
        if (isModuleStarted()) {
            Logger.debug("LocalControlService create already create");
            return ErrorConst.RET_USDK_OK;
        } else {
            Logger.debug("LocalControlService create ");
            int ret = proxy.createNative();
            Logger.debug("LocalControlService create ret %d.", ret);
            created.set(0 == ret);
            return ErrorConst.getErrorConstById(ret);
        }
    }

    /**
     * The delete runs on baseHelper, a SerialTaskQueue, so it leaves the caller's thread and
     * follows tasks queued before it; the result is then posted to the main thread, and a null
     * callback skips only that post, not the delete.
     */
    public void deleteNativeAsync(final ResultCallback callback) {
        baseHelper.enqueue(new Runnable() {
            @Override
            public void run() {
                final ErrorConst tryDelete = deleteNative();
                if (callback == null) {
                    Logger.info("localDelete callback is null,so give up this callback.");
                    return;
                }
                MainThreadExecutor.startWorker().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(tryDelete);
                    }
                });
            }
        });
    }

    /**
     * Returns RET_USDK_OK when nothing was created and refuses the main thread; otherwise deletes,
     * clears the flag and drops the context so a later init runs its setup again.
     */
    private synchronized ErrorConst deleteNative() {
        if (!isModuleStarted()) {
            Logger.debug("LocalControlService tryDelete already not create");
            return ErrorConst.RET_USDK_OK;
        } else if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("tryDelete error, this thread is UI Thread!");
            return ErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
        } else {
            Logger.debug("LocalControlService tryDelete");
            proxy.deleteNative();
            Logger.debug("LocalControlService tryDelete ret <void>.");
            created.set(false);
            context = null;
            return ErrorConst.RET_USDK_OK;
        }
    }

    public void connectDevice(final String devId, final String uplusId,
            final String ip, final int port, final int sharedPort,
            final DeviceProtocolType protocolType, final String token,
            final int mSecurityVer, final boolean needProperty,
            final ResultCallback callback) {
        // The attempt runs on the ResponseDispatcher handler and its result reaches the callback
        // through callbackWithError; if that handler ran on the main looper, tryConnectDevice2
        // would return ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD.
        com.galdarix.uhome.base.request.ResponseDispatcher.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                ErrorConst tryConnect = tryConnectDevice2(devId, uplusId, ip, port,
                        sharedPort, protocolType, token, mSecurityVer, needProperty);
                if (callback == null) {
                    Logger.info("connectDevice callback is null,so give up this callback.");
                } else {
                    callbackWithError(tryConnect, callback);
                }
            }
        });
    }

    /**
     * Checks run in order: module started, not on the main thread, device registered, not a
     * sub-device; each failure returns its own error before any native call.
     */
    protected ErrorConst tryConnectDevice2(String devId, String uplusId,
            String ip, int port, int sharedPort, DeviceProtocolType protocolType,
            String token, int mSecurityVer,
            boolean needProperty) {
        if (!isModuleStarted()) {
            return ErrorConst.ERR_MODULE_UNSTARTED;
        } else if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("tryConnectDevice error, this thread is UI Thread!");
            return ErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
        } else {
            final AbsControlDevice device = getDevice(devId);
            if (device == null) {
                Logger.error("try to connect a not find device<id=%s>!!", devId);
                return ErrorConst.ERR_USDK_DEVICE_NOT_FOUND;
            } else if (device.isSubDevice()) {
                Logger.error("try to connect a sub device<id=%s, sub=%d>!!", devId,
                        device.getDeviceInfo().getSubId());
                return ErrorConst.ERR_USDK_SUBDEVICE_DO_NOT_NEED_CONNECT;
            }
            // Locking on the device makes the connected check, the login and setting the flag one
            // step against a concurrent connect or disconnect of the same device; an already
            // connected device returns RET_USDK_OK without a second login.
            synchronized (device) {
                if (device.getConnected()) {
                    Logger.debug("try connect connected device id : %s, return ok", devId);
                    return ErrorConst.RET_USDK_OK;
                }
                device.setNeedProperty(needProperty);
                // A null token is sent to the native login as an empty string.
                if (null == token) {
                    token = "";
                }
                Logger.debug("LocalControlService tryConnectDevice(%s,%s,%s,%d,%s,%s).",
                        devId, uplusId, ip, port, protocolType, "***");
                int ret = proxy.login(devId, uplusId, ip, port, sharedPort, protocolType.name(),
                        token, mSecurityVer);
                Logger.debug(
                        "LocalControlService tryConnectDevice(%s,%s,%s,%d,%s,%s) ret %d.",
                        devId, uplusId, ip, port, protocolType, "***", ret);
                // Only the RET_USDK_OK id marks the device connected; any other code is returned
                // mapped to its ErrorConst and leaves the flag unset.
                if (ret == ErrorConst.RET_USDK_OK.getErrorId()) {
                    device.setConnected(true);
                }
                return ErrorConst.getErrorConstById(ret);
            }
        }
    }

    /**
     * Unlike connect, this checks the main thread first and the module state only inside the
     * device lock.
     */
    @Override
    protected ErrorConst doDisconnect(final String devId) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("tryDisConnectDevice error, this thread is UI Thread!");
            return ErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
        } else {
            final AbsControlDevice device = getDevice(devId);
            if (device == null) {
                Logger.error("try to disconnect a not find device<id=%s>!!", devId);
                return ErrorConst.ERR_USDK_DEVICE_NOT_FOUND;
            } else if (device.isSubDevice()) {
                Logger.error("try to disconnect a sub device<id=%s, sub=%d>!!", devId,
                        device.getDeviceInfo().getSubId());
                return ErrorConst.ERR_USDK_SUBDEVICE_DO_NOT_NEED_CONNECT;
            }

            synchronized (device) {
                if (!device.getConnected()) {
                    Logger.debug("try disconnect un connect device id : %s, return ok", devId);
                    return ErrorConst.RET_USDK_OK;
                } else if (!isModuleStarted()) {
                    device.setConnected(false);
                    return ErrorConst.RET_USDK_OK;
                }
                Logger.debug("LocalControlService tryDisConnectDevice(%s)", devId);
                int ret = proxy.logout(devId);
                Logger.debug("LocalControlService tryDisConnectDevice(%s) ret %d.",
                        devId, ret);
                // The flag is cleared only when logout returns the success id, so a failed logout
                // leaves the device marked connected.
                if (ret == ErrorConst.RET_USDK_OK.getErrorId()) {
                    device.setConnected(false);
                }
                return ErrorConst.getErrorConstById(ret);
            }

        }
    }

    /**
     * Every device registered here must be a LocalDevice; the cast throws ClassCastException
     * otherwise.
     */
    @Override
    protected AbsControlDevice createSubDevice(AbsControlDevice device, int subId) {
        return ((LocalDevice) device).createSubDevice((LocalDevice) device, subId);
    }

    @Override
    public void doReadAttribute(String devId, String key, int timeout, Trace diTrace, ArrayList<Integer> subdeviceList, ReadAttributeCallback callback) {
        // Read, write and operation requests all go through the base-class helpers with this proxy
        // as the native sender.
        readDeviceAttribute(this.proxy, devId, key, timeout, diTrace, subdeviceList, callback);
    }

    @Override
    public void doWriteAttribute(String devId, String key, String value, int timeout, Trace diTrace, ArrayList<Integer> subdeviceList, ResultCallback callback) {
        writeDeviceAttribute(this.proxy, devId, key, value, timeout, diTrace, subdeviceList, callback);
    }

    @Override
    public void doExecOperation(String devId, String opName, ArrayList<DeviceArgument> args, int timeout, Trace diTrace, ResultCallback callback) {
        execDeviceOperation(this.proxy, devId, opName, args, timeout, diTrace, callback);
    }

    public void setDeviceGateway(final String devId, final String deviceServerIp, int deviceProt,
            String gateWay, int gatewayPort, final int isSecurity, final ResultCallback callback) {
        // Errors go through callbackWithError: ERR_MODULE_UNSTARTED first, then
        // ERR_USDK_INVALID_PARAM for a null gateway or one outside 1 to 64 characters, so a
        // 65-character gateway is rejected before any request is built.
        if (!isModuleStarted()) {
            callbackWithError(ErrorConst.ERR_MODULE_UNSTARTED, callback);
        } else if (null == gateWay || gateWay.length() <= 0 || gateWay.length() > 64) {
            callbackWithError(ErrorConst.ERR_USDK_INVALID_PARAM, callback);
        } else {
            final DeviceSetGatewayReq req = new DeviceSetGatewayReq();
            // An IllegalArgumentException from the setters or the send is reported as
            // ERR_USDK_INVALID_PARAM instead of propagating.
            try {
                req.setNativeSender(this.proxy);
                req.setDevId(devId);
                req.setIp4hostaddress(deviceServerIp);
                req.setPort(deviceProt);
                req.setGateway(gateWay);
                req.setGatewayport(gatewayPort);
                req.setSecurity(isSecurity);
                com.galdarix.uhome.base.request.RequestManager.getInstance().sendRequest(req, new ResponseCallback() {
                    @Override
                    public void onResponse(BasicResp resp) {
                        // The response's error number is mapped to an ErrorConst and passed on as
                        // is, success included.
                        ErrorConst errorConst = ErrorConst.getErrorConstById(resp.getErrNo());
                        callbackWithError(errorConst, callback);
                    }
                });
            } catch (IllegalArgumentException e) {
                Logger.error("trySetDeviceGatewayAndPort error:" + e.getMessage());
                callbackWithError(ErrorConst.ERR_USDK_INVALID_PARAM, callback);
            }
        }
    }

    /**
     * Every outcome reaches the callback on the main thread as an error plus the value in
     * readResult, and a null callback is skipped each time. Checks run in order: module started,
     * non-empty ip, then a token of 1 to 32 characters, so a 33-character token gives
     * ERR_USDK_INVALID_PARAM.
     */
    @Override
    public void doControl(final String ctlId, final String ip, final int port,
            final String token, final int securityVer,
            final DeviceProtocolType devProtocolType, final BindInfoCallback callback,
            final DataStreamListener sdkDataStreamListener) {
        // One ReadResult is shared by all branches and the response callback, so error and value
        // are set before the main-thread post reads them; value stays unset unless the response is
        // OK.
        final ReadResult readResult = new ReadResult();
        if (!isModuleStarted()) {
          MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
              if (callback != null) {
                readResult.error = ErrorConst.ERR_MODULE_UNSTARTED;
                callback.onResult(readResult.error, readResult.value);
              }
            }
          });
        } else if (ip == null || ip.equals("")) {
          MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
              if (callback != null) {
                readResult.error = ErrorConst.ERR_USDK_NOT_SUPPORT;
                callback.onResult(readResult.error, readResult.value);
              }
            }
          });
        } else if (TextUtils.isEmpty(token) || token.length() > 32) {
          MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
              if (callback != null) {
                readResult.error = ErrorConst.ERR_USDK_INVALID_PARAM;
                callback.onResult(readResult.error, readResult.value);
              }
            }
          });
        } else {
          final DeviceBindInfoReq req = new DeviceBindInfoReq();
          try {
            req.setNativeSender(this.proxy);
            req.setDevId(ctlId);
            req.setIp4hostaddress(ip);
            req.setPort(port);
            req.setToken(token);
            req.setSecurity(securityVer);
            // A null protocol type is sent as DEV_PROT_EPP.
            req.setDevProtocolType(devProtocolType == null ? DeviceProtocolType.DEV_PROT_EPP.name() : devProtocolType.name());
            // The stream listener gets onRequest just before the send, and onResponse with the raw
            // error number and value before the main-thread callback is queued.
            if (sdkDataStreamListener != null) {
              sdkDataStreamListener.onRequest();
            }
            com.galdarix.uhome.base.request.RequestManager.getInstance().sendRequest(req, new ResponseCallback() {
              @Override
              public void onResponse(BasicResp resp) {
                readResult.error = ErrorConst.getErrorConstById(resp.getErrNo());
                if (readResult.error == ErrorConst.RET_USDK_OK) {
                  // Only a successful response is read as DeviceBindInfoResp for its info.
                  readResult.value = ((DeviceBindInfoResp) resp).getInfo();
                }
                if (sdkDataStreamListener != null) {
                  sdkDataStreamListener.onResponse(resp.getErrNo(), readResult.value);
                }
                MainThreadExecutor.startWorker().enqueue(new Runnable() {
                  @Override
                  public void run() {
                    if (callback != null) {
                      callback.onResult(readResult.error, readResult.value);
                    }
                  }
                });
              }
            });
          } catch (Exception e) {
            // Any exception while building or sending the request, not only
            // IllegalArgumentException, is reported as ERR_USDK_INVALID_PARAM.
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
              @Override
              public void run() {
                if (callback != null) {
                  readResult.error = ErrorConst.ERR_USDK_INVALID_PARAM;
                  callback.onResult(readResult.error, readResult.value);
                }
              }
            });
          }
        }
    }

    /**
     * Reads the flag set by createNative and cleared by deleteNative; being atomic, it shows other
     * threads the latest value.
     */
    @Override
    protected boolean isModuleStarted() {
        return created.get();
    }

    /**
     * Base-class requests are sent through the same proxy used by the methods here.
     */
    @Override
    protected com.galdarix.uhome.base.request.RequestSender getNativeSender() {
        return proxy;
    }

    @Override
    protected int getPipe() {
        return 2;
    }
}

/*
 * Manages the cloud-control connection as a singleton and controls devices through it. It runs a
 * module lifecycle (create, start, stop, delete) and connects or disconnects single devices,
 * passing each step to CloudDeviceService. Attribute reads, writes and operations go to the
 * base-class helpers, with that service as the native sender. Resource subscriptions fetch channel
 * details through a getResInfo operation, open a channel with CloudControlService2, and record its
 * handle and subscribed names in resMap. Incoming resource data is routed through that handle back
 * to the owning device, and network changes reconnect and resubscribe every recorded channel.
 */
package com.galdarix.uhome.control.cloud.service;

import android.os.Looper;
import android.util.Base64;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.AsyncTask2;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.common.thread.SerialTaskQueue;
import com.galdarix.library.common.util.ClientIdUtil;
import com.galdarix.library.common.util.NetworkListener;
import com.galdarix.library.common.util.NetworkMonitor;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.DeviceProtocolType;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.api.ResponseCallback;
import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.base.request.RequestManager;
import com.galdarix.uhome.base.request.ResponseDispatcher;
import com.galdarix.uhome.base.request.RequestSender;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.control.base.device.AbsControlDevice;
import com.galdarix.uhome.control.base.device.BindInfoCallback;
import com.galdarix.uhome.control.base.device.DeviceArgument;
import com.galdarix.uhome.control.base.device.ReadAttributeCallback;
import com.galdarix.uhome.control.base.json.OperArgs;
import com.galdarix.uhome.control.base.json.req.DeviceOperReq;
import com.galdarix.uhome.control.base.json.resp.DeviceOperResp;
import com.galdarix.uhome.control.base.model.ReadResult;
import com.galdarix.uhome.control.base.service.BaseControlService;
import com.galdarix.uhome.control.cloud.user.CloudConnectionState;
import com.galdarix.uhome.control.cloud.device.CloudDataReceiver;
import com.galdarix.uhome.control.cloud.device.CloudDevice;
import com.galdarix.uhome.control.cloud.user.CloudUserListener;
import com.galdarix.uhome.control.cloud.event.CloudCallback;
import com.galdarix.uhome.control.cloud.event.CloudEventRegistry;
import com.galdarix.uhome.control.cloud.json.ControlCloudProtocol;
import com.galdarix.uhome.control.cloud.json.notify.CloudDeviceInfo;
import com.galdarix.uhome.trace.api.DITraceNode;
import com.galdarix.uhome.trace.api.Trace;
import com.galdarix.uhome.trace.internal.TraceSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lifecycle calls go through moduleState, which each do* method checks before calling the native
 * service. Device connects are serialized per device object, and resource bookkeeping lives in the
 * shared resMap.
 */
public class CloudControlService extends BaseControlService {

    /**
     * Maps each open resource-channel handle to its connection details and subscribed names.
     * notifyResourceData reads it to route data, bindResource adds to it, resubscribeAll re-keys
     * it after reconnecting, and the unsubscribe methods remove from it.
     */
    private ConcurrentHashMap<Long, ResInfo> resMap = new ConcurrentHashMap<Long, ResInfo>();

    /**
     * The transitions in this class are: create2 sets ALREADY_CREATE, doStart moves CREATE to
     * START, doStop moves START to STOP, and doDelete moves STOP to DELETE. The start, stop and
     * delete moves happen only when the native call reports success.
     */
    enum ModuleState {
        ALREADY_CREATE,
        ALREADY_START,
        ALREADY_STOP,
        ALREADY_DELETE
    }

    /**
     * Stays null until create2 succeeds, so isModuleStarted is false and every do* state check
     * fails before the first create.
     */
    private ModuleState moduleState;

    @Override
    protected boolean isPipeEnabled(int to) {

        Logger.debug("This is CloudControlService, to is %d", to);
        return 1 == to;
    }

    /**
     * Set to UNCONNECT in the constructor and then updated only by cloudListener's
     * connection-state callback.
     */
    private CloudConnectionState state;

    private void setState(CloudConnectionState state) {
        this.state = state;
    }

    public CloudConnectionState getState() {
        return state;
    }

    private CloudUserListener userListener;

    public void setUserListener(CloudUserListener userListener) {
        this.userListener = userListener;
    }

    /**
     * Registered with CloudEventRegistry in the constructor. Each callback is forwarded to
     * userListener when one is set and dropped otherwise. onDeviceTypeNotify becomes onDeviceBind,
     * onDeviceNotify becomes onDeviceUnbind, and onTokenNotify becomes onInvalidToken.
     */
    CloudCallback cloudListener = new CloudCallback() {
        @Override
        public void onConnectionStateChanged(CloudConnectionState state) {
            // The field is stored before the listener is notified, so getState called from inside
            // the listener already returns the new state.
            setState(state);
            if (userListener != null) {
                userListener.onConnectionStateChange(CloudControlService.this.state);
            }
        }

        @Override
        public void onInfo(String info) {
            if (userListener != null) {
                userListener.onCloudInfo(info);
            }
        }

        @Override
        public void onDeviceTypeNotify(String token, String devId, String typeId) {
            if (userListener != null) {
                userListener.onDeviceBind(token, devId, typeId);
            }
        }

        @Override
        public void onDeviceNotify(String token, String devId) {
            if (userListener != null) {
                userListener.onDeviceUnbind(token, devId);
            }
        }

        @Override
        public void onTokenNotify(String token) {
            if (userListener != null) {
                userListener.onInvalidToken(token);
            }
        }

        @Override
        public void onDeviceListChanged(List<CloudDeviceInfo> devicsList) {
            if (userListener != null) {
                userListener.onDeviceListChange(devicsList);
            }
        }

        @Override
        public void notifyResourceConnectState(long handle, String transId, int status) {
            Logger.info("notifyResourceConnectState handle %d, transId %s, status %d", handle, transId, status);
        }

        @Override
        public void notifyResourceData(long handle, final String resName, String data) {
            ResInfo resInfo = resMap.get(handle);
            if (resInfo == null) {
                Logger.error("get handle<%d> from mResMap fail!!", handle);
                return;
            }
            AbsControlDevice device = getDevice(resInfo.devId);
            if (device == null) {
                Logger.error("No this device<%s>!!!", resInfo.devId);
                return;
            }
            final CloudDevice cloudDevice = (CloudDevice) device;

            byte[] bs;
            // Decoding happens on the callback thread, so a malformed Base64 payload is dropped
            // here and never queued for delivery.
            try {
                bs = Base64.decode(data, Base64.DEFAULT);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
                Logger.error("Base64 decode fail when notifyResourceData!!!");
                return;
            }

            // Delivery runs on the MainThreadExecutor worker. The receiver is looked up when the
            // task runs, not when it is queued, so it reflects whatever receiver the device holds
            // at that moment.
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    CloudDataReceiver receiver = cloudDevice.getDataReceiver();
                    if (receiver == null) {
                        Logger.error("receiver is null");
                        return;
                    }
                    receiver.onReceive(resName, bs);
                }
            });
        }

        @Override
        public void notifyResourceEvent(long handle, int event) {
            Logger.info("notifyResourceEvent handle %d, event %d", handle, event);
        }
    };

    private CloudDeviceService deviceService;
    private CloudControlService2 resourceService;

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * makes that creation happen once even under concurrent calls.
     */
    private static class InstanceHolder {
        private static CloudControlService instance = new CloudControlService();
    }

    public static CloudControlService getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Construction order: obtain both native services, set the initial state, create the serial
     * helper queue, register the protocol, then hook up cloud events and network changes. The
     * network hook reads the ServiceContext context here, so that context must be available at the
     * first getInstance call.
     */
    private CloudControlService() {
        this.deviceService = CloudDeviceService.getInstance();
        this.resourceService = CloudControlService2.getInstance();
        setState(CloudConnectionState.CLOUD_CONNECTION_STATE_UNCONNECT);
        this.baseHelper = new SerialTaskQueue();
        ControlCloudProtocol.register();
        CloudEventRegistry.getInstance().registerCallback(cloudListener);
        registerNetworkListener();
    }

    /**
     * Runs synchronously and ends by calling doStart, so it must be called off the main thread. On
     * the main thread doStart returns the main-thread error and the module is left in
     * ALREADY_CREATE.
     */
    public ErrorConst create2(String token, String domain, int port) {

        // In CREATE or START this returns OK without retrying the start. In STOP or DELETE,
        // isModuleStarted is false, so the native create runs again. That is the only way back to
        // START, because doStart accepts only ALREADY_CREATE.
        if (isModuleStarted()) {
            Logger.debug("CloudControlService create already create");

            return ErrorConst.RET_USDK_OK;
        }

        // A fresh client id is requested on every create attempt.
        String clientId = ClientIdUtil.getNewClientId(getContext());
        // the token is masked so that it does not end up in the log
        Logger.debug("CloudControlService create(%s,%s,%s,%d)", clientId, "***", domain, port);
        int ret = this.deviceService.create(clientId, token, domain, port);
        Logger.debug("CloudControlService create(%s,%s,%s,%d) ret %d.", clientId, "***", domain, port, ret);

        // A nonzero native result is mapped to an ErrorConst and returned, leaving moduleState
        // unchanged.
        if (ret != 0) {
            return ErrorConst.getErrorConstById(ret);
        }

        moduleState = ModuleState.ALREADY_CREATE;

        return doStart();
    }

    /**
     * Work and callback both run on the ResponseDispatcher handler's thread. doDelete's
     * main-thread check is therefore decided by that handler's looper.
     */
    public void delete(final ResultCallback callback) {
        ResponseDispatcher.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                ErrorConst ret = doDelete();

                if (callback == null) {
                    Logger.info("userDelete callback is null,so give up this callback.");
                    return;
                }

                callbackWithError(ret, callback);
            }
        });
    }

    private ErrorConst doDelete() {

        // Deletion is accepted only after a successful stop. In any other state it returns
        // ERR_MODULE_STOPPED.
        if (moduleState != ModuleState.ALREADY_STOP) {
            return ErrorConst.ERR_MODULE_STOPPED;
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("tryDelete error, this thread is UI Thread!");
            return ErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
        }

        Logger.debug("CloudControlService tryDelete");
        // The native delete returns nothing, so once past the checks this always reports OK and
        // moves to ALREADY_DELETE.
        this.deviceService.delete();
        Logger.debug("CloudControlService tryDelete ret <void>.");
        moduleState = ModuleState.ALREADY_DELETE;
        return ErrorConst.RET_USDK_OK;
    }

    /**
     * Same posting pattern as delete. A null callback means the result is only logged.
     */
    public void start(final ResultCallback callback) {
        ResponseDispatcher.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                ErrorConst ret = doStart();

                if (callback == null) {
                    Logger.info("userStart callback is null,so give up this callback.");
                    return;
                }

                callbackWithError(ret, callback);
            }
        });
    }

    private ErrorConst doStart() {

        // Only a freshly created module can start. A failed native start leaves ALREADY_CREATE in
        // place, so start can be called again.
        if (moduleState != ModuleState.ALREADY_CREATE) {
            return ErrorConst.ERR_MODULE_UNSTARTED;
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("tryStart error, this thread is UI Thread!");
            return ErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
        }

        Logger.debug("CloudControlService tryStart.");
        int ret = this.deviceService.start();
        Logger.debug("CloudControlService tryStart ret %d.", ret);
        ErrorConst error = ErrorConst.getErrorConstById(ret);
        if (ErrorConst.RET_USDK_OK == error) {
            moduleState = ModuleState.ALREADY_START;
        }
        return error;
    }

    public void stop(final ResultCallback callback) {
        ResponseDispatcher.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                ErrorConst ret = doStop();

                if (callback == null) {
                    Logger.info("userStop callback is null,so give up this callback.");
                    return;
                }
                callbackWithError(ret, callback);
            }
        });
    }

    private ErrorConst doStop() {

        // Only a started module can stop. A failed native stop leaves the module in ALREADY_START.
        if (moduleState != ModuleState.ALREADY_START) {
            return ErrorConst.ERR_MODULE_STOPPED;
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("tryStop error, this thread is UI Thread!");
            return ErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
        }

        Logger.debug("CloudControlService tryStop");
        int ret = this.deviceService.stop();
        Logger.debug("CloudControlService tryStop ret %d.", ret);
        ErrorConst error = ErrorConst.getErrorConstById(ret);
        if (ErrorConst.RET_USDK_OK == error) {
            moduleState = ModuleState.ALREADY_STOP;
        }
        return error;
    }

    /**
     * Posts doConnect to the ResponseDispatcher handler and reports its ErrorConst through the
     * callback.
     */
    public void connectDevice(final String devId, final String uplusId, final boolean isNeedProperty, final ResultCallback callback) {

        ResponseDispatcher.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                ErrorConst ret = doConnect(devId, uplusId, isNeedProperty);

                if (callback == null) {
                    Logger.info("connectDevice callback is null,so give up this callback.");
                    return;
                }

                callbackWithError(ret, callback);
            }
        });
    }

    /**
     * Checks run in this order: module started, not the main thread, device known, not a
     * sub-device. Only then is the device locked.
     */
    protected ErrorConst doConnect(String devId, String uplusId, boolean isNeedProperty) {

        if (moduleState != ModuleState.ALREADY_START) {
            return ErrorConst.ERR_MODULE_UNSTARTED;
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("tryConnectDevice error, this thread is UI Thread!");
            return ErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
        }

        AbsControlDevice device = getDevice(devId);
        if (device == null) {
            Logger.error("try to connect a not find device<id=%s>!!", devId);
            return ErrorConst.ERR_USDK_DEVICE_NOT_FOUND;
        }
        if (device.isSubDevice()) {
            Logger.error("try to connect a sub device<id=%s, sub=%d>!!", devId, device.getDeviceInfo().getSubId());
            return ErrorConst.ERR_USDK_SUBDEVICE_DO_NOT_NEED_CONNECT;
        }

        // Locking the device object serializes connect and disconnect for the same device. Without
        // it, two callers could both see "not connected" and both call the native connect.
        synchronized (device) {
            if (device.getConnected()) {
                Logger.debug("try connect connected device id : %s, return ok", devId);
                return ErrorConst.RET_USDK_OK;
            }
            // The property flag is set before the native connect, even when that connect then
            // fails.
            device.setNeedProperty(isNeedProperty);
            Logger.debug("CloudControlService tryConnectDevice(%s,%s).", devId, uplusId);
            int ret = this.deviceService.connectDevice(devId, uplusId);
            Logger.debug("CloudControlService tryConnectDevice(%s,%s) ret %d.", devId, uplusId, ret);

            // The connected flag changes only on a native OK, so a failed attempt can be retried
            // later.
            if (ret == ErrorConst.RET_USDK_OK.getErrorId()) {
                device.setConnected(true);
            }
            return ErrorConst.getErrorConstById(ret);
        }

    }

    @Override
    protected ErrorConst doDisconnect(String devId) {

        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("tryDisConnectDevice error, this thread is UI Thread!");
            return ErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
        }

        AbsControlDevice device = getDevice(devId);
        if (device == null) {
            Logger.error("try to disconnect a not find device<id=%s>!!", devId);
            return ErrorConst.ERR_USDK_DEVICE_NOT_FOUND;
        }
        if (device.isSubDevice()) {
            Logger.error("try to disconnect a sub device<id=%s, sub=%d!!", devId,
                    device.getDeviceInfo().getSubId());
            return ErrorConst.ERR_USDK_SUBDEVICE_DO_NOT_NEED_CONNECT;
        }

        synchronized (device) {
            // Disconnecting a device that is not connected counts as success, so repeated
            // disconnects are harmless.
            if (!device.getConnected()) {
                Logger.debug("try disconnect un connect device id : %s, return ok", devId);
                return ErrorConst.RET_USDK_OK;
            } else {
                // After delete the native service has been torn down, so the flag is cleared
                // without a native call.
                if (moduleState == ModuleState.ALREADY_DELETE) {
                    device.setConnected(false);
                    return ErrorConst.RET_USDK_OK;
                }
            }

            Logger.debug("CloudControlService tryDisConnectDevice(%s)", devId);
            int ret = this.deviceService.disconnectDevice(devId);
            Logger.debug("CloudControlService tryDisConnectDevice(%s) ret %d.", devId, ret);
            if (ret == ErrorConst.RET_USDK_OK.getErrorId()) {
                device.setConnected(false);
            }
            return ErrorConst.getErrorConstById(ret);
        }
    }

    @Override
    protected AbsControlDevice createSubDevice(AbsControlDevice device, int subNum) {
        return ((CloudDevice) device).createSubDevice(subNum);
    }

    @Override
    public void doReadAttribute(String devId, String attrId, int timeout, Trace diTrace, ArrayList<Integer> sublist, ReadAttributeCallback callback) {
        readDeviceAttribute(this.deviceService, devId, attrId, timeout, diTrace, sublist, callback);
    }

    @Override
    public void doWriteAttribute(String devId, String attrId, String attrVal, int timeout, Trace diTrace, ArrayList<Integer> sublist, ResultCallback callback) {
        writeDeviceAttribute(this.deviceService, devId, attrId, attrVal, timeout, diTrace, sublist, callback);
    }

    @Override
    public void doExecOperation(String devId, String opName, ArrayList<DeviceArgument> opArgArray, int timeout, Trace diTrace, ResultCallback callback) {
        execDeviceOperation(this.deviceService, devId, opName, opArgArray, timeout, diTrace, callback);
    }

    @Override
    public void doControl(String devId, String ip, final int port, String token, final int isSecurity, DeviceProtocolType devProtocolType, final BindInfoCallback callback, DataStreamListener dataStreamListener) {

        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                ReadResult ret = new ReadResult();

                ret.error = ErrorConst.ERR_USDK_NOT_SUPPORT;

                if (callback != null) {
                    callback.onResult(ret.error, ret.value);
                } else {
                    Logger.warning("getDeviceBindInfo callback is null,so give up callback");
                }
            }
        });
    }

    /**
     * Reports ERR_USDK_DEVICE_NOT_LOCAL on the worker rather than on the caller's thread.
     */
    public void reportNotLocal(final ResultCallback callback) {
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {

                callbackWithError(ErrorConst.ERR_USDK_DEVICE_NOT_LOCAL, callback);
            }
        });
    }

    public long getNativeHandle() {
        return this.deviceService.getNativeHandle();
    }

    @Override
    protected boolean isModuleStarted() {
        return ModuleState.ALREADY_CREATE == moduleState || ModuleState.ALREADY_START == moduleState;
    }

    @Override
    protected int getPipe() {
        return 1;
    }

    @Override
    protected RequestSender getNativeSender() {
        return deviceService;
    }

    /**
     * Holds everything needed to reopen one channel (address, port, channel id, password) so
     * resubscribeAll can rebuild it. It also holds the resource names to subscribe again on that
     * channel.
     */
    private static class ResInfo {
        private String devId;
        private String channelId;
        private String addr;
        private int port;
        private String password;
        private long handle;

        /**
         * Guarded by the ResInfo monitor. Duplicates are allowed, so subscribing the same name
         * twice records it twice.
         */
        private ArrayList<String> resNames = new ArrayList<String>();

        /**
         * Returns a copy, so callers can iterate while other threads add or remove names.
         */
        protected synchronized ArrayList<String> getResNames() {

            return new ArrayList<String>(resNames);
        }

        protected synchronized void addResName(String name) {
            resNames.add(name);
        }

        /**
         * ArrayList.remove(Object) drops only the first matching entry. A name added twice
         * survives one removal.
         */
        protected synchronized void removeResName(String name) {
            resNames.remove(name);
        }

        protected ResInfo() {
        }
    }

    /**
     * Linear scan for an existing handle on the given channel, returning null when none matches.
     * If an entry disappears during the scan (a null lookup), the search stops and returns null
     * rather than continuing.
     */
    private Long findHandleByChannel(String channel) {
        Set<Long> set = resMap.keySet();
        for (Long i : set) {
            ResInfo each = resMap.get(i);
            if (each == null) {
                return null;
            }
            if (each.channelId.equals(channel)) {
                return i;
            }
        }
        return null;
    }

    // a new network connection invalidates the resource connections, so they are rebuilt
    private void registerNetworkListener() {
        // Wi-Fi change, Ethernet connect, Wi-Fi connect and AP mode all rebuild every channel.
        // Wi-Fi disconnect does nothing, since there is no network to reconnect on.
        NetworkMonitor.getInstance().addListener(ServiceContext.getInstance().getContext(), new NetworkListener() {
            @Override
            public void onWifiChanged() {
                resubscribeAll();
            }

            @Override
            public void onEthernetConnected() {
                resubscribeAll();
            }

            @Override
            public void onWifiDisconnected() {}

            @Override
            public void onWifiConnected() {
                resubscribeAll();
            }

            @Override
            public void onApModeEnabled() {
                resubscribeAll();
            }
        });
    }

    /**
     * Runs in an AsyncTask2 background step, so the native connect and subscribe stay off the
     * caller's thread. The callback is also invoked from that background step.
     */
    private void bindResource(final String devId, final DeviceOperResp operResp, final String resName,
                              final ResultCallback callback) {
        new AsyncTask2<Void, Void, Void>(-2) {

            @Override
            protected Void doInBackground2(Void... params) {

                // A channel already open for the same channel id is reused, so several resource
                // names share one handle.
                Long handle = findHandleByChannel(operResp.getChannelId());
                // A zero handle is treated like no handle, and a new connection is opened.
                if (handle == null || handle == 0) {
                    handle = resourceService.connect2(ServiceContext.getInstance().getToken(), operResp.getAddr(),
                            operResp.getPort(), operResp.getChannelId(), operResp.getPassword());

                    // A zero or negative handle from connect2 is an error id, and
                    // getErrorConstById maps it directly to the callback's error.
                    if (handle <= 0) {
                        callbackWithError(ErrorConst.getErrorConstById(handle.intValue()), callback);
                        return null;
                    }

                    // The entry is created only if the new handle is not already present. Its
                    // devId is the first subscribing device.
                    ResInfo resInfo = resMap.get(handle);
                    if (resInfo == null) {
                        resInfo = new ResInfo();
                        resInfo.channelId = operResp.getChannelId();
                        resInfo.addr = operResp.getAddr();
                        resInfo.port = operResp.getPort();
                        resInfo.password = operResp.getPassword();
                        resInfo.handle = handle;
                        resInfo.devId = devId;
                        resMap.put(handle, resInfo);
                    }
                }
                // The name is recorded before subscribing and is kept even if the subscribe fails,
                // so resubscribeAll will try it again later.
                resMap.get(handle).addResName(resName);

                int result = resourceService.subscribeResource2(handle, resName);

                // The callback carries the subscribe result mapped through getErrorConstById.
                callbackWithError(ErrorConst.getErrorConstById(result), callback);

                return null;
            }
        }.execute();
    }

    /**
     * Skips work when there are no channels. Otherwise each channel is reopened in the background
     * with the current token.
     */
    private void resubscribeAll() {
        if (resMap == null || resMap.size() == 0) {
            return;
        }

        new AsyncTask2<Void, Void, Void>(-2) {

            @Override
            protected Void doInBackground2(Void... params) {

                // Iterates over a copy of the keys because entries are removed and re-added under
                // new handles inside the loop.
                for (Long i : new ArrayList<Long>(resMap.keySet())) {
                    ResInfo resInfo = resMap.get(i);
                    if (resInfo == null) {
                        continue;
                    }

                    // The old handle is always closed first. If the reconnect fails, the entry
                    // stays under its old key with the closed handle, and the next network event
                    // retries it.
                    resourceService.disconnect(resInfo.handle);
                    long newHandle = resourceService.connect2(ServiceContext.getInstance().getToken(), resInfo.addr,
                            resInfo.port, resInfo.channelId, resInfo.password);
                    if (newHandle <= 0) {
                        continue;
                    }
                    // After a successful reconnect the entry moves to the new key, so
                    // notifyResourceData can route data arriving on the new handle.
                    resInfo.handle = newHandle;
                    resMap.remove(i);
                    resMap.put(newHandle, resInfo);
                    // Every recorded name is subscribed again on the new handle. The results are
                    // only logged and no callback is made.
                    for (String res : resInfo.getResNames()) {
                        int ret = resourceService.subscribeResource2(resInfo.handle, res);
                        Logger.debug("reSubscribe handle:%d, res:%s, return:%d",
                                resInfo.handle, res, ret);
                    }
                }

                return null;
            }
        }.execute();
    }

    /**
     * The three checks below call the callback immediately on the caller's thread. Once they pass,
     * the result comes from the request's response path.
     */
    public void subscribeResource(final String devId, final String resName, final ResultCallback callback) {
        if (!isModuleStarted()) {
            callbackWithError(ErrorConst.ERR_MODULE_UNSTARTED, callback);
            return;
        }
        final AbsControlDevice device = getDevice(devId);
        if (device == null) {
            Logger.error("subscribeResource device not found in deviceMap ");
            callbackWithError(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND, callback);
            return;
        }
        if (resName == null) {
            Logger.error("subscribeResource resName is null ");
            callbackWithError(ErrorConst.ERR_USDK_INVALID_PARAM, callback);
            return;
        }
        // tracing is switched off for this request
        final boolean needDI = false;
        Trace diTrace = null;
        if (needDI) {
            DITraceNode diTraceNode = new DITraceNode("op", "getResInfo",
                    devId, String.valueOf(0), ServiceContext
                    .getInstance().getClientId());
            diTraceNode.add("pipe", String.valueOf(getPipe()));
            diTraceNode.add("sys",
                    TraceSystem.USDK.name());
            diTraceNode.add("prot",
                    getProtocolName(device));
            diTrace.addDITraceNode(diTraceNode);
        }
        // A getResInfo operation is sent with the resource name as both argument name and value.
        // The response supplies the channel id, address, port and password that bindResource uses.
        DeviceOperReq opreq  = createOperReq();
        opreq.setNativeSender(this.deviceService);
        opreq.setDevId(devId);
        opreq.setOp("getResInfo");
        ArrayList<OperArgs> args = new ArrayList<OperArgs>(1);
        args.add(new OperArgs(resName, resName));
        opreq.setArgs(args);
        // DEFAULT_TIMEOUT_SECONDS is also passed to sendRequest below, so the request and the
        // response wait use the same timeout.
        opreq.setTimeout(RequestManager.DEFAULT_TIMEOUT_SECONDS);
        opreq.setTraceId(needDI ? diTrace.getTraceId() : null);
        // The response is cast to DeviceOperResp. A nonzero errNo is mapped to an ErrorConst and
        // ends the flow; otherwise bindResource opens or reuses the channel.
        RequestManager.getInstance().sendRequest(opreq, RequestManager.DEFAULT_TIMEOUT_SECONDS, new ResponseCallback() {
            @Override
            public void onResponse(BasicResp resp) {
                DeviceOperResp operResp = (DeviceOperResp) resp;
                if (diTrace != null) {
                    DITraceNode diTraceNode = new DITraceNode("opack", "getResInfo",
                            devId, String.valueOf(resp.getErrNo()),
                            ServiceContext.getInstance().getClientId());
                    diTraceNode.add("sys",
                            TraceSystem.USDK.name());
                    diTraceNode.add("prot",
                            getProtocolName(device));
                    diTrace.addDITraceNode(diTraceNode);
                }
                if (operResp.getErrNo() != 0) {
                    callbackWithError(ErrorConst.getErrorConstById(operResp.getErrNo()), callback);
                    return;
                }
                bindResource(devId, operResp, resName, callback);
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread and matches devId case-insensitively. It stops at
     * the first match, so each call closes only one channel. With no match it still reports OK.
     */
    public void unsubscribeAllResource(final String devId, final ResultCallback callback) {
        Logger.debug("try to unsubscribeAllResource device<%s>", devId);

        ResInfo resInfo = null;
        for (Long i : resMap.keySet()) {
            ResInfo each = resMap.get(i);
            if (each != null && each.devId.equalsIgnoreCase(devId)) {
                resInfo = each;
                break;
            }
        }
        if (resInfo == null) {
            callbackWithError(ErrorConst.RET_USDK_OK, callback);
            return;
        }

        // Closing the channel drops every name on it at once, with no per-name unsubscribe. The
        // primitive handle is boxed to Long, which matches the map's key type, so remove finds the
        // entry.
        resourceService.disconnect(resInfo.handle);
        resMap.remove(resInfo.handle);
        Logger.debug("unsubscribeAllResource device<%s>, handle<%d> down", devId, resInfo.handle);
        callbackWithError(ErrorConst.RET_USDK_OK, callback);
    }

    /**
     * Posted to the ResponseDispatcher handler. Unlike unsubscribeAllResource, this matches devId
     * exactly and also requires the name. With several matches, the last one scanned is used.
     */
    public void unsubscribeResource(final String devId, final String resName, final ResultCallback callback) {

        ResponseDispatcher.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                ResInfo resInfo = null;
                for (Long i : resMap.keySet()) {
                    ResInfo temp = resMap.get(i);
                    if (temp != null && temp.devId.equals(devId) && temp.getResNames().contains(resName)) {
                        resInfo = temp;
                    }
                }
                // A name that is not recorded for this device is reported as ERR_INTERNAL.
                if (resInfo == null) {
                    callbackWithError(ErrorConst.ERR_INTERNAL, callback);

                    return;
                }

                // The native unsubscribe result is ignored, and the name is removed from
                // bookkeeping either way.
                resourceService.unsubscribeResource2(resInfo.handle, resName);

                resInfo.removeResName(resName);

                // The channel closes only when its last name goes. For example, with names [a, b],
                // removing a leaves [b] and the channel stays open; removing b then empties the
                // list, so the handle is disconnected and dropped from resMap.
                if (resInfo.getResNames().isEmpty()) {
                    resourceService.disconnect(resInfo.handle);
                    resMap.remove(resInfo.handle);
                }
                callbackWithError(ErrorConst.RET_USDK_OK, callback);
            }
        });
    }
}

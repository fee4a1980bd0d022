/*
 * Keeps one process-wide registry of uSDKDevice objects, keyed by device id, and fills it from
 * three sources: the local search service, the smart-device manager and the events of the cloud
 * user. It also opens and closes the cloud gateway session. The session state moves from STATE_NO
 * to STATE_USER when the app connects with its own token, or to STATE_SDK when an auth-token event
 * connects it. It runs the Wi-Fi provisioning flows (soft AP in two variants, smart link,
 * no-password) and cloud bind and unbind. Public calls start an AsyncTask2 whose background part
 * blocks on LinearActuator waits, each with a fallback value and a timeout, and hands its result
 * to onPostExecute or to tasks queued with MainThreadExecutor. Bind and unbind results also depend
 * on the cloud listener filling boundDeviceIds and unboundDeviceIds while a request waits, and a
 * soft AP v2 run is finished by the search listener or by a deadline timer through
 * SoftApCallbackActuator.
 */
package com.galdarix.uhome.usdk.api;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.AsyncTask2;
import com.galdarix.library.common.thread.LinearActuator;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.common.util.CollectionUtil;
import com.galdarix.library.common.util.Converter;
import com.galdarix.library.common.util.NetworkUtil;
import com.galdarix.library.json.JsonParser;
import com.galdarix.uhome.account.api.CustomReqInfo;
import com.galdarix.uhome.account.api.HttpRequestType;
import com.galdarix.uhome.account.api.interfaces.IAccountListener;
import com.galdarix.uhome.account.api.uAccount;
import com.galdarix.uhome.account.model.RespCommonModel;
import com.galdarix.uhome.account.model.RespModel;
import com.galdarix.uhome.account.model.uacmodel.UacDevice;
import com.galdarix.uhome.account.model.uacmodel.UacDeviceModulesInfo;
import com.galdarix.uhome.account.model.uacmodel.UacModulesInfoItem;
import com.galdarix.uhome.base.annotation.OpenApi;
import com.galdarix.uhome.base.annotation.PublicApi;
import com.galdarix.uhome.base.api.DeviceInfo;
import com.galdarix.uhome.base.api.DeviceType;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.FeatureConfig;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.parser.DeviceTypeParser;
import com.galdarix.uhome.base.api.SDKRuntime;
import com.galdarix.uhome.config.manager.ConfigManager;
import com.galdarix.uhome.config.entity.DeviceConfigInfo;
import com.galdarix.uhome.config.entity.DeviceConfigInfoCallback;
import com.galdarix.uhome.control.base.device.GatewayConnectCallback;
import com.galdarix.uhome.control.base.json.DeviceTokenInfo;
import com.galdarix.uhome.control.base.service.GatewayAuthManager;
import com.galdarix.uhome.control.cloud.json.notify.CloudDeviceInfo;
import com.galdarix.uhome.control.cloud.user.CloudConnectionState;
import com.galdarix.uhome.control.cloud.user.CloudUser;
import com.galdarix.uhome.control.cloud.user.CloudUserListener;
import com.galdarix.uhome.control.local.device.LocalDeviceManager;
import com.galdarix.uhome.search.device.DeviceListener;
import com.galdarix.uhome.search.listener.SearchListener;
import com.galdarix.uhome.search.service.HiWifiScanner;
import com.galdarix.uhome.search.service.SearchService2;
import com.galdarix.uhome.smart.device.SmartDevice;
import com.galdarix.uhome.smart.device.SmartDeviceManager;
import com.galdarix.uhome.smart.device.listener.DeviceManagerListener;
import com.galdarix.uhome.trace.api.TraceNode;
import com.galdarix.uhome.usdk.api.interfaces.IDeviceDelListener;
import com.galdarix.uhome.usdk.api.interfaces.IDeviceScanListener;
import com.galdarix.uhome.usdk.api.interfaces.ILocalManager;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKCallback;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKConfigCallback;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKDeviceManagerListener;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKResultCallback;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKSmartLinkCallback;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKSoftApCallback;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKSoftApDeviceConfigInfoCallback;
import com.galdarix.uhome.usdk.bind.CloudBindClient;
import com.galdarix.uhome.usdk.ble.ConfigCallback;
import com.galdarix.uhome.usdk.ble.ConfigProgress;
import com.galdarix.uhome.usdk.support.DeadlineTimer;
import com.galdarix.uhome.usdk.diagnosis.ConfigTraceBuilder;
import com.galdarix.uhome.usdk.diagnosis.DnsTracer;
import com.galdarix.uhome.usdk.diagnosis.NetworkTracer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Only one instance exists, built lazily by SingletonHolder. Its constructor picks the local
 * manager, subscribes to search events and then installs a SoftApCallbackActuator without callback
 * as the initial soft AP run.
 */
public class uSDKDeviceManager {

    /**
     * Bridges SmartDeviceManager events into deviceMap and into the gateway session. It only
     * receives events after registerSmartListener has added it, and destroy removes it again when
     * the smart-device feature is on.
     */
    DeviceManagerListener fSmartDeviceListener  = new DeviceManagerListener() {
        // State changes of the smart-device manager are ignored here.
        @Override
        public void onStateChange(int i) {
        }

        // Looks the new device up in SmartDeviceManager and registers or updates it in deviceMap
        // with a NET_NOUMENON channel.
        @Override
        public void onDeviceAdd(String devId) {
            Logger.debug( "USmartDeviceManager : onDeviceAdd " + devId);
            onSmartDeviceAdded(devId);
        }

        @Override
        public void onDeviceRemove(String devId) {
            // Removal looks the device up under the long id it was added with and clears only its
            // NET_NOUMENON channel; the device leaves deviceMap only if that was its last channel
            // and the app doesn't connect it.
            uSDKDevice device = deviceMap.get(devId);
            if (device == null) {
                Logger.error("device map have no this device" + devId);
                return;
            }
            device.updateControlDevice(null, uSDKDeviceNetTypeConst.NET_NOUMENON);
        }

        // The reaction depends on the gateway state and on operateType. In STATE_NO a value of 0
        // only logs and any other value connects with the token. In STATE_SDK the value 1
        // reconnects, 0 disconnects and other values do nothing. STATE_USER ignores the event, so
        // an app session is never replaced from here.
        @Override
        public void onAuthToken(int operateType, String token) {
            Logger.debug( "onAuthToken connectToGateway");
            //当前主体绑定的CAS的连接状态
            if (state == State.STATE_NO) {
                //主体没连nag
                if(operateType == 0)
                {
                    Logger.warning("invoke direct auth before authed");
                }
                else{
                    // connectWithToken reads gatewayDomain and gatewayPort, which
                    // initUserGateWayDomain sets; its onPostExecute moves state to STATE_SDK on
                    // success, and the result here is only logged.
                    connectWithToken(token, new IuSDKCallback() {
                        @Override
                        public void onCallback(uSDKErrorConst errorConst) {
                            Logger.debug("onAuthToken connectToGateway result <%s>", errorConst.getValue());
                        }
                    });
                }
            }else if(state == State.STATE_USER){
                //主体连上nag,啥都不干
            }else if(state == State.STATE_SDK ){
                if(operateType == 1)
                {
                    // A token equal to the stored SDKRuntime token, ignoring case, keeps the
                    // existing connection and nothing is sent.
                    if(token != null && token.equalsIgnoreCase(SDKRuntime.getInstance().getToken()))
                    {
                        Logger.debug( "onAuthToken REVOKE_AUTH_LOGOUT_LOGIN but token unchanged so return direct");
                    }
                    else {
                        // Disconnect and reconnect are chained: the new token is used only after
                        // the disconnect has reported RET_USDK_OK. On any other result the
                        // reconnect is skipped, nothing is logged, and state stays as it was
                        // because disconnectToGateway changes it only on success.
                        disconnectToGateway(new IuSDKCallback() {
                            @Override
                            public void onCallback(uSDKErrorConst errorConst) {
                                if (uSDKErrorConst.RET_USDK_OK == errorConst) {
                                    connectWithToken(token, new IuSDKCallback() {
                                        @Override
                                        public void onCallback(uSDKErrorConst errorConst) {
                                            Logger.debug("onAuthToken connectToGateway result <%s>", errorConst.getValue());
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
                else if(operateType == 0)
                {
                    // With no callback the outcome is visible only in state, which
                    // disconnectToGateway sets to STATE_NO on success.
                    disconnectToGateway(null);
                }
            }
        }
    };

    /**
     * All known devices, keyed by the id each uSDKDevice reports. Entries are added only by
     * registerDevice and removed by a device's delete listener or by clearDevices. getDevice and
     * the search handlers read it.
     */
    private ConcurrentHashMap<String, uSDKDevice> deviceMap = new ConcurrentHashMap<>();
    private IuSDKDeviceManagerListener deviceManagerListener;
    /**
     * Cloud-bound devices of the current gateway session by device id, or null while there is no
     * list-based session. toBaseInfo hands the session token only to devices found here, and
     * setRemoteDevices replaces the whole map.
     */
    private ConcurrentHashMap<String, uSDKDeviceInfo> remoteDeviceMap;
    private ILocalManager localManager;
    /**
     * Non-null while a gateway session object exists. createCloudUser builds it once, and only the
     * delete callback inside tryDisconnectFromGateway sets it back to null.
     */
    private CloudUser cloudUser;

    /**
     * Address and port for sessions opened from onAuthToken. They stay empty and 0 until
     * initUserGateWayDomain is called, and tryConnectToGateway then refuses the connect with
     * ERR_USDK_INVALID_PARAM because the domain is empty and the port is below 1.
     */
    private String gatewayDomain;
    private int gatewayPort;

    private int retryCount = 0;

    /**
     * Raised by the stop calls and polled by waitForConfigDevice. The config result callbacks
     * clear it again unless they report ERR_USDK_DEVICE_CONFIG_IN_PROGRESS.
     */
    private AtomicBoolean configCanceled = new AtomicBoolean(false);
    /**
     * Mirrors the last value given to setKeepLocalOnline, for isKeepLocalOnline.
     */
    private AtomicBoolean keepLocalOnline = new AtomicBoolean(false);

    /**
     * Type filter applied by getDeviceList and so by every loop over that list. The setter stores
     * the caller's list object itself, so later changes made by the caller to that list show
     * through here.
     */
    private ArrayList<uSDKDeviceTypeConst> interestedDeviceTypes = new ArrayList<>();

    /**
     * Ids whose bind notification has come from the cloud. retryBindDevice removes an id here and
     * takes that as a successful bind; tryBindDevice clears the id before a new bind starts.
     */
    private List<String> boundDeviceIds = Collections.synchronizedList(new LinkedList<String>());
    /**
     * Ids whose unbind notification has come from the cloud. The unbind callback in
     * tryUnbindDevice removes an id here and then reports success whatever the cloud answered.
     */
    private List<String> unboundDeviceIds = Collections.synchronizedList(new LinkedList<String>());

    /**
     * STATE_NO means no session. STATE_USER means a session opened by connectToGateway with the
     * app's token. STATE_SDK means a session opened by connectWithToken from onAuthToken. The
     * value changes only in onPostExecute steps and in destroy.
     */
    private enum State {
        STATE_NO, STATE_USER, STATE_SDK
    }

    /**
     * Written from onPostExecute steps and from destroy, and read by onAuthToken and
     * tryConnectWithDevices to choose between keeping, replacing or refusing a session.
     */
    private State state = State.STATE_NO;
    /**
     * Tracks the newest soft AP v2 run. The instance built by the constructor has no callback, so
     * it reports nothing and hasCallback makes it count as finished.
     */
    private SoftApCallbackActuator softApActuator;

    private void setConfigCanceled(boolean isCancel) {
        configCanceled.set(isCancel);
    }


    /**
     * Holder-class idiom: the instance is built on the first call, and class initialization by the
     * JVM makes that creation happen once even with concurrent callers.
     */
    public static uSDKDeviceManager getSingleInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static uSDKDeviceManager instance = new uSDKDeviceManager();
    }

    /**
     * Runs during SingletonHolder initialization, so the search listener is registered before any
     * caller can obtain the instance.
     */
    private uSDKDeviceManager() {
        initLocalManager();
        registerSearchListener();
        softApActuator = new SoftApCallbackActuator(null, null, null);
    }

    /**
     * The feature flag is read once here. Changing it later does not switch the local manager,
     * while destroy reads the flag again to decide on removing the smart-device listener.
     */
    private void initLocalManager() {
        if (FeatureConfig.getInstance().isSmartDeviceEnabled()) {
            localManager = new SmartLocalManager();
        } else {
            localManager = new DefaultLocalManager();
        }
    }

    /**
     * Copies the connection fields of a search result into DeviceParams. A null input gives null,
     * which enhanceDevice treats as no update. Only devices listed in remoteDeviceMap get the
     * session token, so a purely local device carries none.
     */
    private com.galdarix.uhome.usdk.api.uSDKDevice.DeviceParams toBaseInfo(DeviceInfo deviceInfo) {
        com.galdarix.uhome.usdk.api.uSDKDevice.DeviceParams baseInfo;
        if (deviceInfo == null) {
            Logger.error("parse a NULL DeviceInfo 2 uSDKDeviceBaseInfo!!");
            baseInfo = null;
        } else {
            baseInfo = new com.galdarix.uhome.usdk.api.uSDKDevice.DeviceParams();
            baseInfo.uplusId = deviceInfo.getUplusId();
            baseInfo.ip = deviceInfo.getIp();
            baseInfo.port = deviceInfo.getPort();
            baseInfo.sessionId = deviceInfo.getSessionId();
            if (remoteDeviceMap != null && remoteDeviceMap.get(deviceInfo.getDeviceId()) != null) {
                baseInfo.token = SDKRuntime.getInstance().getToken();
            }
            baseInfo.protocolType = deviceInfo.getProtocolType();
            baseInfo.securityVersion = deviceInfo.getSecurityVersion();
            baseInfo.busy = deviceInfo.isBusy();
        }
        return baseInfo;
    }

    /**
     * 获取设备类型过滤数组
     *
     * @return 设备类型过滤数组
     */
    public ArrayList<uSDKDeviceTypeConst> getInterestedDeviceTypes() {
        return interestedDeviceTypes;
    }

    /**
     * 设置设备类型过滤数组
     *
     * @param interestedDeviceTypes 设备类型过滤数组
     */
    public void setInterestedDeviceTypes(ArrayList<uSDKDeviceTypeConst> interestedDeviceTypes) {
        this.interestedDeviceTypes = interestedDeviceTypes;
    }

    /**
     * Runs on the background thread started by connectToGateway and holds the manager lock, so it
     * never overlaps tryConnectToGateway, tryDisconnectFromGateway or tryStopBind. Checks go from
     * cheap to costly: parameters, device list format, SDK started, not on the main thread. The
     * session is only touched after all of them pass.
     */
    private synchronized uSDKErrorConst tryConnectWithDevices(final String token,
                                                              final String domain,
                                                              final int port,
                                                              final List<uSDKDeviceInfo> remoteDevices) {
        // The port must be at least 1. An empty device list passes every check below and leads to
        // a session with an empty remoteDeviceMap.
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(token) || remoteDevices == null || port < 1) {
            Logger.error("token, domain, port or remoteDevices is null or empty");
            return uSDKErrorConst.ERR_USDK_INVALID_PARAM;
        }
        uSDKErrorConst error;
        Logger.debug("device is %d:<%s>", remoteDevices.size(), remoteDevices);
        error = checkRemoteDevices(remoteDevices);
        if (error != uSDKErrorConst.RET_USDK_OK) {
            return error;
        }
        if (!uSDKManager.getSingleInstance().isStarted()) {
            Logger.error("sdk is not start,please start first!");
            return uSDKErrorConst.ERR_USDK_UNSTARTED;
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("checkConditions error, this thread is UI Thread!");
            error = uSDKErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
            return error;
        }
        // Tracing learns of the login before the remaining checks, so a later duplicate or token
        // error still leaves that trace entry.
        NetworkTracer.getInstance().onUserLogin(domain, token);
        // A connection opened through onAuthToken (STATE_SDK) is dropped before the app token
        // takes over, on this thread, which already holds the lock that the disconnect takes.
        // Anything but success ends the connect with ERR_INTERNAL.
        if (state == State.STATE_SDK) {
            Logger.info("user token cover the auth token");
            uSDKErrorConst errorConst = tryDisconnectFromGateway();
            if (uSDKErrorConst.RET_USDK_OK != errorConst) {
                Logger.error("user token cover the auth token fail!! error code : " + errorConst);
                error = uSDKErrorConst.ERR_INTERNAL;
                return error;
            }
        }
        // Duplicate ids are found by collapsing the list into a map: for the ids A, B, A the map
        // holds 2 entries against 3 list items, and the call fails with
        // ERR_USDK_REMOTE_DEVICE_DUPLICATE. This runs after any STATE_SDK disconnect above, so on
        // this error that disconnect is not undone.
        HashMap<String, uSDKDeviceInfo> tempDeviceMap = new HashMap<String, uSDKDeviceInfo>();
        for (uSDKDeviceInfo deviceInfo :
                remoteDevices) {
            if (deviceInfo != null) {
                tempDeviceMap.put(deviceInfo.getDeviceId(), deviceInfo);
            }
        }
        if (tempDeviceMap.size() != remoteDevices.size()) {
            return uSDKErrorConst.ERR_USDK_REMOTE_DEVICE_DUPLICATE;
        }
        // In STATE_USER a different non-null token is refused. The same token passes and reuses
        // the existing CloudUser, because createCloudUser builds one only when none exists.
        String oldToken = SDKRuntime.getInstance().getToken();
        if (state == State.STATE_USER
                && oldToken != null
                && !oldToken.equals(token)) {
            Logger.error("tryConnectToGateway error, gateway is connected with another token");
            error = uSDKErrorConst.ERR_USDK_GATEWAY_IS_CONNECTED;
            return error;
        }
        try {
            // Each remote device gets a NET_REMOTE channel that carries only its uplusId and
            // softwareType, plus the session token. Devices already known keep their object and
            // gain the channel, and new ones are announced by enhanceDevice.
            createCloudUser(token, domain, port);
            for (uSDKDeviceInfo devInfo :
                    remoteDevices) {
                com.galdarix.uhome.usdk.api.uSDKDevice.DeviceParams baseInfo = createBaseInfo(devInfo.getUplusId());
                baseInfo.softwareType = devInfo.getSoftwareType();
                uSDKDevice device = enhanceDevice(devInfo.getDeviceId(), devInfo.getUplusId(), baseInfo, uSDKDeviceNetTypeConst.NET_REMOTE);
                device.setToken(token);
            }
            DnsTracer.getInstance().traceDns();
            // remoteDeviceMap is replaced only after every device was enhanced. Any exception
            // clears it to null and reports ERR_USDK_INVALID_PARAM, while a CloudUser already
            // created above stays in place.
            setRemoteDevices(remoteDevices);
            error = uSDKErrorConst.RET_USDK_OK;
        } catch (Exception e) {
            Logger.error("tryConnectGateway exception <%s>", e.toString());
            setRemoteDevices(null);
            error = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
            return error;
        }
        return error;
    }

    /**
     * Auth-token variant used by connectWithToken. It has the same guards as tryConnectWithDevices
     * minus the device list and creates only the CloudUser; remote devices arrive later through
     * onDeviceListChange.
     */
    private synchronized uSDKErrorConst tryConnectToGateway(final String token,
                                                            final String domain,
                                                            final int port) {
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(token) || port < 1) {
            Logger.error("token, domain, port or remoteDevices is null or empty");
            return uSDKErrorConst.ERR_USDK_INVALID_PARAM;
        }
        uSDKErrorConst usdkec;
        if (!uSDKManager.getSingleInstance().isStarted()) {
            Logger.error("sdk is not start,please start first!");
            usdkec = uSDKErrorConst.ERR_USDK_UNSTARTED;
            return usdkec;
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("checkConditions error, this thread is UI Thread!");
            usdkec = uSDKErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
            return usdkec;
        }
        try {
            createCloudUser(token, domain, port);
        } catch (Exception e) {
            Logger.error("tryConnectGateway exception <%s>", e.toString());
            return uSDKErrorConst.ERR_USDK_INVALID_PARAM;
        }
        DnsTracer.getInstance().traceDns();
        usdkec = uSDKErrorConst.RET_USDK_OK;
        return usdkec;
    }

    /**
     * Collects every problem into one log line instead of stopping at the first one, but a null
     * entry ends the scan. Any collected text means ERR_USDK_INVALID_PARAM.
     */
    private uSDKErrorConst checkRemoteDevices(final java.util.List<uSDKDeviceInfo> remoteDevices) {
        StringBuilder param = new StringBuilder();
        for (uSDKDeviceInfo info :
                remoteDevices) {
            if (info == null) {
                param.append(" uSDKDeviceInfo is null");
                break;
            }
            // A deviceId must be 1 to 32 characters long.
            if (TextUtils.isEmpty(info.getDeviceId()) || info.getDeviceId().length() > 32) {
                param.append(" deviceId error:").append(info.getDeviceId());
            }
            // String.matches needs the whole value to match, so the anchors, which bind to one
            // alternative each, do not change the result: valid ids are 32 non-whitespace
            // characters starting with 0, or 64 starting with 1 or 2. A 32-character id starting
            // with 1 fails.
            if (TextUtils.isEmpty(info.getUplusId())
                    || !info.getUplusId().matches("^([0]\\S{31})|([1-2]\\S{63})$")) {
                param.append(" uplusId error:").append(" deviceId =").append(info.getDeviceId()).append("; uplusId =").append(info.getUplusId());
            }
        }
        uSDKErrorConst usdkec;
        if (TextUtils.isEmpty(param.toString())) {
            usdkec = uSDKErrorConst.RET_USDK_OK;
        } else {
            Logger.error("ConnectGateway error:<%s>", param.toString());
            usdkec = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
        }
        return usdkec;
    }

    /**
     * 设置远程设备列表
     *
     * @param remoteDevices remoteDevices
     */
    private void setRemoteDevices(final java.util.List<uSDKDeviceInfo> remoteDevices) {
        // Null means no session. A list rebuilds the map from scratch; for equal ids the later
        // entry wins.
        if (remoteDevices == null) {
            remoteDeviceMap = null;
        } else {
            remoteDeviceMap = new ConcurrentHashMap<>();
            for (uSDKDeviceInfo info :
                    remoteDevices) {
                remoteDeviceMap.put(info.getDeviceId(), info);
                Logger.debug("add <%s> to RemoteDeviceMap", info);
            }
        }
    }

    /**
     * 从远程设备列表中移除设备
     *
     * @param remoteDevIds remoteDevices
     */
    private void removeRemoteDevices(final java.util.List<String> remoteDevIds) {
        // Does nothing while there is no session map. An unknown id removes nothing and logs null.
        if (remoteDevIds == null || remoteDeviceMap == null) {
            return;
        }
        uSDKDeviceInfo deviceInfo;
        for (String id :
                remoteDevIds) {
            deviceInfo = remoteDeviceMap.remove(id);
            Logger.debug("remove <%s> form RemoteDeviceMap with %s", deviceInfo, id);
        }

    }

    /**
     * 向远程设备列表中添加设备
     *
     * @param remoteDevs remoteDevices
     */
    private void addRemoteDevices(final java.util.List<uSDKDeviceInfo> remoteDevs) {
        // While remoteDeviceMap is null, for example in a session from tryConnectToGateway before
        // any device list arrived, the added devices are not recorded here and reach only
        // deviceMap through the caller.
        if (remoteDevs == null || remoteDeviceMap == null) {
            return;
        }
        for (uSDKDeviceInfo deviceInfo :
                remoteDevs) {
            remoteDeviceMap.put(deviceInfo.getDeviceId(), deviceInfo);
            Logger.debug("add <%s> to RemoteDeviceMap with %s", deviceInfo, deviceInfo.getDeviceId());
        }

    }

    /**
     * 连接网关
     *
     * @param token         token
     * @param domain        网关地址
     * @param port          网关端口
     * @param remoteDevices 已由应用绑定好的设备列表，可能为空
     * @param callback      连接网关回调
     */
    public void connectToGateway(final String token,
                                 final String domain,
                                 final int port,
                                 final List<uSDKDeviceInfo> remoteDevices,
                                 final IuSDKCallback callback) {
        // The connect runs in the background task. state flips to STATE_USER only in onPostExecute
        // after success, and the callback then receives the same error code.
        Logger.debug("start connectToGateway. domain is " + domain + ",  port is " + port);
        new AsyncTask2<Void, Void, uSDKErrorConst>() {
            @Override
            protected uSDKErrorConst doInBackground2(Void... params) {
                return tryConnectWithDevices(token, domain, port, remoteDevices);
            }

            @Override
            protected void onPostExecute(uSDKErrorConst result) {
                if (uSDKErrorConst.RET_USDK_OK == result) {
                    state = State.STATE_USER;
                }
                if (callback != null) {
                    callback.onCallback(result);
                } else {
                    Logger.warning("connectToGateway callback is null,so give up this callback.");
                }
            }
        }.execute();
    }

    /**
     * 断开网关
     *
     * @param callback 连接网关回调
     */
    public void disconnectToGateway(final IuSDKCallback callback) {
        // state returns to STATE_NO only on RET_USDK_OK; a failed disconnect keeps the previous
        // state.
        Logger.debug("start disconnectToGateway.");
        new AsyncTask2<Void, Void, uSDKErrorConst>() {
            @Override
            protected uSDKErrorConst doInBackground2(Void... params) {
                return tryDisconnectFromGateway();
            }

            @Override
            protected void onPostExecute(uSDKErrorConst result) {
                if (uSDKErrorConst.RET_USDK_OK == result) {
                    state = State.STATE_NO;
                }
                if (callback != null) {
                    callback.onCallback(result);
                } else {
                    Logger.warning("disconnectToGateway is null,so give up this callback.");
                }
            }
        }.execute();
    }

    /**
     * Synchronized with the connect paths. With no CloudUser it reports success at once without
     * touching any device. Otherwise it unsubscribes the filtered devices, stops the CloudUser and
     * then deletes it, each step waiting on this thread up to 5200 ms for its callback, with
     * ERR_USDK_TIMEOUT as the fallback.
     */
    private synchronized uSDKErrorConst tryDisconnectFromGateway() {
        uSDKErrorConst usdkec;
        if (!uSDKManager.getSingleInstance().isStarted()) {
            Logger.error("sdk is not start,please start first!");
            usdkec = uSDKErrorConst.ERR_USDK_UNSTARTED;
            return usdkec;
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("tryDisconnectToGateway error, this thread is UI Thread!");
            usdkec = uSDKErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
            return usdkec;
        }
        if (cloudUser == null) {
            Logger.info("try stop user but CloudUser is null so return");
            usdkec = uSDKErrorConst.RET_USDK_OK;
            return usdkec;
        }
        NetworkTracer.getInstance().onUserLogout();
        ArrayList<uSDKDevice> list = getDeviceList();
        for (uSDKDevice device : list) {
            device.unsubscribeAllResource(null);
        }
        // One LinearActuator serves both steps. The result of the stop step is only logged, and
        // the returned code comes from the delete step below.
        final LinearActuator<uSDKErrorConst> linearActuator = new LinearActuator<>();
        linearActuator.execute(new Runnable() {
            @Override
            public void run() {
                cloudUser.stop(new ResultCallback() {
                    @Override
                    public void onResult(ErrorConst errorConst) {
                        if (errorConst != ErrorConst.RET_USDK_OK || cloudUser == null) {
                            Logger.error("cloudUser stop fail!! error = " + errorConst);
                        }
                        linearActuator.setResult(uSDKErrorConst.getErrorConst(errorConst));
                    }
                });
            }
        }, uSDKErrorConst.ERR_USDK_TIMEOUT, 5200L);
        // If cloudUser was cleared while the stop ran, the delete step is skipped and the same
        // device cleanup as in the delete callback runs here, with cloudUser already null.
        if (cloudUser == null) {
            Logger.info("try delete user but CloudUser is null so return");
            final ArrayList<uSDKDevice> sdkDevices = getDeviceList();
            for (uSDKDevice device : sdkDevices) {
                device.updateControlDevice(null, uSDKDeviceNetTypeConst.NET_REMOTE);
                device.lostUser();
            }
            SDKRuntime.getInstance().setToken(null);
            setRemoteDevices(null);
            usdkec = uSDKErrorConst.RET_USDK_OK;
            return usdkec;
        }
        // The delete callback drops the NET_REMOTE channel of every filtered device, clears the
        // token, cloudUser and remoteDeviceMap, and then releases the wait with the delete result.
        // If the wait ends with ERR_USDK_TIMEOUT first, this method returns before that cleanup
        // has run.
        usdkec = linearActuator.execute(new Runnable() {
            @Override
            public void run() {
                cloudUser.delete(new ResultCallback() {
                    @Override
                    public void onResult(ErrorConst errorConst) {
                        final ArrayList<uSDKDevice> sdkDevices = getDeviceList();
                        for (uSDKDevice device : sdkDevices) {
                            device.updateControlDevice(null, uSDKDeviceNetTypeConst.NET_REMOTE);
                            device.lostUser();
                        }
                        SDKRuntime.getInstance().setToken(null);
                        cloudUser = null;
                        setRemoteDevices(null);
                        linearActuator.setResult(uSDKErrorConst.getErrorConst(errorConst));
                    }
                });
            }
        }, uSDKErrorConst.ERR_USDK_TIMEOUT, 5200L);
        return usdkec;
    }

    /**
     * 设置统一的用户回调
     *
     * @param deviceManagerListener 设备状态变化监听。
     */
    public void setDeviceManagerListener(IuSDKDeviceManagerListener deviceManagerListener) {
        Logger.debug("setDeviceManagerListener <%s>", deviceManagerListener);
        this.deviceManagerListener = deviceManagerListener;
    }

    /**
     * 完善设备信息，若设备不存在则新建该设备
     *
     * @param deviceId   设备 id
     * @param uplusId    设备的类型
     * @param info       设备的连接信息
     * @param deviceType 设备的连接状态
     * @return Device 封装后的设备
     */
    public uSDKDevice enhanceDevice(
            @NonNull final String deviceId,
            final String uplusId,
            com.galdarix.uhome.usdk.api.uSDKDevice.DeviceParams info,
            uSDKDeviceNetTypeConst deviceType) {
        // An empty id gives null and creates nothing.
        if (TextUtils.isEmpty(deviceId)) {
            Logger.warning("enhanceDevice fail deviceId = %s, uplusId = %s", deviceId, uplusId);
            return null;
        }
        boolean isNewDevice = false;
        // Double-checked creation: the unlocked lookup keeps the common path free of locking, and
        // the second lookup under the deviceMap monitor lets only one of two threads racing on a
        // new id create and register a uSDKDevice. Because getDevice also matches by suffix, an id
        // that ends an existing key updates that device instead of creating one.
        uSDKDevice device = getDevice(deviceId);
        if (device == null) {
            synchronized (deviceMap) {
                device = getDevice(deviceId);
                if (device == null) {
                    device = new uSDKDevice(deviceId, uplusId, false);
                    registerDevice(device);
                    isNewDevice = true;
                }
            }
        }

        // A null info or type creates or finds the device without changing its channels.
        if (info != null && deviceType != null) {
            device.updateControlDevice(info, deviceType);
        } else {
            Logger.info("try enhanceDevice<%s> but no update", deviceId);
        }

        // Listeners hear of a new device only after its first channel update, so they see it with
        // connection data, and only the thread that created it sends the notice.
        if (isNewDevice) {
            Logger.debug("create new device<%s>", deviceId);
            notifyDevicesAdded(device);
        }
        return device;
    }

    /**
     * Search events carry the full id. Add and update go through toBaseInfo with NET_LOCAL, while
     * remove records the offline reason and clears only the NET_LOCAL channel.
     */
    private void registerSearchListener() {
        SearchService2.getInstance().addListener(new SearchListener() {
            @Override
            public void onDeviceAdded(final DeviceInfo deviceInfo) {
                uSDKDevice device = enhanceDevice(
                        deviceInfo.getDeviceId(), deviceInfo.getUplusId(), toBaseInfo(deviceInfo), uSDKDeviceNetTypeConst.NET_LOCAL);
                // Every device found or found again on the LAN is offered to the current soft AP
                // run, which finishes once the device id ends with the MAC that run expects.
                notifySoftApDevice(device);
                device.setProtocolType(deviceInfo.getProtocolType());
            }

            @Override
            public void onDeviceRemoved(final DeviceInfo deviceInfo, int offlineReason) {
                // Removal and update use the exact map key, not the case-folding suffix match of
                // getDevice, so the id from the search must equal the stored id.
                uSDKDevice device = deviceMap.get(deviceInfo.getDeviceId());
                if (device == null) {
                    Logger.error("onDeviceDel device map have no this device" + deviceInfo.toString());
                    return;
                }
                device.setOffLineReason(offlineReason);
                device.updateControlDevice(null, uSDKDeviceNetTypeConst.NET_LOCAL);
                Logger.debug("deviceId:%s offLine reason:%d", device.getDeviceId(), offlineReason);
            }

            @Override
            public void onDeviceUpdated(final DeviceInfo deviceInfo) {
                uSDKDevice device = deviceMap.get(deviceInfo.getDeviceId());
                if (device == null) {
                    Logger.error("onDeviceUpdate device map have no this device" + deviceInfo.toString());
                    return;
                }
                device.updateControlDevice(toBaseInfo(deviceInfo), uSDKDeviceNetTypeConst.NET_LOCAL);
                device.setProtocolType(deviceInfo.getProtocolType());
            }
        });
    }

    @PublicApi
    public void initUserGateWayDomain(String domain, int port) {
        this.gatewayDomain = domain;
        this.gatewayPort = port;
    }

    /**
     * Opens a session with an auth token on a background task; on success onPostExecute sets
     * STATE_SDK before the optional callback runs.
     */
    private void connectWithToken(final String authToken, final IuSDKCallback iuSDKCallback) {
        new AsyncTask2<Void, Void, uSDKErrorConst>() {
            @Override
            protected uSDKErrorConst doInBackground2(Void... params) {
                return tryConnectToGateway(authToken, gatewayDomain, gatewayPort);
            }

            @Override
            protected void onPostExecute(uSDKErrorConst result) {
                Logger.debug("connectToGateway result<%s>", result);
                if (result == uSDKErrorConst.RET_USDK_OK) {
                    state = State.STATE_SDK;
                }
                if (iuSDKCallback != null) {
                    iuSDKCallback.onCallback(result);
                }
            }
        }.execute();
    }

    /**
     * Builds a CloudUser and its listener only when none exists. The token goes into SDKRuntime
     * before creation, and an existing CloudUser keeps its original token and endpoint whatever
     * arguments are passed.
     */
    private void createCloudUser(String token, String domain, int port) {
        if (cloudUser == null) {
            SDKRuntime.getInstance().setToken(token);
            cloudUser = CloudUser.create(SDKRuntime.getInstance().getContext(), token, domain, port);

            registerCloudListener();
        }
    }

    /**
     * Turns the cloud's device list into uSDKDeviceInfo records whose online flag is true when the
     * field equals "1". An empty list changes nothing. Devices absent from the new list keep their
     * uSDKDevice entry; only remoteDeviceMap is replaced, after every listed device has a
     * NET_REMOTE channel and the current token.
     */
    private void handleCloudDeviceList(List<CloudDeviceInfo> cloudDeviceInfoList) {
        if (CollectionUtil.isEmpty(cloudDeviceInfoList)) {
            return;
        }

        java.util.List<uSDKDeviceInfo> remoteDevices = new ArrayList<>();
        for (CloudDeviceInfo deviceInfo : cloudDeviceInfoList
                ) {
            uSDKDeviceInfo sdkDeviceInfo = new uSDKDeviceInfo(
                    deviceInfo.getId(), deviceInfo.getUpid(), deviceInfo.getOl().equals("1"));
            remoteDevices.add(sdkDeviceInfo);
        }
        // 以devices的deviceId作为唯一性校验,相同则不新增
        HashMap<String, uSDKDeviceInfo> tempDeviceMap = new HashMap<String, uSDKDeviceInfo>();
        for (uSDKDeviceInfo deviceInfo :
                remoteDevices) {
            if (deviceInfo != null) {
                tempDeviceMap.put(deviceInfo.getDeviceId(), deviceInfo);
            }
        }
        // 有重复的deviceId时，取消本次更新
        if (tempDeviceMap.size() == remoteDevices.size()) {
            for (uSDKDeviceInfo devInfo :
                    remoteDevices) {
                uSDKDevice device = enhanceDevice(devInfo.getDeviceId(), devInfo.getUplusId(), createBaseInfo(devInfo.getUplusId()), uSDKDeviceNetTypeConst.NET_REMOTE);
                device.setToken(SDKRuntime.getInstance().getToken());
            }
            setRemoteDevices(remoteDevices);
        }
    }

    /**
     * 调用中控应用服务接口查询用户查询设备列表
     *
     * @param token 认证token
     * @return 查询结果
     */
    private CallResult<List<uSDKDeviceInfo>> queryAuthDeviceList(final String token) {
        // Blocks the calling thread up to 5200 ms on a POST request sent through uAccount with the
        // given token and empty mainType and typeId filters. The returned CallResult is the same
        // object the callbacks write to; it starts as ERR_USDK_DEVICE_NOT_FOUND with no data,
        // which is what an unanswered request leaves.
        final CallResult<List<uSDKDeviceInfo>> result = new CallResult<>();
        result.setError(uSDKErrorConst.ERR_USDK_DEVICE_NOT_FOUND);
        final LinearActuator<CallResult<List<uSDKDeviceInfo>>> linearActuator = new LinearActuator<>();
        linearActuator.execute(new Runnable() {
            @Override
            public void run() {
                CustomReqInfo reqInfo = new CustomReqInfo();
                reqInfo.setUrl("https://api.example:6503/openapi/v2/device/queryList");

                Map<String, Object> body = new HashMap<>();
                body.put("mainType", "");
                body.put("typeId", "");

                reqInfo.setBody(body);
                reqInfo.setToken(token);
                reqInfo.setRequestType(HttpRequestType.POST);
                reqInfo.setHttps(true);
                reqInfo.setNotUwsType(true);
                reqInfo.setTimeout(15L);
                uAccount.getSingleInstance().sendCustomRequest(SDKRuntime.getInstance().getContext(), reqInfo, new IAccountListener() {
                    @Override
                    public void onResponseSuccess(Object o) {
                        String data = (String) o;
                        Logger.debug("getAuthDeviceList sucess data<%s>", data);
                        java.util.List<uSDKDeviceInfo> deviceList = new ArrayList<uSDKDeviceInfo>();
                        // Each UacDevice becomes a uSDKDeviceInfo with its typeId as uplusId, the
                        // softwareType found below, and the online flag false.
                        RespModel respModel = JsonParser.fromJson(data, RespModel.class);
                        UacDevice[] devices = respModel.getDevices();
                        for (UacDevice device : devices) {
                            String softwareTypeValue = "";
                            // The inner break stops at the first softwareType key of one module,
                            // but later modules are still scanned, so the value from the last
                            // module carrying the key wins. With no such key the value stays
                            // empty.
                            for (UacDeviceModulesInfo deviceModule : device.getDeviceModules()) {
                                UacModulesInfoItem[] moduleInfos = deviceModule.getModuleInfos();
                                for (UacModulesInfoItem deviceModuleInfo : moduleInfos) {
                                    String key = deviceModuleInfo.getKey();
                                    if ("softwareType".equals(key)) {
                                        softwareTypeValue = deviceModuleInfo.getValue();
                                        break;
                                    }
                                }
                            }
                            uSDKDeviceInfo deviceInfo =
                                    new uSDKDeviceInfo(device.getId(), device.getTypeInfo().getTypeId(), softwareTypeValue, false);
                            deviceList.add(deviceInfo);
                        }
                        result.setError(uSDKErrorConst.getErrorConst(ErrorConst.RET_USDK_OK));
                        result.setData(deviceList);
                        linearActuator.setResult(result);
                    }

                    @Override
                    public void onResponseFailed(RespCommonModel respCommonModel) {
                        Logger.debug("getAuthDeviceList onResponseFailed <%s>", respCommonModel.toString());
                        // Both failure kinds end the wait with ERR_USDK_DEVICE_NOT_FOUND and null
                        // data.
                        result.setError(uSDKErrorConst.ERR_USDK_DEVICE_NOT_FOUND);
                        result.setData(null);
                        linearActuator.setResult(result);
                    }

                    @Override
                    public void onHttpError(RespCommonModel respCommonModel) {
                        Logger.debug("getAuthDeviceList onHttpError <%s>", respCommonModel.toString());
                        result.setError(uSDKErrorConst.ERR_USDK_DEVICE_NOT_FOUND);
                        result.setData(null);
                        linearActuator.setResult(result);
                    }
                });
            }
        }, result, 5200L);
        return result;
    }

    /**
     * Attaches fSmartDeviceListener to SmartDeviceManager; destroy detaches it when the
     * smart-device feature is on.
     */
    protected void registerSmartListener()
    {
        SmartDeviceManager.getInstance().addListener(fSmartDeviceListener);
    }

    /**
     * Devices unknown to SmartDeviceManager are skipped with an error log. Otherwise only the
     * uplusId goes into the NET_NOUMENON channel.
     */
    private void onSmartDeviceAdded(final String devId)
    {
            SmartDevice smartDevice  = SmartDeviceManager.getInstance().getDevice(devId);
            if (smartDevice == null) {
                Logger.error("get smart device<%s> from SmartDeviceManager fail!!", devId);
                return;
            }
            com.galdarix.uhome.usdk.api.uSDKDevice.DeviceParams baseInfo = new com.galdarix.uhome.usdk.api.uSDKDevice.DeviceParams();
            baseInfo.uplusId = smartDevice.getUplusId();
            enhanceDevice(devId, smartDevice.getUplusId(), baseInfo, uSDKDeviceNetTypeConst.NET_NOUMENON);
    }

    /**
     * Remote channels carry only the type id; every connection field of DeviceParams stays at its
     * default.
     */
    private com.galdarix.uhome.usdk.api.uSDKDevice.DeviceParams createBaseInfo(String typeId) {
        com.galdarix.uhome.usdk.api.uSDKDevice.DeviceParams baseInfo = new com.galdarix.uhome.usdk.api.uSDKDevice.DeviceParams();
        baseInfo.uplusId = typeId;
        return baseInfo;
    }

    /**
     * Wired once per CloudUser by createCloudUser. Each event first updates deviceMap and the
     * remote map, and DeviceManagerNotifier forwards it afterwards.
     */
    private void registerCloudListener() {
        if (cloudUser != null) {
            cloudUser.setCloudUserListener(new CloudUserListener() {

                @Override
                public void onDeviceBind(final String token, final String devId, final String typeId) {
                    // The bound device is recorded in remoteDeviceMap when a session map exists,
                    // given a NET_REMOTE channel with the token of the event, and marked in
                    // boundDeviceIds, which a waiting retryBindDevice takes as success.
                    addRemoteDevices(Arrays.asList(new uSDKDeviceInfo(devId, typeId, true)));
                    uSDKDevice device = enhanceDevice(devId, typeId, createBaseInfo(typeId), uSDKDeviceNetTypeConst.NET_REMOTE);
                    device.setToken(token);


                    //绑定成功，绑定设备列表中+1，并通知远程接口
                    if (boundDeviceIds == null) {
                        boundDeviceIds = Collections.synchronizedList(new LinkedList<String>());
                    }
                    boundDeviceIds.add(device.getDeviceId());

                    DeviceManagerNotifier.getInstance().onDeviceBind(token, devId);
                }

                @Override
                public void onDeviceUnbind(final String token, final String devId) {
                    // The remote map entry goes first. An unknown device ends the handler before
                    // the unbound mark and the notification.
                    removeRemoteDevices(Arrays.asList(devId));

                    uSDKDevice device = getDevice(devId);
                    if (device == null) {
                        Logger.error("unbind can not find device<%s>", devId);
                        return;
                    }
                    //解绑成功，解绑设备列表+1
                    if (unboundDeviceIds == null) {
                        unboundDeviceIds = Collections.synchronizedList(new LinkedList<String>());
                    }
                    unboundDeviceIds.add(device.getDeviceId());

                    // The device loses its remote channel and its user after the mark, so a
                    // waiting tryUnbindDevice can already report success.
                    device.updateControlDevice(null, uSDKDeviceNetTypeConst.NET_REMOTE);
                    device.lostUser();

                    DeviceManagerNotifier.getInstance().onDeviceUnbind(token, devId);
                }

                @Override
                public void onInvalidToken(final String token) {
                    // Every device in deviceMap loses its NET_REMOTE channel and its user; the
                    // notifier then reports the invalid token.
                    for (String devId : deviceMap.keySet()) {
                        uSDKDevice device = getDevice(devId);
                        if (device == null) {
                            Logger.error("onInvalidToken can not find device<%s>", devId);
                            return;
                        }
                        device.updateControlDevice(null, uSDKDeviceNetTypeConst.NET_REMOTE);
                        device.lostUser();
                    }
                    DeviceManagerNotifier.getInstance().onTokenInvalid(token);
                }

                @Override
                public void onCloudInfo(String info) {
                    DeviceManagerNotifier.getInstance().onCloudInfo(info);
                }

                @Override
                public void onConnectionStateChange(CloudConnectionState cloudConnectionState) {
                    // Works on a snapshot of the remote map's values. Known devices refresh their
                    // cloud state, and missing ones are created again with a NET_REMOTE channel
                    // and the current token.
                    if (remoteDeviceMap != null) {
                        ArrayList<uSDKDeviceInfo> remoteDeviceList = new ArrayList<>(remoteDeviceMap.values());
                        for (uSDKDeviceInfo dev :
                                remoteDeviceList) {
                            uSDKDevice device = getDevice(dev.getDeviceId());
                            if (device != null) {
                                device.onCloudStateChange();
                            } else {
                                device = enhanceDevice(dev.getDeviceId(), dev.getUplusId(), createBaseInfo(dev.getUplusId()), uSDKDeviceNetTypeConst.NET_REMOTE);
                                device.setToken(SDKRuntime.getInstance().getToken());
                            }
                        }
                    }
                    // uSDKCloudConnectionState is looked up by the name of the
                    // CloudConnectionState constant, so both enums must use the same constant
                    // names.
                    DeviceManagerNotifier.getInstance().onCloudConnectionStateChange(uSDKCloudConnectionState.getInstance(cloudConnectionState.name()));
                }

                @Override
                public void onDeviceListChange(List<CloudDeviceInfo> cloudDeviceInfo) {
                    handleCloudDeviceList(cloudDeviceInfo);
                }
            });
        }
    }

    /**
     * 获取设备管理器收到的回调
     *
     * @return ret
     */
    public IuSDKDeviceManagerListener getDeviceManagerListener() {
        return deviceManagerListener;
    }

    /**
     * 获取当前 SDK 所存储的设备
     *
     * @param deviceId 设备 ID
     * @return 返回的设备实例
     */
    public uSDKDevice getDevice(String deviceId) {
        // Case folding happens on the argument only: it is upper-cased and compared with stored
        // keys as they are. An exact hit wins; otherwise the first key ending with it is used, so
        // "c123" becomes "C123" and matches a key "AB00C123". With several such keys the pick
        // follows ConcurrentHashMap iteration order, which is unspecified.
        uSDKDevice device = null;
        if (!TextUtils.isEmpty(deviceId)) {
            String uDeviceId = deviceId.toUpperCase();
            if (deviceMap.get(uDeviceId) == null) {
                // 未精确命中时按后缀匹配
                Iterator<String> iterator = deviceMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (key.endsWith(uDeviceId)) {
                        device = deviceMap.get(key);
                        break;
                    }
                }
            } else {
                device = deviceMap.get(uDeviceId);
            }
        }
        return device;
    }

    /**
     * 获取当前 SDK 所存储的设备列表
     *
     * @return 返回的设备列表
     */
    public ArrayList<uSDKDevice> getDeviceList() {
        // Returns a new list built from a snapshot of deviceMap and narrowed by
        // interestedDeviceTypes through DeviceTypeFilter, so callers such as
        // tryDisconnectFromGateway and clearDevices act only on the devices that filter keeps.
        ArrayList<uSDKDevice> list = new ArrayList<>(deviceMap.values());
        return DeviceTypeFilter.filter(list, interestedDeviceTypes);
    }

    /**
     * 获取当前 SDK 所存储的指定类型的设备列表
     *
     * @param deviceType 设备类型
     * @return 符合设备类型的设备列表
     */
    public ArrayList<uSDKDevice> getDeviceList(uSDKDeviceTypeConst deviceType) {
        // Applies the single requested type on top of the interested-types filter.
        ArrayList<uSDKDeviceTypeConst> filterTypes = new ArrayList<>(1);
        filterTypes.add(deviceType);
        return DeviceTypeFilter.filter(getDeviceList(), filterTypes);
    }

    /**
     * True when the current SSID starts with "U-", with or without a leading double quote. The
     * soft AP v2 flow checks it before and during each stage to tell whether the phone is still on
     * the network that flow requires.
     */
    private boolean isUssidNetwork() {
        String currentSSID = NetworkUtil.getWifiSsid(SDKRuntime.getInstance().getContext());
        return currentSSID != null && (currentSSID.startsWith("U-") || currentSSID.startsWith("\"U-"));
    }

    /**
     * AP方式配置设备
     *
     * @param configInfo         ap 模式配置信息
     * @param softApCallback 配置结果回调
     */
    @PublicApi
    public void configDeviceBySoftAp(final uSDKSoftApConfigInfo configInfo, final IuSDKSoftApCallback softApCallback) {
        // Same v2 flow without a parent trace node.
        configDeviceBySoftAp(configInfo, null, softApCallback);
    }

    /**
     * AP方式配置设备
     *
     * @param configInfo         AP模式配置信息
     * @param csNode             跟踪信息
     * @param softApCallback 配置结果回调
     */
    @PublicApi
    public void configDeviceBySoftAp(final uSDKSoftApConfigInfo configInfo,
                                     final TraceNode csNode,
                                     final IuSDKSoftApCallback softApCallback) {
        // Only one v2 run at a time: while a run still holds its callback, a new request fails at
        // once with ERR_USDK_DEVICE_CONFIG_IN_PROGRESS, delivered through notifySoftApFail on
        // MainThreadExecutor.
        final TraceNode srNode = ConfigTraceBuilder.getInstance().buildSoftApV2Request(configInfo, csNode);
        if (isSoftApConfigInProgress()) {
            ConfigTraceBuilder.getInstance().buildSoftApV2Result(uSDKErrorConst.ERR_USDK_DEVICE_CONFIG_IN_PROGRESS, null, srNode);
            notifySoftApFail(softApCallback, uSDKErrorConst.ERR_USDK_DEVICE_CONFIG_IN_PROGRESS);
            return;
        }
        // The actuator starts its deadline timer in its constructor, before the background work
        // begins, so the timeout counts from this point.
        final SoftApCallbackActuator callbackActuator = new SoftApCallbackActuator(
                softApCallback, configInfo, srNode);
        // Publishing the actuator lets the search listener finish this run when the configured
        // device appears on the LAN.
        softApActuator = callbackActuator;
        new AsyncTask2<Void, Void, uSDKErrorConst>() {
            @Override
            protected uSDKErrorConst doInBackground2(Void... params) {
                return tryConfigBySoftAp(configInfo, callbackActuator);
            }

            @Override
            protected void onPostExecute(uSDKErrorConst errorConst) {
                // A failed attempt finishes the run at once. Success only tells the app that the
                // config went out; the final result waits for onDeviceAdded or the deadline.
                if (errorConst != uSDKErrorConst.RET_USDK_OK) {
                    callbackActuator.finish(errorConst, null);
                    Logger.info("CFG&BD", "SFAP", "soft ap config worked by callback! error = " + errorConst);
                } else {
                    callbackActuator.sendConfigInfoSuccess();
                }
            }
        }.execute();
    }

    /**
     * Retries the config send until the actuator's deadline fires. Each attempt waits up to 15000
     * ms; a failure is stored as lastError and followed by a 1 s pause.
     */
    private ErrorConst pollSoftApConfig(
            final uSDKDeviceConfigInfo configInfo,
            final uSDKSoftApConfigInfo softApConfigInfo,
            final SoftApCallbackActuator callbackActuator) {
        ErrorConst errorConst = ErrorConst.ERR_USDK_TIMEOUT;
        while (!callbackActuator.isTimedOut()) {
            // If the phone has left the "U-" network, the previous attempt decides: with one of
            // two specific error ids the ack is marked received and RET_USDK_OK returned,
            // otherwise ERR_USDK_SSID_NOT_MATCHING. On the first pass the previous value is
            // ERR_USDK_TIMEOUT.
            if (!isUssidNetwork()) {
                if (errorConst.getErrorId() == -21017 || errorConst.getErrorId() == -21954) {
                    callbackActuator.markAckReceived();
                    errorConst = ErrorConst.RET_USDK_OK;
                } else {
                    errorConst = ErrorConst.ERR_USDK_SSID_NOT_MATCHING;
                }
                return errorConst;
            }
            final LinearActuator<ErrorConst> linearActuator = new LinearActuator<>();
            errorConst = linearActuator.execute(new Runnable() {
                @Override
                public void run() {
                    ConfigManager.getInstance().softApConfig(configInfo.getDeviceConfigInfo(),
                            softApConfigInfo.isSecurity(),
                            new ResultCallback() {
                                @Override
                                public void onResult(ErrorConst errorConst) {
                                    linearActuator.setResult(errorConst);
                                }
                            },
                            null);
                }
            }, ErrorConst.ERR_USDK_TIMEOUT, 15000L);
            Logger.debug("CFG&BD", "SFAP", "sync configDeviceBySoftAp result="
                    + errorConst);
            if (errorConst == ErrorConst.RET_USDK_OK) {
                return errorConst;
            } else {
                callbackActuator.setLastError(uSDKErrorConst.getErrorConst(errorConst));
                try {
                    Thread.sleep(1_000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after the deadline has fired.
        errorConst = ErrorConst.ERR_USDK_TIMEOUT;
        return errorConst;
    }

    /**
     * An empty list accepts any id. Null entries are skipped and the comparison ignores case, so
     * the list "abc", null accepts "ABC".
     */
    private boolean matchUplusId(final List<String> upIDList, final String uplusID) {
        if (CollectionUtil.isEmpty(upIDList)) {
            Logger.debug("CFG&BD", "SFAP", "uplusID not set to config");
            return true;
        }
        boolean matchUplusID = false;
        for (String upId : upIDList) {
            if (upId == null) {
                continue;
            }
            if (upId.equalsIgnoreCase(uplusID)) {
                matchUplusID = true;
                break;
            }
        }
        return matchUplusID;
    }

    /**
     * Two stages, each staging the error the deadline should report if it fires during that stage:
     * fetch the device's config info, then send the filled-in config back. Validation comes first:
     * SDK started, phone on a "U-" network, parameters in range.
     */
    private uSDKErrorConst tryConfigBySoftAp(final uSDKSoftApConfigInfo softApConfigInfo, final SoftApCallbackActuator callbackActuator) {
        uSDKErrorConst checkError;
        if (!uSDKManager.getSingleInstance().isStarted()) {
            checkError = uSDKErrorConst.ERR_USDK_UNSTARTED;
            return checkError;
        }
        if (!isUssidNetwork()) {
            checkError = uSDKErrorConst.ERR_USDK_CURRENT_SSID_IS_NOT_IOT;
            return checkError;
        }
        Logger.debug("tryConfigDeviceBySoftAp param " + softApConfigInfo);
        checkError = checkSoftApParams(softApConfigInfo);
        if (checkError != uSDKErrorConst.RET_USDK_OK) {
            return checkError;
        }
        // If the deadline fires before the config info arrives, reportAdjustedError reports this
        // ack-timeout code, because configInfoSent is still false.
        callbackActuator.setLastError(uSDKErrorConst.ERR_USDK_TIMEOUT_WITHOUT_GETCONFIGINFO_ACK);
        TraceNode csNodeGetConfigInfo = ConfigTraceBuilder.getInstance().buildSoftApV2InfoSent(callbackActuator.traceNode);
        ConfigInfoResult configInfoResult = retryGetConfigInfo(callbackActuator);
        ConfigTraceBuilder.getInstance().buildSoftApV2InfoResponse(configInfoResult.errorCode, configInfoResult.deviceConfigInfo, csNodeGetConfigInfo);
        if (configInfoResult.errorCode != uSDKErrorConst.RET_USDK_OK) {
            checkError = configInfoResult.errorCode;
            return checkError;
        }
        // uplusId filtering applies only when the caller gave a list; a device whose type
        // identifier is not in it ends the run with ERR_USDK_DEVICE_UPLUSID_NOT_MATCH.
        if (!CollectionUtil.isEmpty(softApConfigInfo.getUplusIDList())) {
            List<String> uplusIDList = new ArrayList<>(softApConfigInfo.getUplusIDList());
            boolean matchUplusID = matchUplusId(uplusIDList, configInfoResult.deviceConfigInfo.getTypeIdentifier());
            if (!matchUplusID) {
                checkError = uSDKErrorConst.ERR_USDK_DEVICE_UPLUSID_NOT_MATCH;
                return checkError;
            }
        }

        // The fetched info is completed with the caller's router SSID, password, gateway domain,
        // gateway port and country before it is sent back.
        configInfoResult.deviceConfigInfo.setApSid(softApConfigInfo.getSsid());
        configInfoResult.deviceConfigInfo.setApPassword(softApConfigInfo.getPassword());
        configInfoResult.deviceConfigInfo.setMainGatewayDomain(softApConfigInfo.getMainGatewayDomain());
        configInfoResult.deviceConfigInfo.setMainGatewayPort(softApConfigInfo.getMainGatewayPort());
        configInfoResult.deviceConfigInfo.setCountry(softApConfigInfo.getCountry());
        // The MAC becomes the id that onDeviceAdded matches by suffix against devices found later.
        callbackActuator.setDeviceId(configInfoResult.deviceConfigInfo.getMac());
        callbackActuator.setLastError(uSDKErrorConst.ERR_USDK_TIMEOUT_WITHOUT_SOFTAPCONFIG_ACK);
        TraceNode csNodeSoftApConfig = ConfigTraceBuilder.getInstance().buildSoftApV2ConfigSent(
                configInfoResult.deviceConfigInfo, softApConfigInfo.isSecurity(), csNodeGetConfigInfo);
        ErrorConst errorConst = pollSoftApConfig(configInfoResult.deviceConfigInfo, softApConfigInfo, callbackActuator);
        ConfigTraceBuilder.getInstance().buildSoftApV2ConfigResponse(errorConst.getErrorId(), configInfoResult.deviceConfigInfo.getMac(), csNodeSoftApConfig);
        checkError = uSDKErrorConst.getErrorConst(errorConst);
        return checkError;
    }

    /**
     * Loops until success, a change of network or the deadline. Each request waits up to 5000 ms,
     * and a failure is stored as lastError and followed by a 1 s pause.
     */
    private ConfigInfoResult retryGetConfigInfo(final SoftApCallbackActuator softApCallbackActuator) {
        ConfigInfoResult result = new ConfigInfoResult();
        result.errorCode = uSDKErrorConst.ERR_USDK_TIMEOUT;
        while (true) {
            //检测网络连接情况，如果网络发生变动，中断处理
            if (!isUssidNetwork()) {
                result.errorCode = uSDKErrorConst.ERR_USDK_CURRENT_SSID_IS_NOT_IOT;
                break;
            }
            if (softApCallbackActuator.isTimedOut()) {
                break;
            }
            result = requestDeviceConfigInfo();
            if (result.errorCode == uSDKErrorConst.RET_USDK_OK) {
                break;
            }
            softApCallbackActuator.setLastError(result.errorCode);
            try {
                Thread.sleep(1_000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (result.errorCode == uSDKErrorConst.RET_USDK_OK && softApCallbackActuator.isTimedOut()) {
            //设备信息获取成功，但是超时的情况，以超时错误码为准
            result.errorCode = uSDKErrorConst.ERR_USDK_TIMEOUT;
        }
        Logger.debug("CFG&BD", "BD-INF", "retry get config info end result="
                + result.errorCode);
        return result;
    }

    /**
     * deviceConfigInfo is set only on success, so callers must check errorCode before using it.
     */
    private ConfigInfoResult requestDeviceConfigInfo() {
        final ConfigInfoResult result = new ConfigInfoResult();
        result.errorCode = uSDKErrorConst.ERR_USDK_TIMEOUT;
        final LinearActuator<ConfigInfoResult> linearActuator = new LinearActuator<>();
        return linearActuator.execute(new Runnable() {
            @Override
            public void run() {
                ConfigManager.getInstance().getDeviceConfigInfo(new DeviceConfigInfoCallback() {
                    @Override
                    public void onResult(DeviceConfigInfo configInfo, ErrorConst getCfgInfoResult) {
                        if (getCfgInfoResult == ErrorConst.RET_USDK_OK) {
                            result.deviceConfigInfo = new uSDKDeviceConfigInfo(configInfo);
                        }
                        result.errorCode = uSDKErrorConst.getErrorConst(getCfgInfoResult);
                        linearActuator.setResult(result);
                    }
                }, null);
            }
        }, result, 5000L);
    }

    /**
     * Limits: port not negative, SSID 1 to 32 characters, timeout 30 to 120 seconds. A 7-character
     * password gives ERR_USDK_PASSWORD_LENGTH_INVALID; every other failure gives
     * ERR_USDK_INVALID_PARAM.
     */
    private uSDKErrorConst checkSoftApParams(final uSDKSoftApConfigInfo configInfo) {
        uSDKErrorConst usdkec;
        if (configInfo == null) {
            Logger.error("CFG&BD", "BD-INF", "illegal parameter uSDKSoftApConfigInfo is null");
            usdkec = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
            return usdkec;
        }
        if (configInfo.getMainGatewayPort() < 0) {
            Logger.error("CFG&BD", "BD-INF", "illegal parameter port : " + configInfo.getMainGatewayPort());
            usdkec = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
            return usdkec;
        }
        String ssid = configInfo.getSsid();
        if (TextUtils.isEmpty(ssid) || ssid.length() == 0 || ssid.length() > 32) {
            Logger.error("CFG&BD", "BD-INF", "illegal parameter ssid : " + ssid);
            usdkec = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
            return usdkec;
        }
        String key = configInfo.getPassword();
        // 空密码允许，非空密码长度需在 8~64 之间
        if (key != null && key.length() != 0 && (key.length() > 64 || key.length() < 8)) {
            Logger.error("CFG&BD", "BD-INF", "illegal parameter key length : " + key.length());
            usdkec = uSDKErrorConst.ERR_USDK_PASSWORD_LENGTH_INVALID;
            return usdkec;
        }
        if (configInfo.getTimeout() < 30 || configInfo.getTimeout() > 120) {
            Logger.error("CFG&BD", "BD-INF", "illegal parameter timeout :" + configInfo.getTimeout());
            usdkec = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
            return usdkec;
        }
        usdkec = uSDKErrorConst.RET_USDK_OK;
        return usdkec;
    }

    /**
     * AP方式配置设备
     *
     * @param deviceConfigInfo 配置信息
     * @param isSecurity       是否加密
     * @param timeout          超时时间
     * @param softApCallback 回调接口
     */
    public void configDeviceBySoftAp(final uSDKDeviceConfigInfo deviceConfigInfo,
                                     final boolean isSecurity,
                                     final int timeout,
                                     final IuSDKSoftApCallback softApCallback) {
        configDeviceBySoftAp(deviceConfigInfo, isSecurity, timeout, null, softApCallback);
    }


    /**
     * AP方式配置设备
     *
     * @param deviceConfigInfo 配置信息
     * @param isSecurity       是否加密
     * @param timeout          超时时间
     * @param csNode           trace信息
     * @param softApCallback 回调接口
     */
    public void configDeviceBySoftAp(final uSDKDeviceConfigInfo deviceConfigInfo,
                                     final boolean isSecurity,
                                     final int timeout,
                                     final TraceNode csNode,
                                     final IuSDKSoftApCallback softApCallback) {
        // The public legacy entry points always search for the device afterwards and never use the
        // lower timeout floor of the asynchronous search.
        configDeviceBySoftAp(deviceConfigInfo, isSecurity, true, timeout, csNode, softApCallback);
    }

    private void configDeviceBySoftAp(final uSDKDeviceConfigInfo deviceConfigInfo,
                                      final boolean isSecurity,
                                      final boolean isSearch,
                                      final int timeout,
                                      final TraceNode csNode,
                                      final IuSDKSoftApCallback softApCallback) {
        configDeviceBySoftAp(deviceConfigInfo, isSecurity, isSearch, false, timeout, csNode, softApCallback);
    }

    /**
     * Legacy soft AP flow: one blocking send followed by an optional device search. Unlike the v2
     * flow it has no single-run guard and does not touch softApActuator.
     */
    private void configDeviceBySoftAp(final uSDKDeviceConfigInfo deviceConfigInfo,
                                      final boolean isSecurity,
                                      final boolean isSearch,
                                      final boolean isAsynchronousSearch,
                                      final int timeout,
                                      final TraceNode csNode,
                                      final IuSDKSoftApCallback softApCallback) {
        final TraceNode srNode = ConfigTraceBuilder.getInstance().buildSoftApConfigRequest(deviceConfigInfo, isSecurity,
                (isSearch || isAsynchronousSearch), timeout, csNode);
        new AsyncTask2<Void, Void, APSmartConfigResult>() {
            @Override
            protected APSmartConfigResult doInBackground2(Void... params) {
                return runSoftApConfig(deviceConfigInfo, isSecurity, isSearch, isAsynchronousSearch, timeout, srNode, softApCallback);
            }

            @Override
            protected void onPostExecute(APSmartConfigResult apSmartConfigResult) {
                // The trace takes the result before the app sees it; without a callback the result
                // is only traced and logged.
                ConfigTraceBuilder.getInstance().buildSoftApConfigResult(apSmartConfigResult, deviceConfigInfo.getMac(), srNode);
                if (softApCallback == null) {
                    Logger.info("CFG&BD", "SFAP", "configDeviceBySoftap callback is null,so give up this callback.");
                } else {
                    Logger.info("CFG&BD", "SFAP", "configDeviceBySoftap return<%s>,device is <%s>",
                            apSmartConfigResult.getResultError(), apSmartConfigResult.getDevice());
                    softApCallback.onSoftApConfigCallback(apSmartConfigResult.getDevice(), apSmartConfigResult.getResultError());
                }
            }
        }.execute();
    }

    /**
     * Reads the field once into a local so a concurrent replacement cannot change it between the
     * null check and the call.
     */
    private boolean isSoftApConfigInProgress() {
        SoftApCallbackActuator callback = softApActuator;
        return (callback != null) && callback.hasCallback();
    }

    private void notifySoftApDevice(uSDKDevice device) {
        softApActuator.onDeviceAdded(device);
    }

    /**
     * Runs on the background thread of the legacy flow and returns an APSmartConfigResult that
     * always carries an error code; a device is set only after a successful search.
     */
    private APSmartConfigResult runSoftApConfig(final uSDKDeviceConfigInfo deviceConfigInfo,
                                                final boolean isSecurity,
                                                final boolean isSearch,
                                                final boolean isAsynchronousSearch,
                                                final int timeout,
                                                final TraceNode srNode,
                                                final IuSDKSoftApCallback softApCallback) {
        final APSmartConfigResult result = new APSmartConfigResult();
        if (!uSDKManager.getSingleInstance().isStarted()) {
            result.setResultError(uSDKErrorConst.ERR_USDK_UNSTARTED);
            return result;
        }
        // Timeout bounds in seconds: 30 to 120, or 5 to 120 when isAsynchronousSearch is set.
        int minTimeout = 30;
        if (isAsynchronousSearch) {
            minTimeout = 5;
        }
        if (timeout < minTimeout || timeout > 120) {
            Logger.error("CFG&BD", "SFAP", "illegal parameter timeout :" + timeout);
            result.setResultError(uSDKErrorConst.ERR_USDK_INVALID_PARAM);
            return result;
        }
        result.setResultError(uSDKErrorConst.ERR_USDK_TIMEOUT);
        final DeviceConfigInfo devCfgInfo = deviceConfigInfo.getDeviceConfigInfo();
        long configStartTime = System.currentTimeMillis();
        final LinearActuator<APSmartConfigResult> linearActuator = new LinearActuator<>();
        // The send waits timeout × 1000 + 200 ms, 60200 ms for 60 s, after which the preset
        // ERR_USDK_TIMEOUT stands.
        linearActuator.execute(new Runnable() {
            @Override
            public void run() {
                final TraceNode[] csNode = {null};
                ConfigManager.getInstance().softApConfig(devCfgInfo, isSecurity, new ResultCallback() {
                    @Override
                    public void onResult(ErrorConst errorConst) {
                        if (errorConst == ErrorConst.RET_USDK_OK) {
                            result.setResultError(uSDKErrorConst.getErrorConst(errorConst));
                            result.setDevice(null);
                            // On success the app is told that the config went out, through
                            // MainThreadExecutor and only when a search follows.
                            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                                @Override
                                public void run() {
                                    if (softApCallback == null || !isSearch) {
                                        return;
                                    }
                                    softApCallback.sendConfigInfoSuccess();
                                }
                            });
                        } else {
                            result.setResultError(uSDKErrorConst.getErrorConst(errorConst));
                            result.setDevice(null);
                        }
                        linearActuator.setResult(result);
                    }
                }, new DataStreamListener() {
                    @Override
                    public void onRequest() {
                        csNode[0] = ConfigTraceBuilder.getInstance().buildSoftApConfigSent(deviceConfigInfo,
                                isSecurity, srNode);
                    }

                    @Override
                    public void onResponse(int errNo, Object data) {
                        ConfigTraceBuilder.getInstance().buildSoftApConfigResponse(errNo, devCfgInfo.getDeviceId(), csNode[0]);
                    }
                });
            }
        }, result, timeout * 1000 + 200);

        // The search gets what remains of the timeout in whole seconds: a 60 s timeout with a send
        // that took 12.8 s leaves 60 - 12 = 48 s.
        if (result.getResultError() == uSDKErrorConst.RET_USDK_OK && isSearch) {
            int configTakeTime = (int) ((System.currentTimeMillis() - configStartTime) / 1000);
            parseSoftApConfigResult(devCfgInfo.getSsid(), devCfgInfo.getDeviceId(), timeout - configTakeTime, result);
        }
        return result;
    }

    /**
     * Polls every 500 ms until the device id appears in the search results. At the deadline the
     * current SSID decides: if it differs from the router SSID of the config the phone did not
     * switch networks, otherwise the device was not found.
     */
    private void parseSoftApConfigResult(String ssid, String devId, int timeout, APSmartConfigResult result) {
        Logger.info("CFG&BD", "SFAP", "parseSoftApConfigResult deviceId<%s> ", devId);
        // A zero or negative remaining time still gets one lookup before the deadline check.
        long deadline = System.currentTimeMillis() + timeout * 1000;
        while (true) {
            uSDKDevice configDevice = findMatchDevice("SFAP", devId);
            if (configDevice != null) {
                result.setResultError(uSDKErrorConst.RET_USDK_OK);
                result.setDevice(configDevice);
                Logger.info("CFG&BD", "SFAP", "parseSoftApConfigResult RET_USDK_OK");
                return;
            }
            if (deadline - System.currentTimeMillis() < 0) {
                break;
            }
            SystemClock.sleep(500);
        }

        String currentSSID = NetworkUtil.getWifiSsid(SDKRuntime.getInstance().getContext());
        if (!ssid.contentEquals(currentSSID)) {
            result.setDevice(null);
            result.setResultError(uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NETWORK_NOT_SWITCH_TO_CONFIG_SSID);
            Logger.info("CFG&BD", "SFAP", "parseSoftApConfigResult ERR_USDK_CONFIG_OK_BUT_NETWORK_NOT_SWITCH_TO_CONFIG_SSID");
            return;
        }
        result.setDevice(null);
        result.setResultError(uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE);
        Logger.info("CFG&BD", "SFAP", "parseSoftApConfigResult ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE");
    }


    /**
     * 设备配网接口
     *
     * @param ssid             路由器SSID
     * @param password         路由器密码
     * @param smartLinkCallback 回调接口
     */
    @OpenApi
    public void configDeviceBySmartLink(final String ssid, final String password, final IuSDKSmartLinkCallback smartLinkCallback) {
        //不指定设备ID，timeout=60
        configDeviceBySmartLink(ssid, password, 60, smartLinkCallback);
    }


    /**
     * 设备配网接口
     *
     * @param ssid             路由器SSID
     * @param password         路由器密码
     * @param timeout          超时时间
     * @param smartLinkCallback 回调接口
     */
    @OpenApi
    public void configDeviceBySmartLink(final String ssid,
                                        final String password,
                                        final int timeout,
                                        final IuSDKSmartLinkCallback smartLinkCallback) {
        //不指定设备ID
        configDeviceBySmartLink(ssid, password, null, timeout, smartLinkCallback);
    }


    /**
     * 设备配网接口
     *
     * @param ssid             路由器SSID
     * @param password         路由器密码
     * @param deviceId         设备ID，若获取则进行匹配
     * @param smartLinkCallback 回调接口
     */
    @OpenApi
    public void configDeviceBySmartLink(final String ssid,
                                        final String password,
                                        final String deviceId,
                                        final IuSDKSmartLinkCallback smartLinkCallback) {
        //timeout=60
        configDeviceBySmartLink(ssid, password, deviceId, 60, smartLinkCallback);
    }

    /**
     * 设备配网接口
     *
     * @param ssid             路由器SSID
     * @param password         路由器密码
     * @param deviceId         设备ID，若获取则进行匹配
     * @param timeout          超时时间
     * @param smartLinkCallback 回调接口
     */
    @OpenApi
    public void configDeviceBySmartLink(final String ssid,
                                        final String password,
                                        final String deviceId,
                                        final int timeout,
                                        final IuSDKSmartLinkCallback smartLinkCallback) {
        // The defaults used by the shorter overloads are a null device id, 60 seconds and, from
        // here on, isSecurity false.
        configDeviceBySmartLink(ssid, password, deviceId, timeout, false, smartLinkCallback);
    }

    /**
     * 设备配网接口
     *
     * @param ssid             路由器SSID
     * @param password         路由器密码
     * @param deviceId         设备ID，若获取则进行匹配
     * @param timeout          超时时间
     * @param smartLinkCallback 回调接口
     * @param isSecurity       是否是加密协议来配网
     */
    @OpenApi
    public void configDeviceBySmartLink(final String ssid,
                                        final String password,
                                        final String deviceId,
                                        final int timeout,
                                        final boolean isSecurity,
                                        final IuSDKSmartLinkCallback smartLinkCallback) {
        configDeviceBySmartLink(ssid, password, deviceId, null, isSecurity, timeout, smartLinkCallback);
    }

    /**
     * 设备配网接口
     *
     * @param ssid             路由器SSID
     * @param password         路由器密码
     * @param deviceId         设备ID，若获取则进行匹配
     * @param uplusId          可配置的UPLusId
     * @param isSecurity       是否是加密协议来配网
     * @param timeout          超时时间
     * @param smartLinkCallback 回调接口
     */
    @PublicApi
    public void configDeviceBySmartLink(final String ssid,
                                        final String password,
                                        final String deviceId,
                                        final String uplusId,
                                        final boolean isSecurity,
                                        final int timeout,
                                        final IuSDKSmartLinkCallback smartLinkCallback) {
        // A blank uplusId gives an empty list rather than a list holding it.
        ArrayList<String> uplusIdList = new ArrayList<>();
        if (!TextUtils.isEmpty(uplusId)) {
            uplusIdList.add(uplusId);
        }
        configDeviceBySmartLink(ssid, password, deviceId, isSecurity, uplusIdList, timeout, smartLinkCallback);
    }

    /**
     * 设备配网接口
     *
     * @param ssid             路由器SSID
     * @param password         路由器密码
     * @param deviceId         设备ID，若获取则进行匹配
     * @param isSecurity       是否是加密协议来配网
     * @param uplusIdList      可配置的UPLusId列表
     * @param timeout          超时时间
     * @param smartLinkCallback 回调接口
     */
    @PublicApi
    public void configDeviceBySmartLink(final String ssid,
                                        final String password,
                                        final String deviceId,
                                        final boolean isSecurity,
                                        final ArrayList<String> uplusIdList,
                                        final int timeout,
                                        final IuSDKSmartLinkCallback smartLinkCallback) {
        configDeviceBySmartLink(ssid, password, deviceId, isSecurity, uplusIdList, timeout, null, smartLinkCallback);
    }

    /**
     * 设备配网接口
     *
     * @param ssid             路由器SSID
     * @param password         路由器密码
     * @param deviceId         设备ID，若获取则进行匹配
     * @param isSecurity       是否是加密协议来配网
     * @param uplusIdList      可配置的UPLusId列表
     * @param timeout          超时时间
     * @param csNode           TraceNode
     * @param smartLinkCallback 回调接口
     */
    @PublicApi
    public void configDeviceBySmartLink(final String ssid,
                                        final String password,
                                        final String deviceId,
                                        final boolean isSecurity,
                                        final ArrayList<String> uplusIdList,
                                        final int timeout,
                                        final TraceNode csNode,
                                        final IuSDKSmartLinkCallback smartLinkCallback) {
        // The device id is upper-cased for matching against search results; the trace still
        // records the caller's spelling.
        String upperDeviceId;
        if (deviceId != null) {
            upperDeviceId = deviceId.toUpperCase();
        } else {
            upperDeviceId = null;
        }
        TraceNode srNode = ConfigTraceBuilder.getInstance().buildSmartLinkRequest(ssid, deviceId, isSecurity, uplusIdList, timeout, csNode);
        new AsyncTask2<Void, Void, APSmartConfigResult>() {
            @Override
            protected APSmartConfigResult doInBackground2(Void... params) {
                return runSmartLink(ssid, password, upperDeviceId, uplusIdList, isSecurity, timeout, srNode);
            }

            @Override
            protected void onPostExecute(APSmartConfigResult apSmartConfigResult) {
                // -1 tells the trace that no device came back.
                int securityVersion = -1;
                if (apSmartConfigResult != null) {
                    uSDKDevice device = apSmartConfigResult.getDevice();
                    if (device != null) {
                        securityVersion = device.getSecurityVersion();
                    }
                }
                ConfigTraceBuilder.getInstance().buildSmartLinkResult(apSmartConfigResult, deviceId, securityVersion, srNode);
                if (smartLinkCallback == null) {
                    if (!FeatureConfig.getInstance().isLogSuppressed()) {
                        Logger.info("CFG&BD", "SMLK", "configDeviceBySmartLink callback is null,so give up this callback.");
                    }
                } else {
                    if (!FeatureConfig.getInstance().isLogSuppressed()) {
                        Logger.info("CFG&BD", "SMLK", "configDeviceBySmartLink return<%s>,device is <%s> scm is <%s>",
                                apSmartConfigResult.getResultError(), apSmartConfigResult.getDevice(),
                                apSmartConfigResult.getScm());
                    }
                    smartLinkCallback.onSmartLinkCallback(apSmartConfigResult.getDevice(), apSmartConfigResult.getResultError());
                }
            }
        }.execute();
    }

    /**
     * Start of the latest smart link run, used only for the elapsed time in the result log; a
     * second concurrent run overwrites it.
     */
    private long smartLinkStartTime;

    /**
     * Sends the smart link config and waits up to timeout seconds plus 200 ms for ConfigManager's
     * result, then spends the remaining whole seconds searching for the device.
     */
    private APSmartConfigResult runSmartLink(final String ssid,
                                             final String password,
                                             final String deviceId,
                                             final ArrayList<String> uplusIdList,
                                             final boolean isSecurity,
                                             final int timeout,
                                             final TraceNode srNode) {
        smartLinkStartTime = System.currentTimeMillis();
        final APSmartConfigResult result = new APSmartConfigResult();
        if (!uSDKManager.getSingleInstance().isStarted()) {
            result.setResultError(uSDKErrorConst.ERR_USDK_UNSTARTED);
            return result;
        }
        // Only a negative timeout is refused. Zero is accepted, waits 200 ms and then ends in
        // ERR_USDK_TIMEOUT because no time remains.
        if (timeout < 0) {
            Logger.error("CFG&BD", "SMLK", "illegal parameter timeout :" + timeout);
            result.setResultError(uSDKErrorConst.ERR_USDK_INVALID_PARAM);
            return result;
        }
        result.setResultError(uSDKErrorConst.ERR_USDK_TIMEOUT);
        // One-element arrays let the anonymous callbacks hand values back to this method.
        final String[] resultDeviceId = {""};
        long configStartTime = System.currentTimeMillis();
        final LinearActuator<APSmartConfigResult> linearActuator = new LinearActuator<>();
        linearActuator.execute(new Runnable() {
            @Override
            public void run() {
                final TraceNode[] csNode = new TraceNode[1];
                ConfigManager.getInstance().smartLinkConfig(ssid, password, deviceId, uplusIdList, timeout, isSecurity, new com.galdarix.uhome.config.callback.ConfigCallback() {
                    @Override
                    public void onConfigResult(final String deviceId, final ErrorConst errorResult) {
                        Logger.debug("CFG&BD", "SMLK", "tryConfigDeviceBySmartLink result<%s> time<%d>",
                                errorResult, System.currentTimeMillis() - smartLinkStartTime);
                        // Only a rejection because another config is running leaves the cancel
                        // flag as it is; every other result clears it.
                        if (errorResult != ErrorConst.ERR_USDK_DEVICE_CONFIG_IN_PROGRESS) {
                            setConfigCanceled(false);
                        }
                        resultDeviceId[0] = deviceId;
                        result.setResultError(uSDKErrorConst.getErrorConst(errorResult));
                        linearActuator.setResult(result);
                    }
                }, new DataStreamListener() {
                    @Override
                    public void onRequest() {
                        csNode[0] = ConfigTraceBuilder.getInstance().buildSmartLinkSent(isSecurity, deviceId, srNode);
                    }

                    @Override
                    public void onResponse(int errNo, Object data) {
                        // The response data is a list of at least three strings: device id, scm
                        // and usn. Only scm is kept in the result; the other two go to the trace.
                        ArrayList<String> responseFields = (ArrayList<String>) data;
                        String devId = responseFields.get(0);
                        String scm = responseFields.get(1);
                        String usn = responseFields.get(2);
                        result.setScm(scm);
                        ConfigTraceBuilder.getInstance().buildSmartLinkResponse(errNo, devId, usn, csNode[0]);
                    }
                });
            }
        }, result, timeout * 1000 + 200);

        // Remaining time in whole seconds: timeout 60 with 45.7 s spent gives 45, so the search
        // gets 15 s.
        int configTakeTime = (int) ((System.currentTimeMillis() - configStartTime) / 1000);
        int remainTime = timeout - configTakeTime;
        if (remainTime <= 0) {
            result.setResultError(uSDKErrorConst.ERR_USDK_TIMEOUT);
        } else if (uSDKErrorConst.RET_USDK_OK == result.getResultError()) {
            waitForConfigDevice("SMLK", remainTime, resultDeviceId[0], result);
        } else {
            // On failure the search still runs for the caller's device id when the error id is one
            // of two specific values; the id reported by the callback is used only on success.
            if (!TextUtils.isEmpty(deviceId)) {
                if (result.getResultError().getErrorId() == -21103 || result.getResultError().getErrorId() == -21011) {
                    waitForConfigDevice("SMLK", remainTime, deviceId, result);
                }
            }
        }
        return result;
    }

    /**
     * Checks every 500 ms, so 15 s gives about 30 rounds. Cancellation is tested after each lookup
     * and wins even over a device found in the same round.
     */
    private void waitForConfigDevice(String subModule, int timeout, String devId, APSmartConfigResult result) {
        long deadline = System.currentTimeMillis() + timeout * 1000;
        while (true) {
            uSDKDevice configDevice = findMatchDevice(subModule, devId);
            if (configCanceled.get()) {
                result.setResultError(uSDKErrorConst.ERR_USDK_CONFIG_BE_CANCELED);
                return;
            }
            if (configDevice != null) {
                if (!FeatureConfig.getInstance().isLogSuppressed()) {
                    Logger.info("CFG&BD", subModule, "find config device :" + configDevice);
                }
                result.setDevice(configDevice);
                result.setResultError(uSDKErrorConst.RET_USDK_OK);
                return;
            }
            if (deadline - System.currentTimeMillis() < 0) {
                break;
            }
            SystemClock.sleep(500);
        }
        if (!FeatureConfig.getInstance().isLogSuppressed()) {
            Logger.info("CFG&BD", subModule, "config not find dev " + devId);
        }
        result.setResultError(uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE);
    }

    /**
     * Matches on suffix, ignoring case, against the discovery list, then fetches the device from
     * deviceMap. A device already discovered but not yet registered, or registered but not yet
     * given its first channel, yields null for this round. An empty pattern always gives null.
     */
    private uSDKDevice findMatchDevice(String subModule, String devIdPattern) {
        Logger.debug("CFG&BD", subModule, "findMatchDeviceByDevId %s", devIdPattern);
        uSDKDevice device = null;
        if (!TextUtils.isEmpty(devIdPattern)) {
            String searchId = null;
            ArrayList<DeviceInfo> deviceInfos = SearchService2.getInstance().getDevices(null);
            for (DeviceInfo info : deviceInfos) {
                if (info.getDeviceId() != null) {
                    if (info.getDeviceId().toUpperCase().endsWith(devIdPattern.toUpperCase())) {
                        searchId = info.getDeviceId();
                        break;
                    }
                }
            }
            if (searchId == null) {
                Logger.debug("CFG&BD", subModule, "findMatchDeviceByDevId %s, not found in search list", devIdPattern);
                return device;
            }
            device = uSDKDeviceManager.getSingleInstance().getDevice(searchId);
            return device != null && device.getNetType() == null ? null : device;
        }
        return device;
    }

    /**
     * 停止智能配网
     *
     * @param callback 结果回调
     */
    @OpenApi
    public void stopSmartLinkConfig(final IuSDKCallback callback) {
        // The result is delivered in onPostExecute; without a callback it is only logged.
        new AsyncTask2<Void, Void, uSDKErrorConst>() {
            @Override
            protected uSDKErrorConst doInBackground2(Void... voids) {
                return tryStopSmartLink();
            }

            @Override
            protected void onPostExecute(uSDKErrorConst result) {
                if (callback == null) {
                    Logger.info("CFG&BD", "SMLK", "stopSmartLinkConfig callback is null,so give up this callback.");
                } else {
                    callback.onCallback(result);
                }
            }
        }.execute();
    }


    /**
     * The cancel flag goes up before ConfigManager is asked to stop, so a run already in
     * waitForConfigDevice ends within one 500 ms round with ERR_USDK_CONFIG_BE_CANCELED. The stop
     * itself waits up to 5200 ms.
     */
    private uSDKErrorConst tryStopSmartLink() {
        uSDKErrorConst usdkec;
        if (!uSDKManager.getSingleInstance().isStarted()) {
            usdkec = uSDKErrorConst.ERR_USDK_UNSTARTED;
            return usdkec;
        }
        setConfigCanceled(true);
        final LinearActuator<uSDKErrorConst> linearActuator = new LinearActuator<>();
        usdkec = linearActuator.execute(new Runnable() {
            @Override
            public void run() {
                ConfigManager.getInstance().stopSmartLink(new ResultCallback() {
                    @Override
                    public void onResult(ErrorConst errorConst) {
                        linearActuator.setResult(uSDKErrorConst.getErrorConst(errorConst));
                    }
                }, null);
            }
        }, uSDKErrorConst.ERR_USDK_TIMEOUT, 5200L);
        return usdkec;
    }


    /**
     * 获取设备配网信息
     *
     * @param softApDeviceConfigInfoCallback 回调接口
     */
    public void getSoftApDeviceConfigInfo(final IuSDKSoftApDeviceConfigInfoCallback softApDeviceConfigInfoCallback) {
        getSoftApDeviceConfigInfo(null, softApDeviceConfigInfoCallback);
    }

    /**
     * 获取设备配网信息
     *
     * @param csNode                         csNode
     * @param softApDeviceConfigInfoCallback 回调接口
     */
    public void getSoftApDeviceConfigInfo(final TraceNode csNode, final IuSDKSoftApDeviceConfigInfoCallback softApDeviceConfigInfoCallback) {
        // Same flow with a parent trace node; the trace records the request before the background
        // work starts.
        final TraceNode srNode = ConfigTraceBuilder.getInstance().buildSoftApInfoRequest(csNode);
        new AsyncTask2<Void, Void, ConfigInfoResult>() {
            @Override
            protected ConfigInfoResult doInBackground2(Void... params) {
                return fetchSoftApDeviceConfig(srNode);
            }

            @Override
            protected void onPostExecute(ConfigInfoResult info) {
                ConfigTraceBuilder.getInstance().buildSoftApInfoResult(info, srNode);
                if (softApDeviceConfigInfoCallback == null) {
                    Logger.info("CFG&BD", "BD-INF", "getSoftApDeviceConfigInfo callback is null,so give up this callback.");
                } else {
                    softApDeviceConfigInfoCallback.onSoftApDeviceConfigInfoCallback(info.errorCode, info.deviceConfigInfo);
                }
            }
        }.execute();
    }

    /**
     * A single request without retry. The answer is wrapped in uSDKDeviceConfigInfo whatever its
     * error, unlike requestDeviceConfigInfo; a timeout after 5200 ms leaves deviceConfigInfo null.
     */
    private ConfigInfoResult fetchSoftApDeviceConfig(final TraceNode srNode) {
        final ConfigInfoResult info = new ConfigInfoResult();
        if (!uSDKManager.getSingleInstance().isStarted()) {
            info.errorCode = uSDKErrorConst.ERR_USDK_UNSTARTED;
            return info;
        }
        info.errorCode = uSDKErrorConst.ERR_USDK_TIMEOUT;
        final LinearActuator<ConfigInfoResult> linearActuator = new LinearActuator<>();
        return linearActuator.execute(new Runnable() {
            @Override
            public void run() {
                final TraceNode[] csNode = {null};
                ConfigManager.getInstance().getDeviceConfigInfo(new DeviceConfigInfoCallback() {
                    @Override
                    public void onResult(DeviceConfigInfo configInfo, ErrorConst getCfgInfoResult) {
                        info.deviceConfigInfo = new uSDKDeviceConfigInfo(configInfo);
                        info.errorCode = uSDKErrorConst.getErrorConst(getCfgInfoResult);
                        linearActuator.setResult(info);
                    }
                }, new DataStreamListener() {
                    @Override
                    public void onRequest() {
                        csNode[0] = ConfigTraceBuilder.getInstance().buildSoftApInfoSent(srNode);
                    }

                    @Override
                    public void onResponse(int errNo, Object data) {
                        DeviceConfigInfo configInfo = (DeviceConfigInfo) data;
                        ConfigTraceBuilder.getInstance().buildSoftApInfoResponse(errNo,
                                configInfo, csNode[0]);
                    }
                });
            }
        }, info, 5200L);
    }

    /**
     * 获取CAS 连接状态
     *
     * @return uSDKCloudConnectionState
     */
    public uSDKCloudConnectionState getCloudConnectionState() {
        // Without a session the state reads as CLOUD_CONNECTION_STATE_CONNECT_FAILED.
        if (cloudUser == null) {
            return uSDKCloudConnectionState.getInstance(uSDKCloudConnectionState.CLOUD_CONNECTION_STATE_CONNECT_FAILED.name());
        } else {
            return uSDKCloudConnectionState.getInstance(cloudUser.getConnectionState().name());
        }
    }

    /**
     * 获取配网错误信息
     *
     * @param uplusId        设备uplusId
     * @param errorInfoCallBack 回调信息
     */
    @OpenApi
    public void getSmartLinkConfigErrorInfo(final String uplusId, final IuSDKCallback errorInfoCallBack) {
        new AsyncTask2<Void, Void, uSDKErrorConst>() {
            @Override
            protected uSDKErrorConst doInBackground2(Void... voids) {
                return tryGetSmartLinkErrorInfo(uplusId);
            }

            @Override
            protected void onPostExecute(uSDKErrorConst result) {
                if (errorInfoCallBack == null) {
                    Logger.info("getSmartLinkConfigErrorInfo callback is null,so give up this callback.");
                } else {
                    errorInfoCallBack.onCallback(result);
                }
            }
        }.execute();
    }

    /**
     * Asks ConfigManager for the error info only when the current SSID fits the pattern built for
     * the device type of the uplusId; otherwise it returns ERR_USDK_SSID_NOT_MATCHING without a
     * request.
     */
    private uSDKErrorConst tryGetSmartLinkErrorInfo(final String uplusId) {
        uSDKErrorConst usdkec;
        if (!uSDKManager.getSingleInstance().isStarted()) {
            usdkec = uSDKErrorConst.ERR_USDK_UNSTARTED;
            return usdkec;
        }

        DeviceTypeParser.TypeInfo deviceTypeInfo = DeviceTypeParser.parse(uplusId);
        String regex;
        // The SSID must start with one of three fixed prefixes and end in exactly four characters
        // from 0-9 or A-Z, with the type code in between, or for an unknown type one or more such
        // characters. For an unknown type "U-AB12CD" matches and "U-AB12c" does not.
        if (DeviceType.UNKNOWN == deviceTypeInfo.deviceType) {
            regex = "^(((U|GE)-)|(Haier-u))([0-9A-Z]{1,})([0-9A-Z]{4})$";
        } else {
            regex = "^(((U|GE)-)|(Haier-u))" + deviceTypeInfo.deviceType.getTypeCode() + "([0-9A-Z]{4})$";
        }
        String ssid = NetworkUtil.getWifiSsid(SDKRuntime.getInstance().getContext());
        if (!ssid.matches(regex)) {
            Logger.error("tryGetSmartLinkConfigErrorInfo error,type is %s,but ssid is %s", deviceTypeInfo.deviceType, ssid);
            usdkec = uSDKErrorConst.ERR_USDK_SSID_NOT_MATCHING;
            return usdkec;
        }
        final LinearActuator<uSDKErrorConst> linearActuator = new LinearActuator<>();
        usdkec = linearActuator.execute(new Runnable() {
            @Override
            public void run() {
                ConfigManager.getInstance().getSmartLinkErrorInfo(new ResultCallback() {
                    @Override
                    public void onResult(ErrorConst errorConst) {
                        linearActuator.setResult(uSDKErrorConst.getErrorConst(errorConst));
                    }
                }, null);
            }
        }, uSDKErrorConst.ERR_USDK_TIMEOUT, 5200L);
        return usdkec;
    }

    /**
     * 有线接入自动发现主体
     */
    @OpenApi
    public void startScanConfigurableDevice(Context context, final IuSDKCallback iuSDKCallback) {
        // When the SDK is not started the error is posted through MainThreadExecutor instead of
        // being returned, so the callback never runs inside this call.
        if (!uSDKManager.getSingleInstance().isStarted()) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (iuSDKCallback != null) {
                        iuSDKCallback.onCallback(uSDKErrorConst.getErrorConst(ErrorConst.ERR_USDK_UNSTARTED));
                    }
                }
            });
            return;
        }
        HiWifiScanner.getInstance().startScan(new ResultCallback() {
            @Override
            public void onResult(ErrorConst errorConst) {
                if (iuSDKCallback != null) {
                    iuSDKCallback.onCallback(uSDKErrorConst.getErrorConst(errorConst));
                } else {
                    Logger.warning("startScanConfigurableDevice callback is null,ret %s", errorConst);
                }
            }
        });
    }

    private ConfigurableDevice toConfigurableDevice(com.galdarix.uhome.search.device.ConfigurableDevice device) {
        return new ConfigurableDevice(device);
    }

    /**
     * 有线接入自动发现主体设备回调
     */
    public void setDeviceScanListener(final IDeviceScanListener deviceScanListener) {
        Logger.debug("setDeviceScanListener <%s>", deviceScanListener);
        // Installs a new scanner listener on each call, so only the latest IDeviceScanListener
        // receives events; a null listener mutes them.
        HiWifiScanner.getInstance().setDeviceListener(new DeviceListener() {
            @Override
            public void onDeviceAdd(com.galdarix.uhome.search.device.ConfigurableDevice device) {
                Logger.debug("SearchManager onDeviceScanned:" + device.getDevId());
                if (deviceScanListener != null) {
                    deviceScanListener.onDeviceScanned(toConfigurableDevice(device));
                }
            }

            @Override
            public void onDeviceRemove(com.galdarix.uhome.search.device.ConfigurableDevice device) {
                Logger.debug("SearchManager onDeviceRemoved:" + device.getDevId());
                if (deviceScanListener != null) {
                    deviceScanListener.onDeviceRemoved(toConfigurableDevice(device));
                }
            }
        });
    }

    protected CloudUser getCloudUser() {
        return cloudUser;
    }

    /**
     * 停止有线接入主体自动发现
     */
    @OpenApi
    public void stopScanConfigurableDevice(final IuSDKCallback iuSDKCallback) {
        if (!uSDKManager.getSingleInstance().isStarted()) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (iuSDKCallback != null) {
                        iuSDKCallback.onCallback(uSDKErrorConst.getErrorConst(ErrorConst.ERR_USDK_UNSTARTED));
                    }
                }
            });
            return;
        }
        HiWifiScanner.getInstance().stopScan(new ResultCallback() {
            @Override
            public void onResult(ErrorConst errorConst) {
                if (iuSDKCallback != null) {
                    iuSDKCallback.onCallback(uSDKErrorConst.getErrorConst(errorConst));
                } else {
                    Logger.warning("stopScanConfigurableDevice callback is null,ret %s", errorConst);
                }
            }
        });
    }

    /**
     * 返回有线接入主体列表
     *
     * @return ArrayList<ConfigurableDevice>
     */
    @PublicApi
    public ArrayList<ConfigurableDevice> getConfigurableDeviceList() {
        // Wraps each scanner entry in a new ConfigurableDevice on every call.
        return CollectionUtil.convertList(HiWifiScanner.getInstance().getDevices(), new Converter<com.galdarix.uhome.search.device.ConfigurableDevice, ConfigurableDevice>() {
            @Override
            public ConfigurableDevice convert(com.galdarix.uhome.search.device.ConfigurableDevice source) {
                return toConfigurableDevice(source);
            }
        });
    }

    /**
     * 无密码配网
     *
     * @param deviceId         设备ID
     * @param timeout          超时时间
     * @param callback 回调
     */
    public void configDeviceByNoPassword(final String deviceId, final int timeout, final IuSDKConfigCallback callback) {
        configDeviceByNoPassword(deviceId, null, timeout, callback);
    }

    /**
     * 无密码配网
     *
     * @param deviceId           设备ID
     * @param uplusId             uplusId
     * @param timeout             超时时间
     * @param noPasswordCallback 回调
     */
    public void configDeviceByNoPassword(final String deviceId, final String uplusId,
                                         final int timeout, final IuSDKConfigCallback noPasswordCallback) {
        configDeviceByNoPassword(deviceId, uplusId, timeout, null, noPasswordCallback);
    }

    /**
     * 无密码配网
     *
     * @param deviceId           设备ID
     * @param uplusId             uplusId
     * @param timeout             超时时间
     * @param csNode              TraceNode
     * @param noPasswordCallback 回调
     */
    public void configDeviceByNoPassword(final String deviceId, final String uplusId,
                                         final int timeout, final TraceNode csNode, final IuSDKConfigCallback noPasswordCallback) {
        // A non-empty device id is upper-cased; null or empty passes through unchanged.
        final TraceNode srNode = ConfigTraceBuilder.getInstance().buildNoPasswordRequest(deviceId, uplusId, timeout, csNode);
        final String configDevId;
        if (!TextUtils.isEmpty(deviceId)) {
            configDevId = deviceId.toUpperCase();
        } else {
            configDevId = deviceId;
        }
        new AsyncTask2<Void, Void, APSmartConfigResult>() {
            @Override
            protected APSmartConfigResult doInBackground2(Void... params) {
                return runNoPasswordConfig(configDevId, uplusId, timeout);
            }

            @Override
            protected void onPostExecute(APSmartConfigResult apSmartConfigResult) {
                ConfigTraceBuilder.getInstance().buildNoPasswordResult(apSmartConfigResult, srNode);
                if (noPasswordCallback == null) {
                    Logger.info("CFG&BD", "NOPWD", "configDeviceByNoPassword callback is null,so give up this callback.");
                } else {
                    Logger.info("CFG&BD", "NOPWD", "configDeviceByNoPassword return<%s>,device is <%s>",
                            apSmartConfigResult.getResultError(), apSmartConfigResult.getDevice());
                    noPasswordCallback.onConfigCallback(apSmartConfigResult.getDevice(), apSmartConfigResult.getResultError());
                }
            }
        }.execute();
    }

    /**
     * 停止无密配网
     *
     * @param callback 回调
     */
    public void stopNoPasswordConfig(final IuSDKCallback callback) {
        new AsyncTask2<Void, Void, uSDKErrorConst>() {
            @Override
            protected uSDKErrorConst doInBackground2(Void... voids) {
                return tryStopNoPasswordConfig();
            }

            @Override
            protected void onPostExecute(uSDKErrorConst result) {
                if (callback == null) {
                    Logger.info("CFG&BD", "NOPWD", "stopNoPasswordConfig callback is null,so give up this callback.");
                } else {
                    callback.onCallback(result);
                }
            }
        }.execute();
    }

    /**
     * The cancel flag goes up first, even when the SDK is not started, so any waiting loop is
     * stopped whatever the stop request returns.
     */
    private uSDKErrorConst tryStopNoPasswordConfig() {
        setConfigCanceled(true);

        uSDKErrorConst usdkec;
        if (!uSDKManager.getSingleInstance().isStarted()) {
            usdkec = uSDKErrorConst.ERR_USDK_UNSTARTED;
            return usdkec;
        }
        final LinearActuator<uSDKErrorConst> linearActuator = new LinearActuator<>();
        usdkec = linearActuator.execute(new Runnable() {
            @Override
            public void run() {
                ConfigManager.getInstance().stopNoPasswordConfig(new ResultCallback() {
                    @Override
                    public void onResult(ErrorConst errorConst) {
                        linearActuator.setResult(uSDKErrorConst.getErrorConst(errorConst));
                    }
                }, null);
            }
        }, uSDKErrorConst.ERR_USDK_TIMEOUT, 5200L);
        return usdkec;
    }

    /**
     * Unlike the other flows no timeout range is checked. The Boolean that execute returns is not
     * read; the error comes only from what the callback wrote into result.
     */
    private APSmartConfigResult runNoPasswordConfig(final String deviceId, final String uplusId, final int timeout) {
        final APSmartConfigResult result = new APSmartConfigResult();
        if (!uSDKManager.getSingleInstance().isStarted()) {
            result.setResultError(uSDKErrorConst.ERR_USDK_UNSTARTED);
            return result;
        }
        long configStartTime = System.currentTimeMillis();

        final LinearActuator<Boolean> linearActuator = new LinearActuator<>();
        linearActuator.execute(new Runnable() {
            @Override
            public void run() {
                ConfigManager.getInstance().noPasswordConfig(deviceId, uplusId, timeout,
                        new com.galdarix.uhome.config.callback.ConfigCallback() {
                            @Override
                            public void onConfigResult(String deviceId, ErrorConst errorResult) {
                                if (errorResult != ErrorConst.ERR_USDK_DEVICE_CONFIG_IN_PROGRESS) {
                                    setConfigCanceled(false);
                                }
                                result.setResultError(uSDKErrorConst.getErrorConst(errorResult));
                                linearActuator.setResult(true);
                            }
                        },
                        new DataStreamListener() {
                            @Override
                            public void onRequest() {

                            }

                            @Override
                            public void onResponse(int errNo, Object data) {
                                if (data != null) {
                                    String scm = data.toString();
                                    result.setScm(scm);
                                }
                            }
                        });
            }
        }, false, timeout * 1000 + 200);

        // The remaining whole seconds go to the device search. With an empty device id
        // findMatchDevice finds nothing, so such a run ends in
        // ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE unless it is cancelled.
        int configTakeTime = (int) ((System.currentTimeMillis() - configStartTime) / 1000);
        int remainTime = timeout - configTakeTime;
        if (remainTime <= 0) {
            result.setResultError(uSDKErrorConst.ERR_USDK_TIMEOUT);
        } else {
            waitForConfigDevice("NOPWD", remainTime, deviceId, result);
        }
        return result;
    }

    /**
     * 注册设备到设备表
     *
     * @param device :uSDKDevice.java
     */
    private void registerDevice(uSDKDevice device) {
        // The delete listener removes the entry under the id the device passes to it, so that id
        // must equal the key used in the put below.
        if (device != null) {
            //设备删除时从设备表中移除
            device.setDeviceDelListener(new IDeviceDelListener() {
                @Override
                public void onDeviceDel(String deviceId) {
                    if (deviceId != null) {
                        deviceMap.remove(deviceId);
                    }
                }
            });
            deviceMap.put(device.getDeviceId(), device);
        }
    }

    /**
     * Announces one device at a time with an empty type array; returns false only for a null
     * device.
     */
    private boolean notifyDevicesAdded(uSDKDevice device) {
        boolean notified = false;
        if (device != null) {
            java.util.ArrayList<uSDKDevice> sdkDevices = new ArrayList<>(1);
            sdkDevices.add(device);
            DeviceManagerNotifier.getInstance().onDevicesAdd(sdkDevices, new uSDKDeviceTypeConst[]{});
            notified = true;
        }
        return notified;
    }

    private final DeviceStrategy deviceStrategy = new DeviceStrategy();

    protected DeviceStrategy getDeviceStrategy() {
        return deviceStrategy;
    }

    protected ILocalManager getLocalManager() {
        return localManager;
    }

    /**
     * Empties deviceMap first and then disconnects each device of the filtered snapshot. Each
     * device is destroyed in its disconnect callback whatever the outcome, so a failed disconnect
     * is only logged.
     */
    protected void clearDevices() {
        final ArrayList<uSDKDevice> devices = getDeviceList();
        deviceMap.clear();
        IuSDKCallback disconnectCallback;
        for (final uSDKDevice device : devices) {
            disconnectCallback = new IuSDKCallback() {
                @Override
                public void onCallback(uSDKErrorConst errorConst) {
                    if (errorConst != uSDKErrorConst.RET_USDK_OK) {
                        Logger.error("clearDeviceMap: disconnect device id=%s fail err=%d", device.getDeviceId(), errorConst.getErrorId());
                    }
                    device.destroy();
                }
            };
            device.disconnect(disconnectCallback);
        }
    }

    /**
     * Order: devices, local service, gateway, smart-device listener. The gateway is disconnected
     * on the caller's (stop's worker) thread, while the SDK still counts as started.
     */
    protected void destroy() {
        clearDevices();
        ResultCallback destroyCallback = new ResultCallback() {
            @Override
            public void onResult(ErrorConst errorConst) {
                if (errorConst != ErrorConst.RET_USDK_OK) {
                    Logger.error("destroy: LocalDeviceManager stopService fail err-%d", errorConst.getErrorId());
                }
            }
        };
        LocalDeviceManager.getInstance().destroy(destroyCallback);

        IuSDKCallback iuSDKCallback = new IuSDKCallback() {
            @Override
            public void onCallback(uSDKErrorConst errorConst) {
                if (errorConst != uSDKErrorConst.RET_USDK_OK) {
                    Logger.error("destroy: disconnectToGateway fail err-%d", errorConst.getErrorId());
                }
            }
        };
        // Called directly rather than through disconnectToGateway so destroy blocks until the
        // session is gone; the callback above only logs failures.
        uSDKErrorConst disconnectResult = tryDisconnectFromGateway();
        if (disconnectResult == uSDKErrorConst.RET_USDK_OK) {
            state = State.STATE_NO;
        }
        iuSDKCallback.onCallback(disconnectResult);

        if (FeatureConfig.getInstance().isSmartDeviceEnabled()) {
            SmartDeviceManager.getInstance().removeListener(fSmartDeviceListener);
        }
    }


    /**
     * 设置是否保持主体在线
     *
     * @param enable enable
     */
    @PublicApi
    public void setKeepLocalOnline(boolean enable) {
        // Stored locally and forwarded to the local manager chosen at construction.
        Logger.debug("setKeepLocalOnline %s", enable);
        keepLocalOnline.set(enable);
        localManager.setKeepLocalOnline(enable);
    }

    protected boolean isKeepLocalOnline() {
        return keepLocalOnline.get();
    }


    /**
     *  获取账号下的设备列表
     */
    public void getAuthDeviceList(IuSDKResultCallback<ArrayList<uSDKDevice>> resultCallback) {
        // Needs a started SDK, a calling thread other than the main one and a stored token; each
        // failure is posted as onFail through MainThreadExecutor. An unstarted SDK reports
        // ERR_MODULE_UNSTARTED here, not ERR_USDK_UNSTARTED.
        if (!uSDKManager.getSingleInstance().isStarted()) {
            Logger.error("sdk is not start,please start first!");
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (resultCallback != null) {
                        resultCallback.onFail(uSDKErrorConst.ERR_MODULE_UNSTARTED);
                    }
                }
            });
            return;
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger.error("tryDisconnectToGateway error, this thread is UI Thread!");
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (resultCallback != null) {
                        resultCallback.onFail(uSDKErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD);
                    }
                }
            });
            return;
        }
        String token = SDKRuntime.getInstance().getToken();
        Context context = SDKRuntime.getInstance().getContext();
        if (TextUtils.isEmpty(token)) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (resultCallback != null) {
                        resultCallback.onFail(uSDKErrorConst.ERR_USDK_CALL_CONNECT_TO_GATEWAY_INTERFACE_FIRST);
                    }
                }
            });
            return;
        }
        // Ids already known return their registered object. Unknown ids get a fresh uSDKDevice
        // that is not put into deviceMap, so getDevice will not find it later.
        GatewayAuthManager.getInstance().connectGateway(context, token, new GatewayConnectCallback() {
            @Override
            public void onResult(ErrorConst errorConst, DeviceTokenInfo[] info) {
                if(errorConst.equals(ErrorConst.RET_USDK_OK)){
                    ArrayList<uSDKDevice> uSDKDevices = new ArrayList<>();
                    for (DeviceTokenInfo deviceTokenInfo : info) {
                        String retDeviceId = deviceTokenInfo.getDeviceId();
                        uSDKDevice knownDevice = uSDKDeviceManager.getSingleInstance().getDevice(retDeviceId);
                        if (knownDevice != null) {
                            uSDKDevices.add(knownDevice);
                        } else {
                            Logger.info("new uSDKDevice()");
                            uSDKDevice device = new uSDKDevice(retDeviceId);
                            uSDKDevices.add(device);
                        }
                    }
                    resultCallback.onSuccess(uSDKDevices);
                }else{
                    resultCallback.onFail(uSDKErrorConst.getErrorConst(errorConst));
                }
            }
        });
    }

    /**
     * Result holder for the config-info requests; deviceConfigInfo is meaningful only when
     * errorCode is RET_USDK_OK.
     */
    public class ConfigInfoResult {
        public uSDKErrorConst errorCode;
        public uSDKDeviceConfigInfo deviceConfigInfo;
    }

    /**
     * 绑定设备
     *
     * @param baseDevice  设备信息
     * @param nickName    昵称
     * @param timeout     超时时间
     * @param callback    绑定回调
     */
    @PublicApi
    public void bindDevice(final uSDKDevice baseDevice, final String nickName,
                           final int timeout, final IuSDKCallback callback) {
        bindDevice(baseDevice, nickName, timeout, null, callback);
    }

    /**
     * 绑定设备
     *
     * @param baseDevice  设备信息
     * @param nickName    昵称
     * @param timeout     超时时间
     * @param csNode      csNode
     * @param callback    绑定回调
     */
    @PublicApi
    public void bindDevice(final uSDKDevice baseDevice, final String nickName,
                           final int timeout, final TraceNode csNode, final IuSDKCallback callback) {
        // A null device is traced with an empty id; tryBindDevice then refuses it with
        // ERR_USDK_INVALID_PARAM.
        final TraceNode srNode = ConfigTraceBuilder.getInstance().buildBindDeviceRequest(baseDevice == null ? "" : baseDevice.getDeviceId(), nickName, timeout, csNode);
        new AsyncTask2<Void, Void, uSDKErrorConst>() {
            @Override
            protected uSDKErrorConst doInBackground2(Void... params) {
                return tryBindDevice(baseDevice, nickName, timeout, srNode);
            }

            @Override
            protected void onPostExecute(uSDKErrorConst result) {
                ConfigTraceBuilder.getInstance().buildBindDeviceResult(baseDevice == null ? "" : baseDevice.getDeviceId(), result.getErrorId(), srNode);
                Logger.debug("CFG&BD", "BD2CLD", "bindDevice result<%s>", result);
                if (callback != null) {
                    callback.onCallback(result);
                }
            }
        }.execute();
    }

    /**
     * Validates the request, marks the device as binding, fetches a bind token, and then retries
     * the bind until the deadline. It holds no lock of the manager, so that a stop-bind or a
     * second bind of the device is answered while it runs.
     */
    private uSDKErrorConst tryBindDevice(final uSDKDevice baseDevice, final String nickName,
                                                      final int timeout, final TraceNode srNode) {
        uSDKErrorConst usdkec;

        if (baseDevice == null) {
            Logger.error("CFG&BD", "BD2CLD", "device is null");
            usdkec = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
            return usdkec;
        }

        if (timeout < 20 || timeout > 120) {
            Logger.error("CFG&BD", "BD2CLD", "timeout is invalid");
            usdkec = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
            return usdkec;
        }

        // A present cancel flag means a bind of this id is running, so a second bind is refused
        // with ERR_USDK_DEVICE_IS_IN_BINDING.
        AtomicBoolean cancelFlag = CloudBindClient.getInstance().getBindCancelFlags().get(baseDevice.getDeviceId());
        if (cancelFlag != null) {
            Logger.error("CFG&BD", "BD2CLD", "bind device cancelled");
            usdkec = uSDKErrorConst.ERR_USDK_DEVICE_IS_IN_BINDING;
            return usdkec;
        }

        if (TextUtils.isEmpty(SDKRuntime.getInstance().getToken())) {
            Logger.error("CFG&BD", "BD2CLD", "bind token is null");
            usdkec = uSDKErrorConst.ERR_USDK_CALL_CONNECT_TO_GATEWAY_INTERFACE_FIRST;
            return usdkec;
        }

        //从已绑定ID列表中移除当前设备
        boundDeviceIds.remove(baseDevice.getDeviceId());
        // The false flag marks the bind as running until the remove below, which runs once the
        // bind ends, whatever its result.
        CloudBindClient.getInstance().getBindCancelFlags().put(baseDevice.getDeviceId(), new AtomicBoolean(false));
        // endTime covers both the token fetch and the retries: a timeout of 60 puts it 60000 ms
        // ahead.
        long endTime = System.currentTimeMillis() + (timeout * 1000);
        TraceNode[] nodes = {srNode, null};

        CallResult<String> result = tryGetBindToken(baseDevice, timeout, nodes);
        if (result.getError() == uSDKErrorConst.RET_USDK_OK) {
            result = retryBindDevice(baseDevice, nickName, result.getData(), endTime, nodes[1]);
        }

        CloudBindClient.getInstance().getBindCancelFlags().remove(baseDevice.getDeviceId());

        usdkec = result.getError();
        return usdkec;
    }

    /**
     * nodes works in and out: nodes[0] is the parent trace node, and nodes[1] receives the node of
     * the token step, which tryBindDevice hands to retryBindDevice. A missing or wrongly sized
     * array is replaced locally, so the caller then sees no trace node.
     */
    private CallResult<String> tryGetBindToken(final uSDKDevice device, final int timeout, TraceNode[] nodes) {
        final CallResult<String> result = new CallResult<>();
        result.setError(uSDKErrorConst.ERR_USDK_TIMEOUT);

        if (nodes == null || nodes.length != 2) {
            nodes = new TraceNode[2];
        }

        com.galdarix.uhome.usdk.api.uSDKDevice.BindInfo deviceBindInfo = device.tryGetDeviceBindInfo(SDKRuntime.getInstance().getToken(), timeout, nodes[0]);

        result.setError(deviceBindInfo.result);
        result.setData(deviceBindInfo.bindValue);

        nodes[1] = deviceBindInfo.csNode;
        return result;
    }

    /**
     * Order within each round: deadline, cloud bind message, one bind attempt, then the result
     * checks. There is no pause between rounds; each attempt is bounded by the wait in
     * bindDeviceOnce.
     */
    private CallResult<String> retryBindDevice(final uSDKDevice device, final String nickName, final String key,
                                               final long endTime, final TraceNode srNode) {
        CallResult<String> result = new CallResult<>();
        result.setError(uSDKErrorConst.ERR_USDK_TIMEOUT);

        retryCount = 0;

        String deviceId = "";
        if (!TextUtils.isEmpty(device.getDeviceId())) {
            deviceId = device.getDeviceId().toUpperCase();
        }

        TraceNode csNode = ConfigTraceBuilder.getInstance().buildBindDeviceSent(deviceId, -1, srNode);

        while (true) {
            Logger.debug("retryBindDevice start");

            // After the deadline a plain ERR_USDK_TIMEOUT becomes ERR_USDK_BIND_DEVICE_TIMEOUT;
            // any other error of the last attempt is returned as it is.
            if (endTime - System.currentTimeMillis() < 0) {
                if (result.getError() == uSDKErrorConst.ERR_USDK_TIMEOUT) {
                    result.setError(uSDKErrorConst.ERR_USDK_BIND_DEVICE_TIMEOUT);
                    result.setData(uSDKErrorConst.ERR_USDK_BIND_DEVICE_TIMEOUT.getValue());
                }
                break;
            }

            //已收到该设备的绑定消息，直接返回绑定成功
            if (boundDeviceIds.remove(deviceId)) {
                Logger.debug("CFG&BD", "BD2CLD", "bindDevice receive bind msg");
                result.setError(uSDKErrorConst.RET_USDK_OK);
                result.setData(String.valueOf(uSDKErrorConst.RET_USDK_OK.getValue()));
                break;
            }

            result = bindDeviceOnce(deviceId, nickName, key, endTime, csNode);
            if (result.getError() == uSDKErrorConst.RET_USDK_OK) {
                break;
            }

            // Only the data string of a failed attempt decides whether to retry, through
            // isRetryableBindCode.
            if (!isRetryableBindCode(result.getData())) {
                break;
            }

            // A stop request is noticed only after a retryable failure, so it takes effect at the
            // end of the attempt in flight.
            if (CloudBindClient.getInstance().isBindCancelled(deviceId)) {
                result.setError(uSDKErrorConst.ERR_USDK_BIND_DEVICE_IS_CANCELED);
                result.setData(uSDKErrorConst.ERR_USDK_BIND_DEVICE_IS_CANCELED.getValue());
                break;
            }
        }

        ConfigTraceBuilder.getInstance().buildBindDeviceResponse(deviceId, result.getError().getErrorId(), csNode);

        return result;
    }

    /**
     * @param retCode code
     * @return b
     * @brief 判断绑定时返回码是否需要重试
     */
    private boolean isRetryableBindCode(String retCode) {
        // Exact, case-sensitive match against a fixed set of eight codes; a null code never
        // matches.
        boolean result = false;
        String code = "A00001|A00002|A00003|A00004|A00005|-10000|G20908|G20910";
        String[] arrayCode = code.split("\\|");
        List<String> codes = Arrays.asList(arrayCode);
        for (String tmp : codes) {
            if (tmp.equals(retCode)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private CallResult<String> bindDeviceOnce(final String deviceId,
                                              final String nickName,
                                              final String keyId,
                                              final long endTime,
                                              final TraceNode csNode) {
        // The callback writes into this result, the object that is also passed to execute as its
        // fallback, so the caller receives its contents as they stand when the wait ends.
        final CallResult<String> result = new CallResult<>();
        result.setError(uSDKErrorConst.ERR_USDK_TIMEOUT);

        long remainTime = endTime - System.currentTimeMillis();
        Logger.debug("bindDevice remainTime<%d>", remainTime);
        if (remainTime <= 0) {
            result.setError(uSDKErrorConst.ERR_USDK_BIND_DEVICE_TIMEOUT);
            result.setData(uSDKErrorConst.ERR_USDK_BIND_DEVICE_TIMEOUT.getValue());
        }

        ConfigCallback<Object, ConfigProgress> iBindCallback =
                new ConfigCallback<Object, ConfigProgress>() {
                    @Override
                    public void onProgress(ConfigProgress progressInfo) {}

                    @Override
                    public void onResult(uSDKErrorConst errorConst, Object data) {
                        Logger.debug("CFG&BD", "BD2CLD", "bindDevice onBindCallback %d,%s", errorConst.getErrorId(), data);
                        result.setData(data == null ? null : data.toString());
                        result.setError(errorConst);
                    }
                };

        LinearActuator<CallResult<String>> linearActuator = new LinearActuator<>();

        Runnable bindRequest = new Runnable() {
            @Override
            public void run() {
                CloudBindClient.getInstance().bindDevice(deviceId, nickName, keyId,
                        csNode.getTraceId(), csNode.getSpanId(), iBindCallback);
            }
        };
        // Each attempt waits 5200 ms when at least 5000 ms remain, otherwise the rest: with 3000
        // ms left it waits 3000 ms.
        if (remainTime >= 5_000) {
            remainTime = 5_200;
        }
        return linearActuator.execute(bindRequest, result, remainTime);
    }

    /**
     * 设备绑定取消
     *
     * @param baseDevice 设备信息
     * @param callback   回调
     */
    @PublicApi
    public void stopBindDevice(final uSDKDevice baseDevice, final IuSDKCallback callback) {
        new AsyncTask2<Void, Void, uSDKErrorConst>() {
            @Override
            protected uSDKErrorConst doInBackground2(Void... params) {
                return tryStopBind(baseDevice);
            }

            @Override
            protected void onPostExecute(uSDKErrorConst result) {
                if (callback != null) {
                    callback.onCallback(result);
                }
            }
        }.execute();
    }

    /**
     * Synchronized, but tryBindDevice is not, so this can run during a bind. It only swaps the
     * running bind's flag for a true one; retryBindDevice asks CloudBindClient.isBindCancelled
     * after each retryable failure.
     */
    private synchronized uSDKErrorConst tryStopBind(final uSDKDevice baseDevice) {
        uSDKErrorConst usdkec;
        if (baseDevice == null) {
            usdkec = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
            return usdkec;
        }

        AtomicBoolean cancelFlag = CloudBindClient.getInstance().getBindCancelFlags().get(baseDevice.getDeviceId());
        if (cancelFlag == null) {
            usdkec = uSDKErrorConst.ERR_USDK_DEVICE_IS_NOT_IN_BINDING;
            return usdkec;
        }

        CloudBindClient.getInstance().getBindCancelFlags().put(baseDevice.getDeviceId(), new AtomicBoolean(true));
        usdkec = uSDKErrorConst.RET_USDK_OK;
        return usdkec;
    }

    /**
     * 解绑设备
     *
     * @param baseDevice uSDKDevice
     * @param timeout    超时时间
     * @param callback   解绑设备回调
     */
    @PublicApi
    public void unbindDevice(final uSDKDevice baseDevice, final int timeout, final IuSDKCallback callback) {
        new AsyncTask2<Void, Void, uSDKErrorConst>() {
            @Override
            protected uSDKErrorConst doInBackground2(Void... params) {
                return tryUnbindDevice(baseDevice, timeout);
            }

            @Override
            protected void onPostExecute(uSDKErrorConst result) {
                if (callback != null) {
                    callback.onCallback(result);
                }
            }
        }.execute();
    }

    /**
     * Clears any stale unbound mark, then waits up to timeout seconds plus 200 ms for the cloud's
     * answer. An unbind notification seen by then turns any answer into success. The fallback here
     * is RET_USDK_OK, so a wait that ends without an answer reports success.
     */
    private uSDKErrorConst tryUnbindDevice(final uSDKDevice device, final int timeout) {
        uSDKErrorConst usdkec;
        if (device == null) {
            usdkec = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
            return usdkec;
        }

        if (timeout < 20 || timeout > 120) {
            usdkec = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
            return usdkec;
        }
        uSDKErrorConst result = uSDKErrorConst.RET_USDK_OK;
        unboundDeviceIds.remove(device.getDeviceId());
        final LinearActuator<uSDKErrorConst> linearActuator = new LinearActuator<>();
        usdkec = linearActuator.execute(new Runnable() {
            @Override
            public void run() {
                CloudBindClient.getInstance().unbindDevice(device.getDeviceId(), timeout,
                        new ConfigCallback<String, ConfigProgress>() {

                            @Override
                            public void onResult(uSDKErrorConst errorConst, String data) {
                                Logger.debug("CFG&BD", "BD2CLD", "tryUnbindDevice onBindCallback %d,%s", errorConst.getErrorId(), data);
                                if (unboundDeviceIds.remove(device.getDeviceId())) {
                                    linearActuator.setResult(uSDKErrorConst.RET_USDK_OK);
                                    Logger.debug("CFG&BD", "BD2CLD", "unbindDevice receiveUnbind msg");
                                } else {
                                    linearActuator.setResult(errorConst);
                                    Logger.debug("CFG&BD", "BD2CLD", "unbindDevice result <%s>", errorConst);
                                }
                            }

                            @Override
                            public void onProgress(ConfigProgress progressInfo) {

                            }
                        });
            }
        }, result, timeout * 1000 + 200);
        return usdkec;
    }

    /**
     * Posts the result through MainThreadExecutor; a null callback or error is dropped.
     */
    private void notifyCallback(final IuSDKCallback callback, final uSDKErrorConst errorConst) {
        if (callback == null || errorConst == null) {
            return;
        }

        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                callback.onCallback(errorConst);
            }
        });
    }

    private void notifyFail(final IuSDKResultCallback callback, final uSDKErrorConst errorConst) {
        if (callback == null || errorConst == null) {
            return;
        }

        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                callback.onFail(errorConst);
            }
        });
    }

    /**
     * A null result is dropped as well, so onSuccess never receives null.
     */
    private <T> void notifySuccess(final IuSDKResultCallback<T> callback, final T result) {
        if (callback == null || result == null) {
            return;
        }

        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    /**
     * Posts the rejection through MainThreadExecutor with a null device, so the caller of
     * configDeviceBySoftAp gets it after returning.
     */
    private void notifySoftApFail(final IuSDKSoftApCallback callback, final uSDKErrorConst errorConst) {
        if (callback == null) {
            return;
        }

        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                Logger.info("CFG&BD", "SFAP", "in config progress so return from configDeviceBySoftAp");
                callback.onSoftApConfigCallback(null, errorConst);
            }
        });
    }

    /**
     * AP配网回调控制，内部使用
     */
    public class SoftApCallbackActuator implements IuSDKSoftApCallback {
        /**
         * Set once the app has been told that the config went out; it switches reportAdjustedError
         * to the codes for the later stage.
         */
        private AtomicBoolean configInfoSent;
        private uSDKSoftApConfigInfo softApConfigInfo;
        /**
         * Non-null until the first result has been delivered; clearing it marks the run as
         * finished for isSoftApConfigInProgress.
         */
        private IuSDKSoftApCallback callback;
        /**
         * Set by pollSoftApConfig when the phone leaves the network after one of two specific
         * errors.
         */
        private AtomicBoolean ackReceived;
        /**
         * MAC of the device being configured, empty until setDeviceId; onDeviceAdded matches found
         * devices against it by suffix.
         */
        private String deviceId;
        private AtomicLong deadlineTime;
        private AtomicBoolean timedOut;
        /**
         * Error the deadline reports while the config has not yet been sent; tryConfigBySoftAp and
         * the retry loops update it per stage.
         */
        private uSDKErrorConst lastError;
        private DeadlineTimer deadlineController;
        private TraceNode traceNode;

        /**
         * @param callback           回调
         * @param softApConfigInfo   配网配置信息
         * @param srNode             跟踪信息
         */
        public SoftApCallbackActuator(final IuSDKSoftApCallback callback,
                                      final uSDKSoftApConfigInfo softApConfigInfo,
                                      final TraceNode srNode) {
            // A null config info starts no deadline timer, as with the placeholder built by the
            // manager's constructor.
            this.callback = callback;
            this.configInfoSent = new AtomicBoolean(false);
            this.timedOut = new AtomicBoolean(false);
            this.ackReceived = new AtomicBoolean(false);

            deviceId = "";
            lastError = uSDKErrorConst.ERR_USDK_TIMEOUT;
            setConfigInfo(softApConfigInfo);
            this.traceNode = srNode;
        }

        /**
         * 设置配网信息，启动计时器
         *
         * @param timeout                  计时器定义的超时时长
         * @param timerValidInBackground   当应用处于后台时，计时器状态
         */
        private void startDeadline(int timeout, boolean timerValidInBackground) {
            // The deadline lies timeout seconds ahead: 60 gives now + 60000 ms. On expiry the
            // adjusted error is reported first and timedOut is set after it, which ends the
            // polling loops.
            deadlineTime = new AtomicLong(timeout * 1000 + System.currentTimeMillis());
            timedOut.set(false);
            DeadlineTimer deadlineControllerTemp = new DeadlineTimer(deadlineTime, timerValidInBackground) {
                @Override
                public void onDeadline() {
                    reportAdjustedError(uSDKErrorConst.ERR_USDK_TIMEOUT);
                    timedOut.set(true);
                }
            };
            deadlineControllerTemp.start();
            deadlineController = deadlineControllerTemp;
        }

        protected void setLastError(final uSDKErrorConst error) {
            lastError = error;
        }

        protected void markAckReceived() {
            ackReceived.set(true);
        }

        protected boolean isTimedOut() {
            return timedOut.get();
        }

        private void setConfigInfo(final uSDKSoftApConfigInfo softApConfigInfo) {
            if (softApConfigInfo == null) {
                Logger.warning("CFG&BD", "SFAP", "setDeviceConfigInfo with null");
                return;
            }
            this.softApConfigInfo = softApConfigInfo;
            startDeadline(softApConfigInfo.getTimeout(), softApConfigInfo.isTimerValidInBackground());
        }

        protected void finish(final uSDKErrorConst errorConst, final uSDKDevice onLineDevice) {
            onSoftApConfigCallback(onLineDevice, errorConst);
        }

        /**
         * Maps a generic timeout or cancel onto a more specific code from how far the run got; any
         * other error passes through unchanged. Without config info or SSID nothing is reported at
         * all.
         */
        protected void reportAdjustedError(final uSDKErrorConst errorConst) {
            uSDKSoftApConfigInfo configInfo = softApConfigInfo;
            if (configInfo == null || configInfo.getSsid() == null) {
                return;
            }
            uSDKErrorConst adjustedError = errorConst;
            // A timeout before the config was sent reports the staged lastError. After it, the
            // current SSID and the ack flag pick one of four codes, split by whether the phone is
            // on the router SSID of the config.
            if (errorConst == uSDKErrorConst.ERR_USDK_TIMEOUT) {
                if (!configInfoSent.get()) {
                    adjustedError = lastError;
                } else {
                    String ssid = NetworkUtil.getWifiSsid(SDKRuntime.getInstance().getContext());
                    if (configInfo.getSsid().equals(ssid)) {
                        if (ackReceived.get()) {
                            adjustedError = uSDKErrorConst.ERR_USDK_NOT_RECV_SOFTAP_ACK_AND_NOT_FIND_DEVICE;
                        } else {
                            adjustedError = uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE;
                        }
                    } else if (ackReceived.get()) {
                        adjustedError = uSDKErrorConst.ERR_USDK_NOT_RECV_SOFTAP_ACK_AND_NOT_SWITCH_TO_CONFIGED_SSID;
                    } else {
                        adjustedError = uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NETWORK_NOT_SWITCH_TO_CONFIG_SSID;
                    }
                }
            } else if (errorConst == uSDKErrorConst.ERR_USDK_CONFIG_BE_CANCELED) {
                // A cancel before the config was sent stays a cancel; after it the current SSID
                // decides between the not-switched and the not-found code.
                if (!configInfoSent.get()) {
                    adjustedError = uSDKErrorConst.ERR_USDK_CONFIG_BE_CANCELED;
                } else {
                    String currentSSID = NetworkUtil.getWifiSsid(SDKRuntime.getInstance().getContext());
                    if (!configInfo.getSsid().contentEquals(currentSSID)) {
                        adjustedError = uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NETWORK_NOT_SWITCH_TO_CONFIG_SSID;
                    } else {
                        adjustedError = uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE;
                    }
                }
            }
            Logger.debug("CFG&BD", "SFAP", "adjusted error from %s to %s", errorConst.toString(), adjustedError.toString());
            onSoftApConfigCallback(null, adjustedError);
        }

        /**
         * Ignored unless a run with config info and a callback is active and its MAC is known. A
         * device whose id ends with the MAC, ignoring case, finishes the run with success; MAC
         * "a1b2" matches id "00A1B2".
         */
        protected void onDeviceAdded(final uSDKDevice onLineDevice) {
            if (onLineDevice == null || softApConfigInfo == null || callback == null) {
                return;
            }

            if (TextUtils.isEmpty(deviceId)) {
                Logger.debug("CFG&BD", "SFAP", "device add to SoftApCallbackActuator but it with a null device id");
            } else {
                if (onLineDevice.getDeviceId().toUpperCase().endsWith(deviceId.toUpperCase())) {
                    finish(uSDKErrorConst.RET_USDK_OK, onLineDevice);
                    Logger.debug("CFG&BD", "SFAP", "soft ap config worked by device add deviceId=" + onLineDevice.getDeviceId());
                }
            }
        }

        /**
         * Used by isSoftApConfigInProgress; it turns false once a result has been delivered.
         */
        protected boolean hasCallback() {
            return callback != null;
        }

        protected void setDeviceId(final String deviceId) {
            if (deviceId == null) {
                Logger.warning("CFG&BD", "SFAP","setDeviceId to SoftApCallbackActuator with null");
                return;
            }

            Logger.debug("CFG&BD", "SFAP","set device id<%s> to SoftApCallbackActuator",deviceId);
            this.deviceId = deviceId;
        }

        @Override
        public void onSoftApConfigCallback(final uSDKDevice device, final uSDKErrorConst result) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (callback == null) {
                        return;
                    }
                    DeadlineTimer deadlineControllerTemp = deadlineController;
                    if (deadlineControllerTemp != null) {
                        deadlineControllerTemp.stop();
                    }
                    ConfigTraceBuilder.getInstance().buildSoftApV2Result(result, device, traceNode);
                    callback.onSoftApConfigCallback(device, result);
                    callback = null;
                }
            });
        }

        @Override
        public void sendConfigInfoSuccess() {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (callback == null) {
                        Logger.debug("CFG&BD", "SFAP", "send sendConfigInfoSuccess to app with null callback");
                        return;
                    }
                    configInfoSent.set(true);
                    callback.sendConfigInfoSuccess();
                    Logger.debug("CFG&BD", "SFAP", "send sendConfigInfoSuccess to app");
                }
            });
        }
    }

}

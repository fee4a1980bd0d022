/*
 * Runs a device-side smart gateway on a singleton that drives NativeService and hands its events
 * to app code. Each public operation runs its matching *Sync method on an AsyncTask2 background
 * task. onPostExecute then updates deviceMap, notifies DeviceManagerListeners and calls the
 * caller's callback. Native events arrive through smartDeviceCallback, which SmartSdkCore receives
 * in the constructor. The callback finds the registered SmartDevice, asks its listener, and sends
 * the reply either to DeviceReporter or back to the native side, depending on the event's source
 * code. Every operation except startService returns ERR_USDK_UNSTARTED until sdkState is
 * STATE_STARTED, so startService must succeed first. bindWindowResults passes bind-window results
 * from the callback to a polling loop.
 */
package com.galdarix.uhome.smart.service;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galdarix.library.json.JsonArray;
import com.galdarix.library.json.JsonObject;
import com.galdarix.library.common.io.CloseUtil;
import com.galdarix.library.common.io.StreamUtil;
import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.AsyncTask2;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.common.util.ClientIdUtil;
import com.galdarix.library.net.protocol.util.AppInfoUtils;
import com.galdarix.library.common.util.NetworkListener;
import com.galdarix.library.common.util.NetworkMonitor;
import com.galdarix.uhome.base.api.ApiResult;
import com.galdarix.uhome.base.api.DataCallback;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.sequence.SequenceGenerator;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.smart.core.SmartDeviceCallback;
import com.galdarix.uhome.smart.core.SmartSdkCore;
import com.galdarix.uhome.smart.internal.PairArg;
import com.galdarix.uhome.smart.internal.SdkInitializer;
import com.galdarix.uhome.smart.device.DataPair;
import com.galdarix.uhome.smart.device.DeviceState;
import com.galdarix.uhome.smart.device.OpResponse;
import com.galdarix.uhome.smart.device.ReadResponse;
import com.galdarix.uhome.smart.device.SmartDevice;
import com.galdarix.uhome.smart.device.WriteResponse;
import com.galdarix.uhome.smart.device.listener.DeviceManagerListener;
import com.galdarix.uhome.smart.device.listener.SmartDeviceListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SmartDeviceService {

    /**
     * Old-rule device ids: one to sixteen uppercase letters or digits, checked in addDeviceSync
     * before toLongDevId adds the prefix.
     */
    private static final String devIdUpTo16Pattern = "[A-Z0-9]{1,16}";

    /**
     * Accepts both short ids and prefixed long ids of up to 32 characters; toLongDevId and
     * getDeviceById reject anything else.
     */
    private static final String devIdUpTo32Pattern = "[A-Z0-9]{1,32}";

    /**
     * New-rule device ids: exactly twelve uppercase letters or digits, to which addDeviceSync
     * prepends the prefix directly.
     */
    private static final String devId12Pattern = "[A-Z0-9]{12}";

    private static final int initialValue = 1;

    private static final int tryCount = 3;

    /**
     * Registered devices keyed by the id the native addDevice returned, which is also written back
     * into each SmartDevice. It is filled in addDevice's onPostExecute and emptied by delete and
     * stop. Lookups go through getDeviceById's suffix match, not a direct key lookup.
     */
    private ConcurrentHashMap<String, SmartDevice> deviceMap;

    /**
     * Starts as the ServiceContext context and is replaced by the Application passed to
     * startService. Later it supplies the client id, the SERVER_TYPE meta-data, the files
     * directory and the assets.
     */
    private Context appContext;

    /**
     * Guarded by this object's monitor in add, remove and copyListeners. Notifications always
     * iterate over a copy.
     */
    private ArrayList<DeviceManagerListener> deviceManagerListeners;

    /**
     * Moves UNSTART to STARTING to STARTED during a start, and back to UNSTART after a successful
     * stop. Each *Sync operation and each response handler checks for STARTED first.
     */
    private DeviceState sdkState;

    /**
     * Last cloud state reported by the native callback. stopService resets it to 0.
     */
    private int cloudState;

    /**
     * Held only around the STARTING check-and-set in startServiceSync. Two concurrent starts
     * therefore cannot both proceed, and the second gets ERR_USDK_STARTING.
     */
    private Object stateLock = new Object();

    /**
     * Created on the first start and set to null after a successful stop. While it is null,
     * getDevIdPrefix yields an empty prefix.
     */
    private SmartConfig smartConfig;

    /**
     * Keeps registerNetworkListener and unregisterNetworkListener idempotent, since a start
     * reported as OK can happen more than once.
     */
    private boolean networkListenerRegistered = false;

    /**
     * Allows only one native addDevice at a time. It is set under this object's lock and cleared
     * once the native call returns.
     */
    private boolean deviceAddInProgress;

    /**
     * Latest auth type and token from the native callback. It is replayed to each newly added
     * manager listener.
     */
    private AuthInfo authInfo;

    /**
     * Maps a bind-window sequence number to the text "err@devId". onBindWindow writes it, and
     * parseBindWindowResult removes it while polling.
     */
    private ConcurrentHashMap<String, String> bindWindowResults;

    /**
     * Receives every native event. Most per-device handlers find the device by suffix-matched id
     * and then its SmartDeviceListener, and drop the event with a warning if either is missing.
     * The from argument selects where a read, write or op reply goes: 3 sends it to
     * DeviceReporter, 8 sends it to NativeService.
     */
    private SmartDeviceCallback smartDeviceCallback = new SmartDeviceCallback() {

        String stripPrefix(String longDevId) {
            // replaceFirst treats the prefix as a regular expression and removes its first match.
            // With prefix "AB" and id "ABC7" the result is "C7".
            return longDevId.replaceFirst(getDevIdPrefix(), "");
        }

        @Override
        public void onDeviceRead(String devId, int sn, String name, int from) {
            // getDeviceById matches by suffix, so a native id with or without the prefix finds the
            // same device.
            SmartDevice device = getDeviceById(devId);
            if (device == null) {
                Logger.warning("SmartDevice <%s> not found ,so ignore this device read.", devId);
                return;
            }
            SmartDeviceListener listener = device.getDeviceListener();
            if (listener == null) {
                Logger.warning("SmartDevice <%s> listener is null,so ignore this device read.", devId);
                return;
            }
            // The listener answers synchronously on the callback's thread. handleReadResponse then
            // routes the reply in a background task.
            ReadResponse readRsp = listener.onRead(devId, sn, name);
            handleReadResponse(devId, name, readRsp, from);
        }

        @Override
        public void onDeviceWrite(String devId, int sn, String name, String value, int from) {
            SmartDevice device = getDeviceById(devId);
            if (device == null) {
                Logger.warning("SmartDevice <%s> not found ,so ignore this device write.", devId);
                return;
            }
            SmartDeviceListener listener = device.getDeviceListener();
            if (listener == null) {
                Logger.warning("SmartDevice <%s> listener is null,so ignore this device write.", devId);
                return;
            }
            WriteResponse writeRsp = listener.onWrite(devId, sn, name, value);
            handleWriteResponse(devId, writeRsp, from);
        }

        @Override
        public void onDeviceOp(String devId, int sn, String op, ArrayList<PairArg> pairs, int from) {
            SmartDevice device = getDeviceById(devId);
            if (device == null) {
                Logger.warning("SmartDevice <%s> not found ,so ignore this device op.", devId);
                return;
            }
            SmartDeviceListener listener = device.getDeviceListener();
            if (listener == null) {
                Logger.warning("SmartDevice <%s> listener is null,so ignore this device op.", devId);
                return;
            }
            // The native PairArg list becomes DataPair objects for the listener. A null list is
            // passed on as an empty one.
            List<DataPair> smartDevicePairs = convertPairs(pairs);
            OpResponse opRsp = listener.onOp(devId, sn, op, smartDevicePairs);
            handleOpResponse(devId, op, opRsp, from);
        }

        @Override
        public void onCloudState(int cloudState, int from) {
            // setCloudState notifies manager listeners only when the value actually changes.
            setCloudState(cloudState);
        }

        @Override
        public void onBusinessDown(String devId, String type, byte[] data, int from) {
            SmartDevice device = getDeviceById(devId);
            if (device == null) {
                Logger.warning("SmartDevice <%s> not found ,so ignore this business down.", devId);
                return;
            }
            SmartDeviceListener listener = device.getDeviceListener();
            if (listener == null) {
                Logger.warning("SmartDevice <%s> listener is null,so ignore this business down.", devId);
                return;
            }
            // The raw payload is handed on unchanged. No reply is sent from here.
            listener.onBusinessDown(devId, type, data);
        }

        @Override
        public void onKeyReport(String devId, String key, int len, int err, int sn, int from) {

        }

        @Override
        public void onCloudMsg(String devId, int err, int sn, int from) {
            SmartDevice device = getDeviceById(devId);
            if (device == null) {
                Logger.warning("SmartDevice <%s> not found ,so ignore this cloud msg.", devId);
                return;
            }
            SmartDeviceListener listener = device.getDeviceListener();
            if (listener == null) {
                Logger.warning("SmartDevice <%s> listener is null,so ignore this cloud msg.", devId);
                return;
            }
            listener.onCloudMsg(devId, err, sn);
        }

        @Override
        public void onStarting(int count, int from) {
            setSdkState(DeviceState.STATE_STARTING);
            if ((count - initialValue) % tryCount == 0) {
            }
        }

        @Override
        public void onStarted(int from) {
            setSdkState(DeviceState.STATE_STARTED);
        }

        @Override
        public void onBindWindow(String devId, String sn, int err, int from) {
            Logger.warning("SmartDevice notifyDeviceBindWindoww,devId <%s>,sn<%s>,err<%d>", devId, sn, err);
            SmartDevice device = getDeviceById(devId);
            if (device == null) {
                Logger.warning("SmartDevice <%s> not found ,so ignore this bind window.", devId);
                return;
            }
            // Stored only when the device is registered, and keyed by sn so that the polling loop
            // in bindWindowSync can claim it. For err 0 and devId "ABC7" the entry is "0@ABC7".
            bindWindowResults.put(sn, err + "@" + devId);
        }

        /**
         * Only events coming from source 3 are forwarded to the reporter.
         */
        @Override
        public void onDeviceEvent(String devId, int sn, int type, int from) {
            if (from != 3) {
                return;
            }
            // The reporter receives the id twice: as delivered, and with the prefix removed.
            reportDeviceEvent(devId, stripPrefix(devId), sn, type);
        }

        @Override
        public void onAuthToken(int authType, String authToken, int from) {
            // setAuthInfo compares the new pair with the stored one and notifies listeners only on
            // a change.
            setAuthInfo(new AuthInfo(authType, authToken));
        }
    };

    /**
     * Registered after a successful start and removed in stopServiceSync. Wi-Fi connect, Wi-Fi
     * change and Ethernet connect each restart the device gateway and refresh mDNS with no
     * callback. Disconnect and AP mode are only logged.
     */
    private NetworkListener networkListener = new NetworkListener() {

        @Override
        public void onWifiConnected() {
            Logger.debug("SmartdeviceService onConnectToWifi");
            // Each call starts its own background task. Each one returns ERR_USDK_UNSTARTED,
            // logged only, if the service is not running.
            restartDevGW(null);
            refreshMdns(null);
        }

        @Override
        public void onWifiChanged() {
            Logger.debug("SmartdeviceService onSwitchWifi");
            restartDevGW(null);
            refreshMdns(null);
        }

        @Override
        public void onEthernetConnected() {
            Logger.debug("SmartdeviceService onConnectToETHERNET");
            restartDevGW(null);
            refreshMdns(null);
        }

        @Override
        public void onWifiDisconnected() {
            Logger.debug("SmartdeviceService onNetWorkDisConnect");
        }

        @Override
        public void onApModeEnabled() {
            Logger.debug("SmartdeviceService onNetWorkApEnable");
        }
    };

    private int maxRetries = tryCount;

    /**
     * Taken once, when the singleton is built.
     */
    private NativeService nativeService = NativeService.getInstance();

    /**
     * Holder idiom: the JVM builds the instance when getInstance first touches this class, and
     * class initialisation runs it only once.
     */
    private static class SingletonHolder {
        private static SmartDeviceService instance = new SmartDeviceService();
    }

    private SmartDeviceService() {
        // The state exists before the SDK is initialised, because callbacks may read it.
        setSdkState(DeviceState.STATE_UNSTART);
        deviceMap = new ConcurrentHashMap<>();
        appContext = ServiceContext.getInstance().getContext();
        bindWindowResults = new ConcurrentHashMap<>();
        deviceManagerListeners = new ArrayList<>();
        SdkInitializer.init();
        // Field initialisers run before the constructor body, so smartDeviceCallback is already
        // built when it is registered here.
        SmartSdkCore.getInstance().registerCallback(smartDeviceCallback);
    }

    public static SmartDeviceService getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Add a device manager listener
     * @param deviceManagerListener
     */
    public synchronized void addDeviceManagerListener(final DeviceManagerListener deviceManagerListener) {
        if (deviceManagerListener == null) {
            return;
        }
        // Duplicates are not filtered, so a listener added twice receives every notification
        // twice.
        deviceManagerListeners.add(deviceManagerListener);
        // Replay the current devices and auth token to all listeners
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                // notifyDeviceAdd sends to every listener in the current copy. Listeners already
                // registered therefore get these device adds again too, along with the auth token
                // below.
                for (SmartDevice dev : getDevices()) {
                    notifyDeviceAdd(dev.getDevId());
                }
                // authInfo is read when the task runs, so the replay carries the newest token, not
                // the one present at registration.
                if (authInfo != null) {
                    notifyDeviceAuthToken(authInfo);
                }
            }
        });
    }

    /**
     * Remove a device manager listener
     * @param deviceManagerListener
     */
    public synchronized void removeDeviceManagerListener(DeviceManagerListener deviceManagerListener) {
        if (deviceManagerListener != null) {
            // ArrayList.remove drops only the first matching entry.
            deviceManagerListeners.remove(deviceManagerListener);
        }
    }

    /**
     * Returns the prefixed id, or null for an empty id or one outside the 32-character pattern. An
     * id of up to 16 characters becomes prefix plus id: prefix "AB" and "C7" give "ABC7". A longer
     * id is returned unchanged if it already starts with the prefix. Otherwise its last 16
     * characters are tested as a suffix of the prefix, giving prefix plus those characters on a
     * match and null otherwise. addDeviceSync passes only ids of up to 16 characters.
     */
    private String toLongDevId(String devId) {
        if (TextUtils.isEmpty(devId) || !devId.matches(devIdUpTo32Pattern)) {
            return null;
        }
        int len = devId.length();
        if (len <= 16) {
            devId = getDevIdPrefix() + devId.toUpperCase();
        } else {
            String pre = getDevIdPrefix();
            if (!devId.startsWith(pre)) {
                String realPre = devId.substring(len - 16);
                if (pre.endsWith(realPre.toUpperCase())) {
                    devId = getDevIdPrefix() + devId.substring(len - 16).toUpperCase();
                } else {
                    devId = null;
                }
            }
        }
        return devId;
    }

    private void reportSinglePair(String devId, String name, String value) {
        ArrayList<DataPair> pairList = new ArrayList<>(1);
        pairList.add(new DataPair(name, value));
        reportStatusSync(devId, pairList);
    }

    /**
     * Get device id prefix
     *
     * @return
     */
    public String getDevIdPrefix() {
        // The prefix comes from the client id set during startServiceSync. Before a start, or
        // after a successful stop, it is empty.
        return smartConfig == null ? "" : smartConfig.devIdPrefix;
    }

    /**
     * A repeated state is only logged. This setter takes no lock itself; the STARTING transition
     * is protected by stateLock in startServiceSync.
     */
    protected void setSdkState(DeviceState state) {
        if (state == sdkState) {
            Logger.info("SDKState not change!");
        } else {
            sdkState = state;
        }
    }

    public DeviceState getSdkState() {
        return sdkState;
    }

    /**
     * The field starts at 0, so a first report of 0 notifies nobody, while a report of 1 notifies
     * every listener.
     */
    protected void setCloudState(int cloudState) {
        if (cloudState == this.cloudState) {
            Logger.info("CloudState not change!");
        } else {
            this.cloudState = cloudState;
            // Runs on the thread that reported the change. notifyCloudState calls listeners
            // directly rather than through the worker.
            notifyCloudState(this.cloudState);
        }
    }

    /**
     * Get cloud connection status
     *
     * @return
     */
    public int getCloudState() {
        return this.cloudState;
    }

    /**
     * Get the currently registered device list.
     *
     * @return
     */
    public ArrayList<SmartDevice> getDevices() {
        // A snapshot copy, so callers can iterate while devices are added or removed.
        return new ArrayList<>(deviceMap.values());
    }

    /**
     * Get the registered device object
     *
     * @param devId
     * @return
     */
    public SmartDevice getDeviceById(String devId) {
        // Returns the first registered device whose id ends with devId, in the map's iteration
        // order. "C7" and "ABC7" both find the device stored as "ABC7". A short id that ends
        // several stored ids returns whichever comes first.
        if (devId == null || !devId.matches(devIdUpTo32Pattern)) {
            Logger.error("getDeviceById error,devId<%s> is invalid.", devId);
            return null;
        }
        for (SmartDevice device : getDevices()) {
            // Devices without an id cannot take part in the suffix match.
            if (TextUtils.isEmpty(device.getDevId())) {
                continue;
            }
            String deviceId = device.getDevId();
            if (deviceId.endsWith(devId)) {
                return device;
            }
        }
        Logger.error("getDeviceById error,not found device<%s> in device map.", devId);
        return null;
    }

    /**
     * Get the current device auth token.
     *
     * @return
     */
    public String getAuthToken() {
        // The field is read once into a local, so a concurrent setAuthInfo cannot change it
        // between the null check and the read.
        AuthInfo info = authInfo;
        return info == null ? null : info.getAuthTokenValue();
    }

    public void setAuthInfo(AuthInfo newAuthInfo) {
        // Listeners hear only a real change: the same object, or an equal type and token, is
        // ignored. Passing null while a token is stored clears it, and notifyDeviceAuthToken then
        // just logs a warning.
        if (newAuthInfo == authInfo) {
            Logger.info("device authToken not change!");
        } else if (authInfo != null && authInfo.isSameAuth(newAuthInfo)) {
            Logger.info("device authToken not change!");
        } else {
            authInfo = newAuthInfo;
            notifyDeviceAuthToken(authInfo);
        }
    }

    /**
     * Returns OK at once if already started, and rejects a context that is not an Application. It
     * then claims STARTING under stateLock, builds the config, ensures the working folder, and
     * starts the native service. The state ends as STARTED on an OK result and UNSTART on any
     * other.
     */
    private ErrorConst startServiceSync(Context context, String domain, int port) {
        ErrorConst ret;

        if (DeviceState.STATE_STARTED == getSdkState()) {
            Logger.debug("tryStartService server is already running");
            ret = ErrorConst.RET_USDK_OK;
        } else if (context == null || !(context instanceof Application)) {
            Logger.error("tryStartService context is invalid.");
            ret = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else {
            synchronized (stateLock) {
                // A second caller arriving during a start gets ERR_USDK_STARTING instead of
                // waiting for it.
                if (DeviceState.STATE_STARTING == getSdkState()) {
                    Logger.debug("SDK is starting : " + android.os.Process.myPid());
                    return ErrorConst.ERR_USDK_STARTING;
                }
                setSdkState(DeviceState.STATE_STARTING);
            }
            //获取config参数
            this.appContext = context;
            // The config survives between starts unless a successful stopService has set it to
            // null.
            if (this.smartConfig == null) {
                this.smartConfig = new SmartConfig();
            }

            // Every long device id built later is this client-id-based prefix followed by the
            // device's own id.
            this.smartConfig.devIdPrefix = ClientIdUtil.getShortClientId(appContext);

            String serverType = AppInfoUtils.getMetaDataString(appContext, "SERVER_TYPE");
            // A missing or empty SERVER_TYPE meta-data value falls back to "default".
            this.smartConfig.serverType = TextUtils.isEmpty(serverType) ? "default" : serverType;

            Logger.debug("Init SmartConfig : " + this.smartConfig.toString());

            // The native service gets a "com.galdarix.uhome.smart" folder under the app's files
            // directory as its path, and the folder is created if it is absent.
            String path = appContext.getFilesDir().getAbsolutePath();
            File dirFile = new File(String.format("%s/%s", path, "com.galdarix.uhome.smart"));
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }

            Logger.debug("SmartDeviceService tryStartService <%s>", dirFile.getPath());

            // The native service receives the working folder and the same prefix that toLongDevId
            // and addDeviceSync use.
            int nativeRet = nativeService.startService(domain, port, dirFile.getPath(), this.smartConfig.devIdPrefix);

            Logger.debug("SmartDeviceService tryStartService  ret %d ", nativeRet);
            ret = ErrorConst.getErrorConstById(nativeRet);
            // ErrorConst.getErrorConstById maps the native integer to the enum used everywhere in
            // this class.
            setSdkState(ret == ErrorConst.RET_USDK_OK ? DeviceState.STATE_STARTED : DeviceState.STATE_UNSTART);
        }
        return ret;
    }

    /**
     * Copies an asset from the "com.galdarix.uhome.smart" asset folder into des. IO errors are
     * printed and swallowed, and the stream is closed in every case.
     */
    private void copyAssetFile(String src, File des) {
        InputStream is = null;
        AssetManager assetManager = appContext.getAssets();
        Logger.debug("begin to copy file:%s", des);
        try {
            is = assetManager.open(String.format("%s/%s", "com.galdarix.uhome.smart", src));
            StreamUtil.copy(is, des);
            Logger.debug("copy file:%s done.", des.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            CloseUtil.closeQuietly(is);
        }
    }

    private boolean execCommand(String cmd) {
        boolean ret = true;
        try {
            Logger.debug("Runtime exec: %s", cmd);
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Start SDK service
     *
     * @param context
     * @param callback
     */
    public void startService(final Context context, final String domain, final int port,
                             final ResultCallback callback) {
        // The network listener is registered only on an OK result. An "already running" start also
        // returns OK, and the flag stops a second registration.
        new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return startServiceSync(context, domain, port);
            }

            @Override
            protected void onPostExecute(ErrorConst ret) {
                if (ret == ErrorConst.RET_USDK_OK) {
                    registerNetworkListener();
                }
                if (callback == null) {
                    Logger.info("startService callback is null,so give up this callback.");
                } else {
                    callback.onResult(ret);
                }
            }
        }.execute();
    }

    private ErrorConst stopServiceSync() {
        ErrorConst ret;
        // Anything other than STARTED, including STARTING, is treated as already stopped and
        // returns OK without touching the native side.
        if (getSdkState() != DeviceState.STATE_STARTED) {
            Logger.debug("tryStopService server is already stopped");
            ret = ErrorConst.RET_USDK_OK;
        } else {
            List<SmartDevice> currentDevices = getDevices();
            for (SmartDevice device : currentDevices) {
                // delDeviceSync needs the STARTED state, which still holds here because the state
                // changes only after the native stop. Its result is not checked; the device is
                // removed and announced regardless.
                delDeviceSync(device.getDevId());
                deviceMap.remove(device.getDevId());
                notifyDeviceDel(device.getDevId());
            }
            // Network events stop triggering gateway restarts before the native service is
            // stopped.
            unregisterNetworkListener();

            Logger.debug("SmartDeviceService tryStopService");
            int nativeRet = nativeService.stopService();
            Logger.debug("SmartDeviceService tryStopService ret %d", nativeRet);
            ret = ErrorConst.getErrorConstById(nativeRet);
            // A failed native stop leaves the state at STARTED, so a later stopService tries
            // again.
            setSdkState(ret == ErrorConst.RET_USDK_OK ? DeviceState.STATE_UNSTART : DeviceState.STATE_STARTED);
        }
        return ret;
    }

    /**
     * Stop SDK service
     *
     * @param callback
     */
    public void stopService(final ResultCallback callback) {
        new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return stopServiceSync();
            }

            @Override
            protected void onPostExecute(ErrorConst ret) {
                if (ErrorConst.RET_USDK_OK == ret) {
                    // The sync step has already removed and announced each device it found. This
                    // loop covers any devices still left in the map at this point.
                    for (SmartDevice device : getDevices()) {
                        notifyDeviceDel(device.getDevId());
                    }
                    deviceMap.clear();
                    // Listeners hear about the reset only if the cloud state was not already 0.
                    setCloudState(0);
                    // A later start builds a fresh config and a new prefix.
                    smartConfig = null;
                }
                if (callback == null) {
                    Logger.info("stopService callback is null,so give up this callback.");
                } else {
                    callback.onResult(ret);
                }
            }
        }.execute();
    }

    /**
     * A copy taken under the lock that add and remove hold, so a listener added or removed
     * meanwhile cannot break a notification's loop.
     */
    private synchronized ArrayList<DeviceManagerListener> copyListeners() {
        return new ArrayList<>(deviceManagerListeners);
    }

    private void notifyCloudState(int cloudState) {
        for (final DeviceManagerListener listener : copyListeners()) {
            Logger.debug("notifyCloudState to <%s> with <%d>", listener, cloudState);
            listener.onStateChange(cloudState);
        }
    }

    private void notifyDeviceAdd(final String devId) {
        for (final DeviceManagerListener listener : copyListeners()) {
            // One runnable per listener goes to the MainThreadExecutor worker, so listeners hear
            // of device changes after this method returns.
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("notifyDeviceAdd to <%s> with <%s>", listener, devId);
                    listener.onDeviceAdd(devId);
                }
            });
        }
    }

    private void notifyDeviceDel(final String devId) {
        for (final DeviceManagerListener listener : copyListeners()) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("notifyDeviceDel to <%s> with <%s>", listener, devId);
                    listener.onDeviceRemove(devId);
                }
            });
        }
    }

    private void notifyDeviceAuthToken(final AuthInfo authInfo) {
        if (authInfo == null) {
            Logger.warning("notifyDeviceAuthToken with null info");
        } else {
            for (final DeviceManagerListener listener : copyListeners()) {
                MainThreadExecutor.startWorker().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        // The token value is masked in the log. Only the auth type is printed.
                        Logger.debug("notifyDeviceAuthToken to <%s> with st<%d> token<%s>", listener, authInfo.getAuthType(),
                                "***");
                        listener.onAuthToken(authInfo.getAuthType(), authInfo.getAuthTokenValue());
                    }
                });
            }
        }
    }

    /**
     * The checks run in this order: the service is running, the device is not null, the id fits
     * its rule, the long id is not already registered, and no other add is in progress. Only then
     * does the native add run. The result's data is the id the native side assigned, and it is
     * null on every error.
     */
    private ApiResult<String> addDeviceSync(SmartDevice device, boolean driver) {
        ApiResult<String> apiResult = new ApiResult<String>();
        if (DeviceState.STATE_STARTED != getSdkState()) {
            Logger.debug("tryAddDevice server is not running");
            apiResult.setError(ErrorConst.ERR_USDK_UNSTARTED);
            apiResult.setData(null);
        } else if (device == null) {
            Logger.error("tryAddDevice server is not running");
            apiResult.setError(ErrorConst.ERR_USDK_INVALID_PARAM);
            apiResult.setData(null);
        } else {
            String longDevId;
            String devId = device.getDevId();
            // Old-rule ids of 1 to 16 characters get the prefix through toLongDevId. New-rule ids
            // must be exactly 12 characters and get the prefix directly. With prefix "AB",
            // "0A1B2C3D4E5F" becomes "AB0A1B2C3D4E5F".
            if (device.isOldDevIdRule()) {
                //仅支持 1 到 16 位
                if (devId == null || !devId.matches(devIdUpTo16Pattern)) {
                    Logger.error("tryAddDevice device devId<%s> is invalid.", devId);
                    apiResult.setError(ErrorConst.ERR_USDK_INVALID_PARAM);
                    apiResult.setData(null);
                    return apiResult;
                }
                longDevId = toLongDevId(devId);
            } else {
                if (devId == null || !devId.matches(devId12Pattern)) {
                    Logger.error("tryAddDevice device devId<%s> is invalid.", devId);
                    apiResult.setError(ErrorConst.ERR_USDK_INVALID_PARAM);
                    apiResult.setData(null);
                    return apiResult;
                }
                longDevId = getDevIdPrefix() + devId;
            }

            if (longDevId == null) {
                Logger.error("tryAddDevice error, device devId<%s> is invalid.", devId);
                apiResult.setError(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND);
                apiResult.setData(null);
            } else if (getDeviceById(longDevId) != null) {
                Logger.error("tryAddDevice error, device devId<%s> device already added.", longDevId);
                apiResult.setError(ErrorConst.ERR_USDK_UGW_DEVICE_ALREADY_ADD);
                apiResult.setData(null);
            } else {
                // A concurrent add is refused with ERR_USDK_UGW_DEVICE_ADDING rather than queued.
                synchronized (this) {
                    if (deviceAddInProgress) {
                        Logger.error("tryAddDevice error, add is going");
                        apiResult.setError(ErrorConst.ERR_USDK_UGW_DEVICE_ADDING);
                        apiResult.setData(null);
                        return apiResult;
                    }
                    deviceAddInProgress = true;
                }
                String mac = device.getUplusId();
                String sw = device.getSwVersion();
                String hw = device.getHwVersion();
                String key = device.getKey();

                Logger.debug("tryAddDevice <%s,%s,%s,%s,%s> isAuthDevice %s", longDevId, mac, sw, hw, "***", driver);
                // The native side returns the id under which the device is stored and addressed
                // from now on. An empty or null string counts as failure.
                String dev = nativeService.addDevice(longDevId, mac, sw, hw, key, driver);
                Logger.debug("tryAddDevice <%s,%s,%s,%s,%s> isAuthDevice %s ret %s.", longDevId, mac, sw, hw,
                        "***", driver, dev);

                // The flag is cleared before the result is examined, so a failed add does not
                // block the next one.
                this.deviceAddInProgress = false;

                if (TextUtils.isEmpty(dev)) {
                    apiResult.setError(ErrorConst.ERR_INTERNAL);
                    apiResult.setData(null);
                } else {
                    apiResult.setError(ErrorConst.RET_USDK_OK);
                    apiResult.setData(dev);
                }
            }
        }
        return apiResult;
    }

    /**
     * Add device
     *
     * @param device
     * @param callback
     */
    public void addDevice(final SmartDevice device, final boolean isAuthDevice, final DataCallback<String> callback) {
        new AsyncTask2<Void, Void, ApiResult<String>>() {
            @Override
            protected ApiResult<String> doInBackground2(Void... params) {
                return addDeviceSync(device, isAuthDevice);
            }

            @Override
            protected void onPostExecute(ApiResult<String> result) {
                if (ErrorConst.RET_USDK_OK == result.getError()) {
                    // The device takes the native-assigned id, and the map key uses that same id,
                    // so later suffix lookups and deletes agree.
                    device.setDevId(result.getData());
                    deviceMap.put(result.getData(), device);
                    notifyDeviceAdd(result.getData());
                }
                if (callback == null) {
                    Logger.info("addDevice callback is null,so give up this callback.");
                } else {
                    callback.onResult(result);
                }
            }
        }.execute();
    }

    /**
     * Finds the device by suffix match and deletes it on the native side under its stored id. It
     * returns that stored id as data even when the native call fails, so delDevice can remove the
     * right map key when the caller passed a short id.
     */
    private ApiResult<String> delDeviceSync(final String devId) {
        ApiResult<String> result = new ApiResult<String>();
        if (DeviceState.STATE_STARTED != getSdkState()) {
            Logger.debug("tryDelDevice error, server is not running");
            result.setError(ErrorConst.ERR_USDK_UNSTARTED);
            result.setData(null);
        } else {

            SmartDevice storageDevice = getDeviceById(devId);
            if (storageDevice == null) {
                Logger.error("tryDelDevice error, device devId<%s> is invalid.", devId);
                result.setError(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND);
                result.setData(null);
            } else {
                String fixedDevId = storageDevice.getDevId();
                Logger.debug("tryDelDevice fixedDevId <%s>", fixedDevId);
                int nativeRet = nativeService.delDevice(fixedDevId);
                Logger.debug("tryDelDevice fixedDevId <%s> ret %d", fixedDevId, nativeRet);

                result.setError(ErrorConst.getErrorConstById(nativeRet));
                result.setData(storageDevice.getDevId());
            }
        }
        return result;
    }

    /**
     * Delete the device by id
     *
     * @param devId
     * @param callback
     */
    public void delDevice(final String devId, final DataCallback<String> callback) {
        new AsyncTask2<Void, Void, ApiResult<String>>() {
            @Override
            protected ApiResult<String> doInBackground2(Void... params) {
                return delDeviceSync(devId);
            }

            @Override
            protected void onPostExecute(ApiResult<String> result) {
                if (ErrorConst.RET_USDK_OK == result.getError()) {
                    // Removal and notification happen only when the native delete succeeded;
                    // otherwise the device stays registered.
                    deviceMap.remove(result.getData());
                    notifyDeviceDel(result.getData());
                }
                if (callback == null) {
                    Logger.info("delDevice callback is null,so give up this callback.");
                } else {
                    callback.onResult(result);
                }
            }
        }.execute();
    }

    /**
     * Runs only with the service started and a non-empty pair list. The pairs go first to
     * DeviceReporter and then, as a JSON array of name and value objects, to the native side. The
     * returned code reflects only the native call.
     */
    private ErrorConst reportStatusSync(final String devId, final List<DataPair> pairList) {
        ErrorConst returnValue;
        if (DeviceState.STATE_STARTED != getSdkState()) {
            Logger.debug("tryReportStatus error, server is not running");
            returnValue = ErrorConst.ERR_USDK_UNSTARTED;
        } else if (pairList == null || pairList.isEmpty()) {
            Logger.error("tryReportStatus error, pairList<%s> is invalid.", pairList);
            returnValue = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else {
            SmartDevice storageDevice = getDeviceById(devId);
            if (storageDevice == null) {
                Logger.error("tryReportStatus error, device devId<%s> is invalid.", devId);
                returnValue = ErrorConst.ERR_USDK_DEVICE_NOT_FOUND;
            } else {
                String fixedDevId = storageDevice.getDevId();
                // DeviceReporter receives the status even if the native report then fails.
                DeviceReporter.getInstance().reportStatus(fixedDevId, pairList);
                String jsonData = toJson(pairList);
                Logger.debug("tryReportStatus fixedDevId <%s> json <%s>", fixedDevId, jsonData);

                int nativeRet = nativeService.reportStatus(fixedDevId, jsonData);
                Logger.debug("tryReportStatus fixedDevId <%s> json <%s> ret <%d>: ", fixedDevId, jsonData, nativeRet);

                returnValue = ErrorConst.getErrorConstById(nativeRet);
            }
        }
        return returnValue;
    }

    /**
     * Report device status
     *
     * @param devId
     * @param pairList
     * @param callback
     */
    public void reportStatus(final String devId, final List<DataPair> pairList, final ResultCallback callback) {
        new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return reportStatusSync(devId, pairList);
            }

            @Override
            protected void onPostExecute(ErrorConst result) {
                if (callback == null) {
                    Logger.info("reportStatus callback is null,so give up this callback.");
                } else {
                    callback.onResult(result);
                }
            }
        }.execute();
    }

    /**
     * Follows the same path as reportStatusSync, using the alarm variants of DeviceReporter and
     * NativeService.
     */
    private ErrorConst reportAlarmSync(final String devId, final List<DataPair> pairList) {
        ErrorConst returnValue;
        if (DeviceState.STATE_STARTED != getSdkState()) {
            Logger.debug("tryReportAlarm error, server is not running");
            returnValue = ErrorConst.ERR_USDK_UNSTARTED;
        } else if (pairList == null || pairList.isEmpty()) {
            Logger.error("tryReportAlarm error, pairList<%s> is invalid.", pairList);
            returnValue = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else {
            SmartDevice storageDevice = getDeviceById(devId);
            if (storageDevice == null) {
                Logger.error("tryReportAlarm error, device devId<%s> is invalid.", devId);
                returnValue = ErrorConst.ERR_USDK_DEVICE_NOT_FOUND;
            } else {
                String fixedDevId = storageDevice.getDevId();
                DeviceReporter.getInstance().reportAlarm(fixedDevId, pairList);
                String strData = toJson(pairList);
                Logger.debug("tryReportAlarm fixedDevId <%s> json <%s>", fixedDevId, strData);
                int nativeRet = nativeService.reportAlarm(fixedDevId, strData);
                Logger.debug("tryReportAlarm fixedDevId <%s> json <%s> ret <%d>.", fixedDevId, strData, nativeRet);

                returnValue = ErrorConst.getErrorConstById(nativeRet);
            }
        }
        return returnValue;
    }

    /**
     * Report an alarm
     *
     * @param pairList
     */
    public void reportAlarm(final String devId, final List<DataPair> pairList, final ResultCallback callback) {
        new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return reportAlarmSync(devId, pairList);
            }

            @Override
            protected void onPostExecute(ErrorConst result) {
                if (callback == null) {
                    Logger.info("reportAlarm callback is null,so give up this callback.");
                } else {
                    callback.onResult(result);
                }
            }
        }.execute();
    }

    /**
     * No check is made on typeId or data. The length passed is String.length(), a count of UTF-16
     * characters.
     */
    private ErrorConst reportBigDataSync(final String devId, final String typeId, final String data) {
        ErrorConst returnValue;
        if (DeviceState.STATE_STARTED != getSdkState()) {
            Logger.debug("tryReportBigData error, server is not running");
            returnValue = ErrorConst.ERR_USDK_UNSTARTED;
        } else {
            SmartDevice storageDevice = getDeviceById(devId);
            if (storageDevice == null) {
                Logger.error("tryReportBigData error, device devId<%s> device already added.", devId);
                returnValue = ErrorConst.ERR_USDK_DEVICE_NOT_FOUND;
            } else {
                String fixedDevId = storageDevice.getDevId();
                DeviceReporter.getInstance().reportBigData(fixedDevId, typeId, data);
                Logger.debug("tryReportBigData <%s,%s,%s> ", fixedDevId, typeId, data);
                int nativeRet = nativeService.reportBigData(fixedDevId, typeId, data, data.length());
                Logger.debug("tryReportBigData <%s,%s,%s> ret %d. ", fixedDevId, typeId, data, nativeRet);
                returnValue = ErrorConst.getErrorConstById(nativeRet);
            }
        }
        return returnValue;
    }

    /**
     * Report big data.
     *
     * @param typeId
     * @param data
     * @param callback
     */
    public void reportBigData(final String devId, final String typeId, final String data, final ResultCallback callback) {
        new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return reportBigDataSync(devId, typeId, data);
            }

            @Override
            protected void onPostExecute(ErrorConst result) {
                if (callback == null) {
                    Logger.info("reportBigData callback is null,so give up this callback.");
                } else {
                    callback.onResult(result);
                }
            }
        }.execute();
    }

    /**
     * The timeout is in seconds and must be between 5 and 120 inclusive. A fresh sequence number
     * tags this request. The native bindWindow call and the later wait for onBindWindow share the
     * single budget.
     */
    private ErrorConst bindWindowSync(final String devId, final int timeout) {
        ErrorConst ret;
        if (DeviceState.STATE_STARTED != getSdkState()) {
            Logger.debug("tryBindWindow server is not running");
            ret = ErrorConst.ERR_USDK_UNSTARTED;
        } else if (timeout > 120 || timeout < 5) {
            Logger.debug("tryBindWindow error, timeout invalid <%d>", timeout);
            ret = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else {
            SmartDevice storageDevice = getDeviceById(devId);
            if (storageDevice == null) {
                Logger.error("tryBindWindow error, device devId<%s> is invalid.", devId);
                ret = ErrorConst.ERR_USDK_DEVICE_NOT_FOUND;
            } else {
                String fixedDevId = storageDevice.getDevId();
                // The sequence number is the key that onBindWindow later stores its result under.
                String sn = String.valueOf(SequenceGenerator.getInstance().next());
                long startTime = System.currentTimeMillis();
                Logger.debug("tryBindWindow <%s,%s> ", fixedDevId, sn);
                int nativeRet = nativeService.bindWindow(fixedDevId, sn);
                Logger.debug("tryBindWindow <%s,%s> ret %d. ", fixedDevId, sn, nativeRet);
                long usedTime = (System.currentTimeMillis() - startTime);
                // The timeout is in seconds. For a timeout of 10 the budget is 10000 ms. If
                // bindWindow took 10200 ms, the remainder is -200 and the result is
                // ERR_USDK_TIMEOUT, whatever the native code returned; an accepted window then
                // waits the remainder for its result (onBindWindow).
                long remainTime = timeout * 1000 - usedTime;
                if (remainTime <= 0) {
                    ret = ErrorConst.ERR_USDK_TIMEOUT;
                } else {
                    ret = ErrorConst.getErrorConstById(nativeRet);
                    if (ret == ErrorConst.RET_USDK_OK) {
                        // The native call only accepts the window. The final result arrives
                        // asynchronously through onBindWindow.
                        ret = parseBindWindowResult(remainTime, fixedDevId, sn);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Polls bindWindowResults every 500 ms until the entry for key appears or the deadline passes.
     * The first check happens immediately. The last check can come up to one sleep after the
     * deadline, because the loop only times out once the remaining time is negative.
     */
    private ErrorConst parseBindWindowResult(long timeout, String devId, String key) {
        ErrorConst ret;
        Logger.info("parseBindWindResult remainTime:%d,devId:%s,sn:%s", timeout, devId, key);
        long endTime = System.currentTimeMillis() + timeout;
        while (true) {
            // remove claims the entry. An entry for this key whose device id does not match is
            // discarded, and polling continues until timeout.
            String result = bindWindowResults.remove(key);
            if (!TextUtils.isEmpty(result) && result.endsWith(devId)) {
                String[] data = result.split("@");
                // The text before "@" is the integer error onBindWindow stored: "0@ABC7" gives 0,
                // which is then mapped to ErrorConst.
                int err = Integer.parseInt(data[0]);
                ret = ErrorConst.getErrorConstById(err);
                break;
            }

            long remainTime = endTime - System.currentTimeMillis();
            if (remainTime < 0) {
                Logger.info("bind widows error , not find key : %s ", key);
                ret = ErrorConst.ERR_USDK_TIMEOUT;
                break;
            }
            SystemClock.sleep(500);
        }
        return ret;
    }

    public void bindWindow(final String devId, final int timeout, final ResultCallback callback) {
        new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return bindWindowSync(devId, timeout);
            }

            @Override
            protected void onPostExecute(ErrorConst result) {
                if (callback == null) {
                    Logger.info("bindWindow callback is null,so give up this callback.");
                } else {
                    callback.onResult(result);
                }
            }
        }.execute();
    }

    private ErrorConst businessUpSync(final String devId, final String cmdName, final byte[] data) {
        ErrorConst ret;
        if (DeviceState.STATE_STARTED != getSdkState()) {
            Logger.debug("tryBusinessUp error, server is not running");
            ret = ErrorConst.ERR_USDK_UNSTARTED;
        } else {
            SmartDevice storageDevice = getDeviceById(devId);
            if (storageDevice == null) {
                Logger.error("tryBusinessUp error, device devId<%s> is invalid.", devId);
                ret = ErrorConst.ERR_USDK_DEVICE_NOT_FOUND;
            } else {
                String fixedDevId = storageDevice.getDevId();
                Logger.debug("tryBusinessUp <%s,%s> ", fixedDevId, cmdName);
                // The byte count is passed alongside the array.
                int nativeRet = nativeService.businessUp(fixedDevId, cmdName, data, data.length);
                Logger.debug("tryBusinessUp <%s,%s> ret %d. ", fixedDevId, cmdName, nativeRet);

                ret = ErrorConst.getErrorConstById(nativeRet);
            }
        }
        return ret;
    }

    /**
     * Send business data up from the device side
     *
     * @param cmdName
     * @param data
     * @param callback
     */
    public void businessUp(final String devId, final String cmdName, final byte[] data, final ResultCallback callback) {
        new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return businessUpSync(devId, cmdName, data);
            }

            @Override
            protected void onPostExecute(ErrorConst result) {
                if (callback == null) {
                    Logger.info("businessUp callback is null,so give up this callback.");
                } else {
                    callback.onResult(result);
                }
            }
        }.execute();
    }

    /**
     * Asks the native side to refresh mDNS. The network listener also calls this after each
     * reconnect.
     */
    private ErrorConst refreshMdnsSync() {
        ErrorConst ret;

        if (DeviceState.STATE_STARTED != getSdkState()) {
            Logger.debug("tryRefreshMdns error, server is not running");
            ret = ErrorConst.ERR_USDK_UNSTARTED;
        } else {
            Logger.debug("tryRefreshMdns ");
            int nativeRet = nativeService.refreshMdns();
            Logger.debug("tryRefreshMdns <%s>", nativeRet);
            ret = ErrorConst.getErrorConstById(nativeRet);
        }
        return ret;
    }

    /**
     * 手动刷新MDNS
     */
    public void refreshMdns(final ResultCallback callback) {
        new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return refreshMdnsSync();
            }

            @Override
            protected void onPostExecute(ErrorConst result) {
                if (callback == null) {
                    Logger.info("refreshMdns callback is null,so give up this callback.");
                } else {
                    callback.onResult(result);
                }
            }
        }.execute();
    }

    /**
     * Asks the native side to restart the device gateway. The network listener calls this together
     * with refreshMdns.
     */
    private ErrorConst restartDevGWSync() {
        ErrorConst ret;

        if (DeviceState.STATE_STARTED != getSdkState()) {
            Logger.debug("tryRefreshMdns error, server is not running");
            ret = ErrorConst.ERR_USDK_UNSTARTED;
        } else {
            Logger.debug("tryRestartDevGW ");
            int nativeRet = nativeService.restartDevGW();
            Logger.debug("tryRestartDevGW <%s>", nativeRet);
            ret = ErrorConst.getErrorConstById(nativeRet);
        }
        return ret;
    }

    /**
     * 手动重启DevGW
     */
    public void restartDevGW(final ResultCallback callback) {
        new AsyncTask2<Void, Void, ErrorConst>() {
            @Override
            protected ErrorConst doInBackground2(Void... params) {
                return restartDevGWSync();
            }

            @Override
            protected void onPostExecute(ErrorConst result) {
                if (callback == null) {
                    Logger.info("restartDevGW callback is null,so give up this callback.");
                } else {
                    callback.onResult(result);
                }
            }
        }.execute();
    }

    /**
     * Sends a listener's read answer on a background task and drops it if the service is no longer
     * started. Source 3 goes to DeviceReporter with the requested name. Source 8 is answered to
     * NativeService with the sequence number, name and error from the response. Any other source
     * is ignored.
     */
    private void handleReadResponse(final String devId, final String name, final ReadResponse readResp, final int from) {
        new AsyncTask2<Void, Void, Void>() {
            @Override
            protected Void doInBackground2(Void... params) {
                if (DeviceState.STATE_STARTED != getSdkState()) {
                    Logger.debug("SmartDeviceService readRsp failed , sdk not start!");
                } else {
                    switch (from) {
                        case 3:
                            DeviceReporter.getInstance().handleReadResponse(devId, name, readResp);
                            break;
                        case 8:
                            Logger.debug("SmartDeviceService readRsp <%s,%d%s%d> ", devId, readResp.getSn(),
                                    readResp.getName(), readResp.getErr());
                            int nativeRet = nativeService.replyRead(devId, readResp.getSn(),
                                    readResp.getName(), readResp.getErr());
                            Logger.debug("SmartDeviceService readRsp <%s,%d%s%d> ret : ", devId, readResp.getSn(),
                                    readResp.getName(), readResp.getErr(), nativeRet);
                            break;
                        default:
                            break;
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Routes a write answer the same way as reads: source 3 to DeviceReporter, source 8 to
     * NativeService.replyWrite with the sequence number and error, anything else ignored.
     */
    private void handleWriteResponse(final String devId, final WriteResponse writeResp, final int from) {
        new AsyncTask2<Void, Void, Void>() {
            @Override
            protected Void doInBackground2(Void... params) {
                if (DeviceState.STATE_STARTED != getSdkState()) {
                    Logger.debug("SmartDeviceService writeRsp failed , sdk not start!");
                } else {
                    switch (from) {
                        case 3:
                            DeviceReporter.getInstance().handleWriteResponse(devId, writeResp);
                            break;
                        case 8:
                            Logger.debug("SmartDeviceService writeRsp <%s,%d,%s>", devId, writeResp.getSn(),
                                    writeResp.getErr());
                            int nativeRet = nativeService.replyWrite(devId, writeResp.getSn(), writeResp.getErr());
                            Logger.debug("SmartDeviceService writeRsp <%s,%d,%s> ret %d: ", devId, writeResp.getSn(),
                                    writeResp.getErr(), nativeRet);
                            break;
                        default:
                            break;
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Routes an op answer: source 3 goes to DeviceReporter with the op name, source 8 to
     * NativeService.replyOp. For the native reply, the response pairs are serialized with toJson.
     */
    private void handleOpResponse(final String devId, final String op, final OpResponse opResp, final int from) {
        new AsyncTask2<Void, Void, Void>() {
            @Override
            protected Void doInBackground2(Void... params) {
                if (DeviceState.STATE_STARTED != getSdkState()) {
                    Logger.debug("SmartDeviceService opRsp failed , sdk not start!");
                } else {
                    switch (from) {
                        case 3:
                            DeviceReporter.getInstance().handleOpResponse(devId, op, opResp);
                            break;
                        case 8:
                            List<DataPair> pairList = opResp.getPairs();
                            String pairStr = toJson(pairList);
                            Logger.debug("SmartDeviceService opRsp <%s,%d,%s,%s> ", devId, opResp.getSn(), pairStr,
                                    opResp.getErr());
                            int nativeRet = nativeService.replyOp(devId, opResp.getSn(), pairStr, opResp.getErr());
                            Logger.debug("SmartDeviceService opRsp <%s,%d,%s,%s> ret : %d", devId, opResp.getSn(),
                                    pairStr, opResp.getErr(), nativeRet);
                            break;
                        default:
                            break;
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Runs the reporter call off the callback's thread. onDeviceEvent calls this only for source
     * 3.
     */
    private void reportDeviceEvent(final String devId, final String shortDevId, final int sn,
                                   final int type) {
        new AsyncTask2<Void, Void, Void>() {
            @Override
            protected Void doInBackground2(Void... params) {
                DeviceReporter.getInstance().reportDeviceEvent(devId, shortDevId, sn, type);
                return null;
            }
        }.execute();
    }

    /**
     * Keeps the order and the name and value strings of each PairArg. A null list gives an empty
     * result.
     */
    private List<DataPair> convertPairs(ArrayList<PairArg> pairs) {
        if (pairs == null) {
            pairs = new ArrayList<PairArg>();
        }
        List<DataPair> result = new ArrayList<DataPair>();
        for (PairArg pair : pairs) {
            result.add(new DataPair(pair.getName(), pair.getValue()));
        }
        return result;
    }

    /**
     * Builds an array with one object per pair, holding "name" and "value" keys. A null list is
     * treated as empty, and a null or empty name or value is written as an empty string, so every
     * object has both keys. For (temp, 21) the object holds name temp and value 21.
     */
    private String toJson(List<DataPair> data) {
        if (data == null) {
            data = new ArrayList<DataPair>();
        }
        JsonArray jsonArray = new JsonArray(data.size());
        for (DataPair pair : data) {
            JsonObject jsonObject = new JsonObject(2);
            String name = pair.getName();
            if (TextUtils.isEmpty(name)) {
                name = "";
            }
            jsonObject.put("name", name);
            String value = pair.getValue();
            if (TextUtils.isEmpty(value)) {
                value = "";
            }
            jsonObject.put("value", value);
            jsonArray.add(jsonObject);
        }
        return jsonArray.build();
    }

    private void registerNetworkListener() {
        // The guard makes repeated calls harmless: a start that reports OK while already running
        // does not add the listener twice.
        if (!networkListenerRegistered) {
            NetworkMonitor.getInstance().addListener(ServiceContext.getInstance().getContext(), networkListener);
            networkListenerRegistered = true;
        }
    }

    private void unregisterNetworkListener() {
        if (networkListenerRegistered) {
            // Uses the ServiceContext context, as registration did, rather than appContext.
            NetworkMonitor.getInstance()
                    .removeListener(ServiceContext.getInstance().getContext(), networkListener);
            networkListenerRegistered = false;
        }
    }

    /**
     * Holds per-start settings. startServiceSync fills in devIdPrefix and serverType, and toString
     * is used for the start log.
     */
    private final class SmartConfig {
        /**
         * 设备ID的前缀
         */
        String devIdPrefix;
        /**
         * 设备ID
         */
        String devId;
        /**
         * 设备的类型ID
         */
        String typeId;

        String authKey;

        /**
         * The SERVER_TYPE meta-data value, or "default" when it is missing.
         */
        String serverType;

        @Override
        public String toString() {
            return "SmartConfig{" +
                    "devIdPrefix=" + devIdPrefix +
                    ", devId=" + devId +
                    ", typeId=" + typeId +
                    ", authKey=" + authKey +
                    ", serverType=" + serverType +
                    '}';
        }
    }

    /**
     * Pairs an auth type with its token. Its fields are set only in the constructor, so each
     * change in the token means a new instance in setAuthInfo.
     */
    private class AuthInfo {

        private int authType;

        private String authToken;

        private AuthInfo(int authType, String authToken) {
            this.authType = authType;
            this.authToken = authToken;
        }

        private int getAuthType() {
            return authType;
        }

        private String getAuthTokenValue() {
            return authToken;
        }

        /**
         * Two pairs match when the types are equal and the tokens are both null or equal strings.
         * A null argument never matches.
         */
        private boolean isSameAuth(AuthInfo op) {
            if (op == null) {
                return false;
            } else {
                if (op.authType == authType
                        && tokenEquals(op.authToken, authToken)) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        private boolean tokenEquals(String t1, String t2) {
            return t1 == t2 || (t1 != null && t2 != null && t1.equals(t2));
        }

    }
}

/*
 * Keeps a registry of control devices keyed by device id and turns notifications from
 * DeviceNotifyManager into listener callbacks, while also sending attribute reads, writes,
 * operations and net-quality queries through RequestManager. Incoming alarm, attribute and status
 * changes first pass the subclass's isPipeEnabled filter. They are then merged into each device's
 * cached state and handed to device listeners on the MainThreadExecutor worker, and a
 * subdeviceList entry also creates or refreshes sub devices. When a device reports
 * STATUS_CONNECTED, its id goes to PropertyQueue, whose background loop keeps fetching all
 * properties until updateReadyStatus can promote the device to STATUS_READY. OnlineChecker marks
 * sub devices offline once they stay silent too long. Subclasses supply the pipe number, module
 * state, sub-device creation and disconnect, and initProFile sets the context that the credential
 * check and GatewayAuthManager calls read.
 */
package com.galdarix.uhome.control.base.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.AsyncTask2;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.common.thread.SerialTaskQueue;
import com.galdarix.library.common.util.CollectionUtil;
import com.galdarix.library.net.protocol.util.AppInfoUtils;
import com.galdarix.library.common.util.StringUtils;
import com.galdarix.library.json.JsonObject;
import com.galdarix.uhome.base.api.DeviceProtocolType;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.DeviceCounter;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.api.ProfileManager;
import com.galdarix.uhome.base.api.AppProtocolType;
import com.galdarix.uhome.base.api.ResponseCallback;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.base.file.FileUtils;
import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.base.request.RequestSender;
import com.galdarix.uhome.base.request.RequestManager;
import com.galdarix.uhome.base.request.ResponseDispatcher;
import com.galdarix.uhome.control.base.device.AbsControlDevice;
import com.galdarix.uhome.control.base.device.BindInfoCallback;
import com.galdarix.uhome.control.base.device.DeviceAlarm;
import com.galdarix.uhome.control.base.device.DeviceArgument;
import com.galdarix.uhome.control.base.device.DeviceAttribute;
import com.galdarix.uhome.control.base.device.DeviceAuthorizeCallback;
import com.galdarix.uhome.control.base.device.DeviceConnectCallback;
import com.galdarix.uhome.control.base.device.DeviceListener;
import com.galdarix.uhome.control.base.device.DeviceStatus;
import com.galdarix.uhome.control.base.device.GatewayConnectCallback;
import com.galdarix.uhome.control.base.device.DeviceNetQuality;
import com.galdarix.uhome.control.base.device.NetQualityCallback;
import com.galdarix.uhome.control.base.device.ReadAttributeCallback;
import com.galdarix.uhome.control.base.json.ControlBaseProtocol;
import com.galdarix.uhome.control.base.json.OperArgs;
import com.galdarix.uhome.control.base.json.req.DeviceAttrReadReq;
import com.galdarix.uhome.control.base.json.req.DeviceAttrWriteReq;
import com.galdarix.uhome.control.base.json.req.DeviceNetQualityReq;
import com.galdarix.uhome.control.base.json.req.DeviceOperReq;
import com.galdarix.uhome.control.base.json.resp.DeviceAttrReadResp;
import com.galdarix.uhome.control.base.json.resp.DeviceAttrWriteResp;
import com.galdarix.uhome.control.base.json.resp.DeviceNetQualityResp;
import com.galdarix.uhome.control.base.json.resp.DeviceOperResp;
import com.galdarix.uhome.control.base.info.ComplexDeviceInfo;
import com.galdarix.uhome.control.base.model.ReadResult;
import com.galdarix.uhome.control.base.notify.DeviceNotifyListener;
import com.galdarix.uhome.control.base.notify.DeviceNotifyManager;
import com.galdarix.uhome.trace.api.DITraceNode;
import com.galdarix.uhome.trace.api.Trace;
import com.galdarix.uhome.trace.internal.TraceManager;
import com.galdarix.uhome.trace.internal.TraceSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseControlService {

    /**
     * Set by initProFile; hasAppCredentials and every GatewayAuthManager call read this value, so
     * they see whatever context was stored last.
     */
    protected Context context;
    protected SerialTaskQueue baseHelper;

    /**
     * Single listener, registered in the constructor. Each callback drops notifications from pipes
     * the subclass disables and from unknown devices, and checks the device's connected flag while
     * holding the device's own lock.
     */
    private DeviceNotifyListener devListener = new DeviceNotifyListener() {

        @Override
        public void onAlarmChanged(int tmpPipe, final String tmpDeviceId, List<DeviceAlarm> tmpAlarms) {
            Logger.debug("BaseControlService <%s> notifyDevAlarmChange:%s", tmpDeviceId, tmpAlarms);
            if (!isPipeEnabled(tmpPipe)) {
                return;
            }
            final AbsControlDevice device = getDevice(tmpDeviceId);
            if (device != null) {
                synchronized (device) {
                    if (!device.getConnected()) {
                        Logger.debug("BaseControlService <%s> notifyDevAlarmChange:%s device is no onConnected so give up", tmpDeviceId, tmpAlarms);
                        return;
                    }
                }
                // The listener is read now, so the queued runnable reports to whichever listener
                // was set when the notification arrived.
                final DeviceListener listener = device.getDeviceListener();
                // The device's alarm list is replaced in place, not appended to, and the listener
                // gets a separate copy so a later notification that clears the list cannot change
                // what it receives.
                ArrayList<DeviceAlarm> alarms = device.getPropertyList();
                alarms.clear();
                alarms.addAll(tmpAlarms);
                final ArrayList<DeviceAlarm> alarmsOut = new ArrayList<>(alarms);
                // Delivery is asynchronous on the main-thread worker, so the device's alarm list
                // is already updated before the listener runs.
                MainThreadExecutor.startWorker().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDeviceAlarm(alarmsOut);
                        }
                    }
                });
                // A subdeviceList alarm carries the ids of the sub devices this alarm also applies
                // to; only its first occurrence is used, and without one subListStr stays null
                // before parsing.
                String subListStr = null;
                for (DeviceAlarm alarm : tmpAlarms) {
                    if ("subdeviceList".equals(alarm.getName())) {
                        subListStr = alarm.getValue();
                        break;
                    }
                }
                final ArrayList<Integer> subList = StringUtils.parseIntList(subListStr);
                if (!CollectionUtil.isEmpty(subList)) {
                    // Every listed sub device receives the same alarms, minus the subdeviceList
                    // entry itself, built once and shared by all of them.
                    final ArrayList<DeviceAlarm> subAlarmsOut = new ArrayList<>();
                    //not include subdeviceList
                    for (DeviceAlarm tmpAlarm : tmpAlarms) {
                        if (!"subdeviceList".equals(tmpAlarm.getName())) {
                            subAlarmsOut.add(tmpAlarm);
                        }
                    }
                    for (Integer id : subList) {
                        // Unknown ids create a new sub device under the parent, and addSubDevice
                        // then refreshes its last-online time and status so OnlineChecker keeps it
                        // alive.
                        final AbsControlDevice subDevice = getOrCreateSubDevice(device, id);
                        if (subDevice == null) {
                            Logger.error("notifyDevAlarmChange <%s-%d> getOrCreateSubDevice return null", tmpDeviceId, id);
                            continue;
                        }
                        onlineChecker.addSubDevice(subDevice);
                        ArrayList<DeviceAlarm> subAlarms = subDevice.getPropertyList();
                        subAlarms.clear();
                        subAlarms.addAll(subAlarmsOut);
                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                if (subDevice != null) {
                                    DeviceListener listener = subDevice.getDeviceListener();
                                    if (listener != null) {
                                        listener.onDeviceAlarm(subAlarmsOut);
                                    }
                                }
                            }
                        });
                    }
                }
            } else {
                Logger.debug("No this device!!!");
            }
        }

        // Attribute notifications merge into the device's property cache; only names that are new
        // or whose value changed reach the listener, and afterwards the device may be promoted to
        // STATUS_READY.
        @Override
        public void onAttributeChanged(int tmpPipe, String tmpDeviceId, List<DeviceAttribute> tmpAttrs) {
            if (!isPipeEnabled(tmpPipe)) {
                return;
            }
            Logger.debug("BaseControlService <%s> notifyDevAttrChange:%s", tmpDeviceId, tmpAttrs);
            final AbsControlDevice device = getDevice(tmpDeviceId);
            if (device != null) {
                synchronized (device) {
                    if (!device.getConnected()) {
                        Logger.debug("BaseControlService <%s> notifyDevAttrChange:%s device is no onConnected so give up", tmpDeviceId, tmpAttrs);
                        return;
                    }
                }
                HashMap<String, DeviceAttribute> changedAttrs = new HashMap<>();
                HashMap<String, DeviceAttribute> oldAttrs = device.getPropertyCache();
                //综合设备,判断是否属性变化
                boolean changed = compareAttributes(oldAttrs, tmpAttrs, changedAttrs, false);
                Logger.debug("BaseControlService <%s> notifyDevAttrChange: device attr is changed:%s", tmpDeviceId, changed);
                //属性变化就通知
                if (changed) {
                    final HashMap<String, DeviceAttribute> changedAttrsOut = new HashMap<>(changedAttrs);
                    MainThreadExecutor.startWorker().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            if (device != null) {
                                DeviceListener listener = device.getDeviceListener();
                                if (listener != null) {
                                    listener.onDeviceAttributeChange(changedAttrsOut);
                                }
                            }
                        }
                    });
                }
                // Runs whether or not anything changed, so a CONNECTED device whose cache already
                // qualifies becomes READY on its next notification.
                updateReadyStatus(device);

                //跟子设备列表属性比较
                String subListStr = null;
                for (DeviceAttribute attribute : tmpAttrs) {
                    if ("subdeviceList".equals(attribute.getName())) {
                        subListStr = attribute.getValue();
                        break;
                    }
                }
                final ArrayList<Integer> subList = StringUtils.parseIntList(subListStr);
                if (!CollectionUtil.isEmpty(subList)) {
                    //通知只包含一个属性
                    if (tmpAttrs.size() == 1) {
                        //添加本地也有的插入在线检测小环队列,删除本地没有的改成离线状态
                        ArrayList<AbsControlDevice> subDevices = device.getSubDevices();
                        if (!CollectionUtil.isEmpty(subDevices)) {
                            for (AbsControlDevice subDevice : subDevices) {
                                ComplexDeviceInfo info = subDevice.getDeviceInfo();
                                if (info != null) {
                                    // The cast to Integer selects List.remove(Object), so the
                                    // matching id is removed by value; remove(int) would treat the
                                    // sub id as an index, e.g. sub id 5 in the list [3, 5] would
                                    // target index 5. Ids matched here are removed, so those left
                                    // afterwards have no local sub device.
                                    if (subList.remove((Integer) info.getSubId())) {
                                        onlineChecker.addSubDevice(subDevice);
                                    } else {
                                        onlineChecker.removeSubDevice(subDevice);
                                        subDevice.updateStatus(DeviceStatus.STATUS_OFFLINE, 0);
                                    }
                                }
                            }
                        }
                        //剩下的都是不存在的,需要新加的
                        for (Integer id : subList) {
                            // addSubDevice ignores a null sub device, so a failed creation here is
                            // skipped silently rather than logged as in the other branch.
                            AbsControlDevice subDevice = getOrCreateSubDevice(device, id);
                            onlineChecker.addSubDevice(subDevice);
                        }
                    }
                    //多个属性,逐个子设备比较
                    else {
                        // With several attributes, each listed sub device compares the whole
                        // notification against its own cache, so all sub devices in the list take
                        // the parent's attribute values; isSubApp true keeps subdeviceList out of
                        // their caches.
                        for (Integer id : subList) {
                            final AbsControlDevice subDevice = getOrCreateSubDevice(device, id);
                            if (subDevice == null) {
                                Logger.error("notifyDevAttrChange <%s-%d> getOrCreateSubDevice return null", tmpDeviceId, id);
                                continue;
                            }
                            HashMap<String, DeviceAttribute> subChangedAttrs = new HashMap<>();
                            HashMap<String, DeviceAttribute> subOldAttrs = subDevice.getPropertyCache();
                            //子设备,判断是否属性变化
                            final boolean subChanged = compareAttributes(subOldAttrs, tmpAttrs, subChangedAttrs, true);
                            final DeviceListener listener = subDevice.getDeviceListener();
                            final HashMap<String, DeviceAttribute> changedAttrsOut = new HashMap<>(subChangedAttrs);
                            // The runnable is queued even when nothing changed; it checks
                            // subChanged itself, so only sub devices with changes notify their
                            // listener.
                            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                                @Override
                                public void run() {
                                    if (subChanged && listener != null) {
                                        listener.onDeviceAttributeChange(changedAttrsOut);
                                    }
                                }
                            });
                            //child online
                            onlineChecker.addSubDevice(subDevice);
                        }
                    }
                }
            } else {
                Logger.error("No this device!!!");
            }
        }

        // STATUS_UNCONNECT passes even for a device whose connected flag is off, so that
        // transition is still recorded; any other status is dropped for such a device.
        @Override
        public void onStatusChanged(int tmpPipe, final String tmpDeviceId, final DeviceStatus tmpStatusConst, int errNo) {
            Logger.debug("BaseControlService <%s> notifyDevStateChange:%s,%d", tmpDeviceId, tmpStatusConst, errNo);
            if (!isPipeEnabled(tmpPipe)) {
                return;
            }
            final AbsControlDevice device = getDevice(tmpDeviceId);
            if (device == null) {
                Logger.info("No this device!!! lost device id = " + tmpDeviceId);
                return;
            }
            synchronized (device) {
                if (!device.getConnected() && tmpStatusConst != DeviceStatus.STATUS_UNCONNECT) {
                    Logger.debug("BaseControlService <%s> notifyDevStateChange:%s device is no onConnected so give up", tmpDeviceId, tmpStatusConst);
                    return;
                }
            }
            // A repeated status is only logged; a new one is stored with its error number, and
            // only a transition into STATUS_CONNECTED starts the property and alarm fetch in
            // onDeviceConnected.
            DeviceStatus statusConst = device.getStatus();
            if (statusConst == tmpStatusConst) {
                Logger.error("device:%s does not change online status <%s>", tmpDeviceId, tmpStatusConst);
            } else {
                device.updateStatus(tmpStatusConst, errNo);
                if (tmpStatusConst == DeviceStatus.STATUS_CONNECTED) {
                    onDeviceConnected(tmpDeviceId);
                }
            }
        }
    };
    /**
     * Keyed by device id; registerDevice, unregisterDevice and getDevice all synchronize on the
     * service instance, which is the lock they use for this map.
     */
    protected HashMap<String, AbsControlDevice> devices = new HashMap<>();
    /**
     * Background fetcher that drives devices from STATUS_CONNECTED towards STATUS_READY by
     * repeatedly requesting all properties.
     */
    private PropertyQueue propertyQueue;
    /**
     * Tracks sub devices reported through subdeviceList and marks them offline after
     * ONLINE_TIMEOUT without a refresh.
     */
    private OnlineChecker onlineChecker;
    /**
     * Bound to the main looper whatever thread builds the service; used for the delayed alarm
     * request of main devices and for the fetcher's re-enqueue timers.
     */
    protected Handler mainHandler;

    /**
     * Replacing an existing id keeps the device count unchanged: DeviceCounter hears only about
     * ids that were absent before, and a second registration just swaps the object and logs.
     */
    synchronized public void registerDevice(String deviceId, AbsControlDevice controlDevice) {
        AbsControlDevice oldDevice = devices.put(deviceId, controlDevice);
        if (oldDevice == null) {
            //通用逻辑设备数量增加通知
            DeviceCounter.getInstance().onDeviceAdded(deviceId);
        } else {
            Logger.info("multiple registration devId : " + deviceId);
        }
    }

    /**
     * Mirror of registerDevice: the count drops only when an id was actually present, so a
     * repeated unregister is logged rather than counted twice.
     */
    synchronized public void unregisterDevice(String deviceId) {
        AbsControlDevice oldDevice = devices.remove(deviceId);
        if (oldDevice != null) {
            //通用逻辑设备数量减少通知
            DeviceCounter.getInstance().onDeviceRemoved(deviceId);
        } else {
            Logger.info("multiple unRegistration devId : " + deviceId);
        }
    }

    /**
     * devListener is a field initializer, so it already exists when addListener runs; each service
     * instance adds its own listener.
     */
    public BaseControlService() {
        ControlBaseProtocol.register();
        DeviceNotifyManager.getInstance().addListener(devListener);
        propertyQueue = new PropertyQueue();
        onlineChecker = new OnlineChecker();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds the profile init parameters as JSON, with profile_path set to the app files directory
     * plus a trailing slash and profile_url taken from ProfileManager; the init return code is
     * only logged, never checked.
     */
    public void initProFile(Context context1) {
        this.context = context1;
        //初始化设备原理图解析
        String path = FileUtils.getFilesDir(this.context).getPath();
        JsonObject paramJson = new JsonObject();
        paramJson.put("profile_path", path + "/");
        paramJson.put("profile_url", ProfileManager.getInstance().getProfileUrl());
        String params = paramJson.build();
        Logger.debug("ProFileNative init with <%s>", params);
        int ret = ProfileManager.getInstance().init(context, params);
        Logger.debug("ProFileNative init with <%s> ret %d", params, ret);
    }

    public Context getContext() {
        return context;
    }

    //授权子设备
    public void authorizeDevice(String gatewayId, String deviceId, DeviceAuthorizeCallback deviceListener) {
        // Unlike connectDevice and bindDevice, authorization runs no module, credential or
        // gateway-id checks here and goes straight to GatewayAuthManager.
        GatewayAuthManager.getInstance().authorizeDevice(context, gatewayId, deviceId, deviceListener);

    }

    /**
     * Checks run in a fixed order and the first failure is reported: module started, app
     * credentials present, device registered under deviceId, device CONNECTED or READY, then a
     * non-empty gatewayId. For example, an unregistered device with an empty gateway id gets
     * ERR_USDK_DEVICE_NOT_FOUND, not the gateway error.
     */
    public void connectDevice(String gatewayId, String deviceId, DeviceConnectCallback authListener) {
        if (!this.isModuleStarted()) {
            postErrorCallback(ErrorConst.ERR_MODULE_UNSTARTED, authListener);
            return;
        }
        //检查UAPP是否已经设置APPID/APPKEY
        if (!hasAppCredentials()) {
            postErrorCallback(ErrorConst.ERR_USDK_APPID_APPKEY_NULL, authListener);
            return;
        }
        AbsControlDevice gatewayDev = this.getDevice(deviceId);
        if (gatewayDev == null) {
            postErrorCallback(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND, authListener);
            return;
        }
        if ((gatewayDev.getStatus() != DeviceStatus.STATUS_CONNECTED) && (gatewayDev.getStatus() != DeviceStatus.STATUS_READY)) {
            postErrorCallback(ErrorConst.ERR_USDK_DEVICE_NOT_CONNECTED, authListener);
            return;
        }
        if ((gatewayId == null) || (gatewayId.equals(""))) {
            postErrorCallback(ErrorConst.ERR_USDK_CALL_CONNECT_TO_GATEWAY_INTERFACE_FIRST, authListener);
            return;
        }
        GatewayAuthManager.getInstance().connectDevice(context, gatewayId, deviceId, authListener);
    }

    /**
     * Errors are delivered asynchronously on the main-thread worker with an empty message string;
     * a null callback skips queuing entirely.
     */
    protected void postErrorCallback(final ErrorConst errorConst, final DeviceConnectCallback authListener) {
        if (authListener != null) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (authListener != null) {
                        authListener.onResult(errorConst, "");
                    }
                }
            });
        }
    }

    /**
     * Same module, credential and gateway-id checks as connectDevice, but with no requirement that
     * the device be registered or connected; failures arrive through callbackWithError.
     */
    public void bindDevice(String gatewayId, String deviceId, ResultCallback devicesAuthListener) {
        if (!this.isModuleStarted()) {
            callbackWithError(ErrorConst.ERR_MODULE_UNSTARTED, devicesAuthListener);
            return;
        }
        //检查UAPP是否已经设置APPID/APPKEY
        if (!hasAppCredentials()) {
            callbackWithError(ErrorConst.ERR_USDK_APPID_APPKEY_NULL, devicesAuthListener);
            return;
        }
        if ((gatewayId == null) || (gatewayId.equals(""))) {
            callbackWithError(ErrorConst.ERR_USDK_CALL_CONNECT_TO_GATEWAY_INTERFACE_FIRST, devicesAuthListener);
            return;
        }
        GatewayAuthManager.getInstance().bindDevice(context, gatewayId, deviceId, devicesAuthListener);
    }

    /**
     * Gateway connection needs only a started module, app credentials and a non-empty gatewayId;
     * no device lookup is made.
     */
    public void connectGateway(String gatewayId, GatewayConnectCallback gatewayAuthListener) {
        if (!this.isModuleStarted()) {
            postErrorCallback(ErrorConst.ERR_MODULE_UNSTARTED, gatewayAuthListener);
            return;
        }
        //检查UAPP是否已经设置APPID/APPKEY
        if (!hasAppCredentials()) {
            postErrorCallback(ErrorConst.ERR_USDK_APPID_APPKEY_NULL, gatewayAuthListener);
            return;
        }
        if ((gatewayId == null) || (gatewayId.equals(""))) {
            postErrorCallback(ErrorConst.ERR_USDK_CALL_CONNECT_TO_GATEWAY_INTERFACE_FIRST, gatewayAuthListener);
            return;
        }
        GatewayAuthManager.getInstance().connectGateway(context, gatewayId, gatewayAuthListener);
    }

    /**
     * Overload for gateway callbacks; the second argument here is null, whereas the device-connect
     * overload passes an empty string.
     */
    protected void postErrorCallback(final ErrorConst errorConst, final GatewayConnectCallback authListener) {
        if (authListener != null) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (authListener != null) {
                        authListener.onResult(errorConst, null);
                    }
                }
            });
        }
    }

    /**
     * Returns the parent's existing sub device for this id, or creates one through the subclass,
     * marks it CONNECTED and attaches it to the parent. createSubDevice must return non-null,
     * since its result is used right away.
     */
    private AbsControlDevice getOrCreateSubDevice(AbsControlDevice device, int subDeviceId) {
        if (device == null) {
            return null;
        }
        AbsControlDevice subDevice = device.getSubDevice(subDeviceId);
        if (subDevice == null) {
            Logger.debug("build new subDevice mac = %s, id = %d", device.getDeviceId(), subDeviceId);
            subDevice = createSubDevice(device, subDeviceId);
            subDevice.updateStatus(DeviceStatus.STATUS_CONNECTED, 0);
            device.addSubDevice(subDevice);
        }
        return subDevice;
    }

    /**
     * A null id returns null without consulting the map.
     */
    synchronized public AbsControlDevice getDevice(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        return devices.get(deviceId);
    }

    /**
     * Promotes only a CONNECTED device that needs properties. A main device qualifies when its
     * cache holds more than one entry, or exactly one that is not subdeviceList: {subdeviceList}
     * stays CONNECTED, {subdeviceList, power} becomes READY. Any other device qualifies once its
     * cache is non-empty. Returns whether the promotion happened.
     */
    private boolean updateReadyStatus(AbsControlDevice device) {
        boolean ready = false;
        if (device == null) {
            return false;
        }
        if (device.getStatus() != DeviceStatus.STATUS_CONNECTED || !device.getNeedProperty()) {
            return false;
        }
        if (device.isMainDevice()) {
            if (device.getPropertyCache().size() == 1) {
                DeviceAttribute attribute = device.getPropertyCache().get("subdeviceList");
                if (attribute == null) {
                    Logger.debug("DeviceOperResp getAllProperty exit, ComplexDevice  AttributeMap size = 1 but not subdeviceList");
                } else {
                    return ready;
                }
            } else if (device.getPropertyCache().size() > 1) {
                Logger.debug("DeviceOperResp getAllProperty exit, ComplexDevice  AttributeMap size > 1 ");
            } else {
                return ready;
            }
        }
        //非主设备和子设备AttributeMap size 为0就不更新状态
        else {
            if (!device.getPropertyCache().isEmpty()) {
                Logger.debug("DeviceOperResp getAllProperty exit, AttributeMap is not empty ");
            } else {
                return ready;
            }
        }
        ready = true;
        device.updateStatus(DeviceStatus.STATUS_READY, 0);
        return ready;
    }

    //已连接的通知
    protected void onDeviceConnected(String deviceId) {
        // Devices that need properties are queued for a full property fetch and asked for all
        // alarms from a background task; main devices wait 2000 ms on the main handler before the
        // alarm request, others send it at once.
        final AbsControlDevice device = getDevice(deviceId);
        if (device != null) {
            boolean needProperty = device.getNeedProperty();
            //无需获取属性的设备直接返回
            if (!needProperty) {
                return;
            }
            new AsyncTask2<Void, Void, Void>() {
                @Override
                protected Void doInBackground2(Void... voids) {
                    Logger.debug("handleDeviceConnected begin!!");
                    // enqueue also clears the device's cancel flag, which endFetching set at the
                    // end of the previous cycle, so a reconnect can fetch again.
                    propertyQueue.enqueue(deviceId);
                    if (device.isMainDevice()) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestAllAlarm(deviceId);
                            }
                        }, 2000);
                    } else {
                        requestAllAlarm(deviceId);
                    }
                    Logger.debug("handleDeviceConnected end!!");
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Sends getAllAlarm with no arguments, a 15-second timeout, a fresh trace and no callback, so
     * the outcome of the request itself is not observed here.
     */
    protected void requestAllAlarm(String deviceId) {
        AbsControlDevice controlDevice = getDevice(deviceId);
        if (controlDevice != null) {
            ArrayList<DeviceArgument> arrayList = new ArrayList<>();
            controlDevice.sendWithArgs("getAllAlarm", arrayList, 15, Trace.createDITrace(), null);
        }
    }

    /**
     * Merges nAttrList into oldMap in place and records each new or changed attribute in
     * changedAttrs, returning whether any was recorded. Null entries or names are skipped, and
     * with isSubApp subdeviceList is skipped in any letter case. Example: oldMap {a=1} with list
     * [a=1, b=2] gives changedAttrs {b=2}, oldMap {a=1, b=2} and true.
     */
    private boolean compareAttributes(HashMap<String, DeviceAttribute> oldMap, List<DeviceAttribute> nAttrList, HashMap<String, DeviceAttribute> changedAttrs, boolean isSubApp) {
        //新旧map中是否有不同数据产生
        boolean isChange = false;
        if (nAttrList != null) {
            for (DeviceAttribute nAttr : nAttrList) {
                if (nAttr == null) {
                    Logger.warning("compareAttrMap error nAttr = %s", nAttr);
                    continue;
                }
                String attrName = nAttr.getName();
                if (attrName == null) {
                    Logger.warning("compareAttrMap error nAttr = %s", nAttr);
                    continue;
                }
                //子应用过滤subDeviceList
                if (isSubApp && attrName.equalsIgnoreCase("subDeviceList")) {
                    continue;
                }
                // The cache stores this new object, not the notification's own attribute; for a
                // known name only the cached object's value is updated.
                DeviceAttribute cAttr = new DeviceAttribute(nAttr.getName(), nAttr.getValue());
                DeviceAttribute oldAttr = oldMap.get(attrName);
                if (oldAttr == null) {
                    isChange = true;
                    oldMap.put(attrName, cAttr);
                    changedAttrs.put(attrName, cAttr);
                } else if (!oldAttr.getValue().equals(cAttr.getValue())) {
                    isChange = true;
                    changedAttrs.put(attrName, cAttr);
                    oldAttr.setValue(cAttr.getValue());
                }
            }
        }
        return isChange;
    }

    /**
     * Runs on the ResponseDispatcher handler's thread. The subclass's doDisconnect decides the
     * result; only RET_USDK_OK also calls disconnect on the registered device, and the callback
     * then receives that same result, success included.
     */
    public void disconnectDevice(final String deviceId, final ResultCallback operationListener) {
        ResponseDispatcher.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ErrorConst retError = doDisconnect(deviceId);
                if (ErrorConst.RET_USDK_OK == retError) {
                    AbsControlDevice device = getDevice(deviceId);
                    if (device != null) {
                        device.disconnect();
                    }
                }
                if (operationListener == null) {
                    Logger.warning("disConnect callback is null,so give up this callback.");
                    return;
                }
                callbackWithError(retError, operationListener);
            }
        });
    }

    /**
     * Factory hook so a subclass can supply its own read request type; readDeviceAttribute sets
     * every request field after creation.
     */
    protected DeviceAttrReadReq createAttrReadReq() {
        return new DeviceAttrReadReq();
    }

    /**
     * Validates module state, device registration and, when DI tracing is on, a trace with a
     * non-empty id, in that order; each failure reports through the callback on the main-thread
     * worker with the holder's default value. Otherwise it sends a DeviceAttrReadReq and maps the
     * response's errNo to an ErrorConst, copying the value only on RET_USDK_OK.
     */
    protected void readDeviceAttribute(final RequestSender sender, final String deviceId, final String attrName, final int timeOut, final Trace diTrace, final ArrayList<Integer> subDeviceList, final ReadAttributeCallback getPropertyListener) {
        // Holder shared by every closure below; its value is only assigned when the read succeeds.
        final ReadResult resultReadAttr = new ReadResult();
        if (!this.isModuleStarted()) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    resultReadAttr.error = ErrorConst.ERR_MODULE_UNSTARTED;
                    if (getPropertyListener != null) {
                        getPropertyListener.onResult(resultReadAttr.error, resultReadAttr.value);
                    } else {
                        Logger.warning("readDeviceAttribute callback is null,so give up callback");
                    }
                }
            });
            return;
        }
        final AbsControlDevice device = getDevice(deviceId);
        if (device == null) {
            Logger.error("readDeviceAttribute device not found in deviceMap ");
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    resultReadAttr.error = ErrorConst.ERR_USDK_DEVICE_NOT_FOUND;
                    if (getPropertyListener != null) {
                        getPropertyListener.onResult(resultReadAttr.error, resultReadAttr.value);
                    } else {
                        Logger.warning("readDeviceAttribute callback is null,so give up callback");
                    }
                }
            });
            return;
        }
        // With DI tracing enabled, a missing trace or empty trace id is rejected as
        // ERR_USDK_INVALID_PARAM; with tracing off, a null trace simply skips every trace node.
        if (TraceManager.getInstance().isDiEnabled() && (diTrace == null || TextUtils.isEmpty(diTrace.getTraceId()))) {
            Logger.error("enable ditrace,but ditrace is null or traceId is null");
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    resultReadAttr.error = ErrorConst.ERR_USDK_INVALID_PARAM;
                    if (getPropertyListener != null) {
                        getPropertyListener.onResult(resultReadAttr.error, resultReadAttr.value);
                    } else {
                        Logger.warning("readDeviceAttribute callback is null,so give up callback");
                    }
                }
            });
            return;
        }
        // Any exception while building or sending the request is reported as
        // ERR_USDK_INVALID_PARAM through the callback instead of propagating to the caller.
        try {
            // The op node records pipe and protocol before sending; the response handler later
            // adds the matching opack nodes to the same trace.
            if (diTrace != null) {
                DITraceNode node1 = new DITraceNode("op", "readAttribute", deviceId, "0", ServiceContext.getInstance().getClientId());
                node1.add("pipe", String.valueOf(getPipe()));
                node1.add("sys", TraceSystem.USDK.name());
                node1.add("prot", getProtocolName(device));
                diTrace.addDITraceNode(node1);
            }
            //组包
            DeviceAttrReadReq deviceAttrReadReq = createAttrReadReq();
            deviceAttrReadReq.setNativeSender(sender);
            deviceAttrReadReq.setDevId(deviceId);
            deviceAttrReadReq.setName(attrName);
            deviceAttrReadReq.setTimeout(timeOut);
            deviceAttrReadReq.setTraceId(diTrace == null ? null : diTrace.getTraceId());
            deviceAttrReadReq.setSubdeviceList(subDeviceList);
            //发包
            RequestManager.getInstance().sendRequest(deviceAttrReadReq, timeOut, new ResponseCallback() {
                @Override
                public void onResponse(BasicResp resp) {
                    //发包回调
                    //解包
                    DeviceAttrReadResp deviceAttrReadResp = (DeviceAttrReadResp) resp;
                    // For ERR_USDK_INVALID_COMMAND the response's reason is attached to the
                    // returned constant as its second error id.
                    resultReadAttr.error = ErrorConst.getErrorConstById(deviceAttrReadResp.getErrNo());
                    if (resultReadAttr.error == ErrorConst.RET_USDK_OK) {
                        resultReadAttr.value = deviceAttrReadResp.getValue();
                    } else if (resultReadAttr.error == ErrorConst.ERR_USDK_INVALID_COMMAND) {
                        //透传包特定错误id
                        resultReadAttr.error.setSecondErrorId(deviceAttrReadResp.getReason());
                    }
                    if (diTrace != null) {
                        // A module-side opack node is added only when the response reports a
                        // positive span; the USDK-side node carrying errNo is added in every case.
                        if (deviceAttrReadResp.getSpan() > 0) {
                            DITraceNode node2 = new DITraceNode("opack", "readAttribute", deviceId, String.valueOf(deviceAttrReadResp.getCode()), ServiceContext.getInstance().getClientId());
                            node2.add("span", String.valueOf(deviceAttrReadResp.getSpan()));
                            node2.add("sys", TraceSystem.MODULE.name());
                            node2.add("prot", getProtocolName(device));
                            diTrace.addDITraceNode(node2);
                        }
                        DITraceNode node3 = new DITraceNode("opack", "readAttribute", deviceId, String.valueOf(deviceAttrReadResp.getErrNo()), ServiceContext.getInstance().getClientId());
                        node3.add("sys", TraceSystem.USDK.name());
                        node3.add("prot", getProtocolName(device));
                        diTrace.addDITraceNode(node3);
                    }
                    MainThreadExecutor.startWorker().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            if (getPropertyListener != null) {
                                getPropertyListener.onResult(resultReadAttr.error, resultReadAttr.value);
                            } else {
                                Logger.warning("readDeviceAttribute callback is null,so give up callback");
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            Logger.error("tryReadDeviceAttr Error = %s", e.getMessage());
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    resultReadAttr.error = ErrorConst.ERR_USDK_INVALID_PARAM;
                    if (getPropertyListener != null) {
                        getPropertyListener.onResult(resultReadAttr.error, resultReadAttr.value);
                    } else {
                        Logger.warning("readDeviceAttribute callback is null,so give up callback");
                    }
                }
            });
        }
    }

    /**
     * Delivers errorConst, RET_USDK_OK included on success, on the main-thread worker; a null
     * callback is dropped before anything is queued.
     */
    protected void callbackWithError(final ErrorConst errorConst, final ResultCallback operationListener) {
        if (operationListener != null) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (operationListener == null) {
                        Logger.warning("callbackWithError callback is null,so give up callback");
                    } else {
                        operationListener.onResult(errorConst);
                    }
                }
            });
        }
    }

    /**
     * Factory hook so a subclass can supply its own write request type; writeDeviceAttribute fills
     * in every field.
     */
    protected DeviceAttrWriteReq createAttrWriteReq() {
        return new DeviceAttrWriteReq();
    }

    /**
     * Same validation order, tracing and exception handling as readDeviceAttribute, but every
     * outcome goes through callbackWithError, and on a response the callback is queued only after
     * the trace nodes are added.
     */
    protected void writeDeviceAttribute(final RequestSender sender, final String deviceId, String attrName, String attrValue, int timeOut, final Trace diTrace, ArrayList<Integer> subDeviceList, final ResultCallback operationListener) {
        if (!this.isModuleStarted()) {
            callbackWithError(ErrorConst.ERR_MODULE_UNSTARTED, operationListener);
            return;
        }
        final AbsControlDevice device = getDevice(deviceId);
        if (device == null) {
            Logger.error("writeDeviceAttribute device not found in deviceMap ");
            callbackWithError(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND, operationListener);
            return;
        }
        if (TraceManager.getInstance().isDiEnabled() && (diTrace == null || TextUtils.isEmpty(diTrace.getTraceId()))) {
            Logger.error("enable ditrace,but ditrace is null or traceId is null");
            callbackWithError(ErrorConst.ERR_USDK_INVALID_PARAM, operationListener);
            return;
        }
        try {
            if (diTrace != null) {
                DITraceNode node1 = new DITraceNode("op", "writeAttribute", deviceId, "0", ServiceContext.getInstance().getClientId());
                node1.add("pipe", String.valueOf(getPipe()));
                node1.add("sys", TraceSystem.USDK.name());
                node1.add("prot", getProtocolName(device));
                diTrace.addDITraceNode(node1);
            }
            DeviceAttrWriteReq deviceAttrWriteReq = createAttrWriteReq();
            deviceAttrWriteReq.setNativeSender(sender);
            deviceAttrWriteReq.setDevId(deviceId);
            deviceAttrWriteReq.setName(attrName);
            deviceAttrWriteReq.setValue(attrValue);
            deviceAttrWriteReq.setTimeout(timeOut);
            deviceAttrWriteReq.setTraceId(diTrace == null ? null : diTrace.getTraceId());
            deviceAttrWriteReq.setSubdeviceList(subDeviceList);
            RequestManager.getInstance().sendRequest(deviceAttrWriteReq, timeOut, new ResponseCallback() {
                @Override
                public void onResponse(BasicResp basicResp) {
                    final DeviceAttrWriteResp deviceAttrWriteResp = (DeviceAttrWriteResp) basicResp;
                    ErrorConst errorConst = ErrorConst.getErrorConstById(basicResp.getErrNo());
                    if (errorConst == ErrorConst.ERR_USDK_INVALID_COMMAND) {
                        errorConst.setSecondErrorId(deviceAttrWriteResp.getReason());
                    }
                    if (diTrace != null) {
                        if (deviceAttrWriteResp.getSpan() > 0) {
                            DITraceNode node2 = new DITraceNode("opack", "writeAttribute", deviceId, String.valueOf(deviceAttrWriteResp.getCode()), ServiceContext.getInstance().getClientId());
                            node2.add("span", String.valueOf(deviceAttrWriteResp.getSpan()));
                            node2.add("sys", TraceSystem.MODULE.name());
                            node2.add("prot", getProtocolName(device));
                            diTrace.addDITraceNode(node2);
                        }
                        DITraceNode node3 = new DITraceNode("opack", "writeAttribute", deviceId, String.valueOf(basicResp.getErrNo()), ServiceContext.getInstance().getClientId());
                        node3.add("sys", TraceSystem.USDK.name());
                        node3.add("prot", getProtocolName(device));
                        diTrace.addDITraceNode(node3);
                    }
                    callbackWithError(errorConst, operationListener);
                }

            });
        } catch (Exception e) {
            Logger.error("writeDeviceAttribute Error = %s", e.getMessage());
            callbackWithError(ErrorConst.ERR_USDK_INVALID_PARAM, operationListener);
        }
    }

    /**
     * Factory hook so a subclass can supply its own operation request type; execDeviceOperation
     * fills in every field.
     */
    protected DeviceOperReq createOperReq() {
        return new DeviceOperReq();
    }

    /**
     * Adds a null-args check after the device lookup; each DeviceArgument becomes an OperArgs with
     * the same name and value in list order. Unlike the write path, the callback is queued before
     * the trace nodes are written.
     */
    public void execDeviceOperation(final RequestSender sender, final String deviceId, final String operationName, final List<DeviceArgument> args, final int timeOut, final Trace diTrace, final ResultCallback operationListener) {
        if (!this.isModuleStarted()) {
            callbackWithError(ErrorConst.ERR_MODULE_UNSTARTED, operationListener);
            return;
        }
        final AbsControlDevice device = getDevice(deviceId);
        if (device == null) {
            Logger.error("execDeviceOperation device not found in deviceMap ");
            callbackWithError(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND, operationListener);
            return;
        }
        if (args == null) {
            Logger.error("execDeviceOperation args is null ");
            callbackWithError(ErrorConst.ERR_USDK_INVALID_PARAM, operationListener);
            return;
        }
        if (TraceManager.getInstance().isDiEnabled() && (diTrace == null || TextUtils.isEmpty(diTrace.getTraceId()))) {
            Logger.error("enable ditrace,but ditrace is null or traceId is null");
            callbackWithError(ErrorConst.ERR_USDK_INVALID_PARAM, operationListener);
            return;
        }
        try {
            if (diTrace != null) {
                DITraceNode node1 = new DITraceNode("op", "executeOperation", deviceId, "0", ServiceContext.getInstance().getClientId());
                node1.add("pipe", String.valueOf(getPipe()));
                node1.add("sys", TraceSystem.USDK.name());
                node1.add("prot", getProtocolName(device));
                diTrace.addDITraceNode(node1);
            }
            DeviceOperReq deviceAttrOpReq = createOperReq();
            deviceAttrOpReq.setNativeSender(sender);
            deviceAttrOpReq.setDevId(deviceId);
            deviceAttrOpReq.setOp(operationName);
            ArrayList<OperArgs> operArgses = new ArrayList<>(args.size());
            for (DeviceArgument argument : args) {
                operArgses.add(new OperArgs(argument.getName(), argument.getValue()));
            }
            deviceAttrOpReq.setArgs(operArgses);
            deviceAttrOpReq.setTimeout(timeOut);
            deviceAttrOpReq.setTraceId(diTrace == null ? null : diTrace.getTraceId());
            RequestManager.getInstance().sendRequest(deviceAttrOpReq, timeOut, new ResponseCallback() {

                @Override
                public void onResponse(BasicResp basicResp) {
                    DeviceOperResp deviceOperResp = (DeviceOperResp) basicResp;
                    ErrorConst errorConst = ErrorConst.getErrorConstById(deviceOperResp.getErrNo());
                    if (errorConst == ErrorConst.ERR_USDK_INVALID_COMMAND) {
                        errorConst.setSecondErrorId(deviceOperResp.getReason());
                    }
                    callbackWithError(errorConst, operationListener);
                    if (diTrace != null) {
                        if (deviceOperResp.getSpan() > 0) {
                            DITraceNode node2 = new DITraceNode("opack", "executeOperation", deviceId, String.valueOf(deviceOperResp.getCode()), ServiceContext.getInstance().getClientId());
                            node2.add("span", String.valueOf(deviceOperResp.getSpan()));
                            node2.add("sys", TraceSystem.MODULE.name());
                            node2.add("prot", getProtocolName(device));
                            diTrace.addDITraceNode(node2);
                        }
                        DITraceNode node3 = new DITraceNode("opack", "executeOperation", deviceId, String.valueOf(deviceOperResp.getErrNo()), ServiceContext.getInstance().getClientId());
                        node3.add("sys", TraceSystem.USDK.name());
                        node3.add("prot", getProtocolName(device));
                        diTrace.addDITraceNode(node3);
                    }
                }

            });
        } catch (Exception e) {
            Logger.error("execDeviceOperation Error = %s", e.getMessage());
            callbackWithError(ErrorConst.ERR_USDK_INVALID_PARAM, operationListener);
        }
    }

    /**
     * Asks the pipe's native core how well the device is connected. A pipe with no native sender
     * answers ERR_USDK_NOT_SUPPORT; the result reaches the callback through the main-thread worker.
     */
    public void readNetQuality(String deviceId, String userToken, final NetQualityCallback callback) {
        final RequestSender sender = getNativeSender();
        // When several checks fail, the reported error follows the order of the conditional:
        // missing sender first, then an unstarted module, then an unknown device.
        if (sender == null || !isModuleStarted() || getDevice(deviceId) == null) {
            final ErrorConst error = sender == null ? ErrorConst.ERR_USDK_NOT_SUPPORT
                    : !isModuleStarted() ? ErrorConst.ERR_MODULE_UNSTARTED : ErrorConst.ERR_USDK_DEVICE_NOT_FOUND;
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onResult(error, null, 0);
                    }
                }
            });
            return;
        }
        DeviceNetQualityReq req = new DeviceNetQualityReq();
        req.setNativeSender(sender);
        req.setDevId(deviceId);
        req.setToken(userToken);
        // Uses the sendRequest overload without a timeout argument. A DeviceNetQuality is built
        // only for RET_USDK_OK, while the response's signal value is passed on in every case.
        RequestManager.getInstance().sendRequest(req, new ResponseCallback() {
            @Override
            public void onResponse(BasicResp resp) {
                final DeviceNetQualityResp quality = (DeviceNetQualityResp) resp;
                final ErrorConst error = ErrorConst.getErrorConstById(resp.getErrNo());
                MainThreadExecutor.startWorker().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(error, error == ErrorConst.RET_USDK_OK ? new DeviceNetQuality(quality.getLevel()) : null,
                                    quality.getSignal());
                        }
                    }
                });
            }
        });
    }

    /**
     * The native sender of the pipe's requests that the base itself makes; none by default.
     */
    protected RequestSender getNativeSender() {
        return null;
    }

    /**
     * Reads the APP_ID and APP_KEY metadata strings through AppInfoUtils with the stored context;
     * either one null or empty counts as missing credentials.
     */
    private boolean hasAppCredentials() {
        String appid = AppInfoUtils.getMetaDataString(context, "APP_ID");
        String appkey = AppInfoUtils.getMetaDataString(context, "APP_KEY");
        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(appkey)) {
            return false;
        }
        return true;
    }

    /**
     * Pipe 0 unless a subclass overrides it; getProtocolName and the op trace nodes use this
     * value.
     */
    protected int getPipe() {
        return 0;
    }

    /**
     * Pipe 1 maps to mqtt, pipe 2 to coap when the device's getUplusDevice is APP_PROT_STD and to
     * uwt otherwise, and any other pipe, the base default 0 included, to local.
     */
    protected String getProtocolName(AbsControlDevice device) {
        return 1 == getPipe() ? "mqtt" : (2 == getPipe() ? ((device.getUplusDevice() == AppProtocolType.APP_PROT_STD) ? "coap" : "uwt") : "local");
    }

    /**
     * Completion hook for DevicePropertyFetcher; PropertyQueue removes the id on both outcomes.
     */
    protected interface PropertyCallback {
        void onSuccess(String deviceId);

        void onFail(String deviceId);
    }

    /**
     * Keeps the ids awaiting a full property fetch and runs at most one fetch loop at a time,
     * guarded by the fetching flag and the synchronized startFetchLoop.
     */
    protected class PropertyQueue {
        /**
         * Pause in milliseconds between passes over the queue; DEVICE_INTERVAL is the pause
         * between devices within one pass.
         */
        private static final long QUEUE_INTERVAL = 1000;
        private static final long DEVICE_INTERVAL = 10;
        /**
         * May hold the same id more than once; add and remove lock on the list itself.
         */
        private ArrayList<String> deviceIds;
        private AtomicBoolean fetching;

        PropertyQueue() {
            deviceIds = new ArrayList<>();
            fetching = new AtomicBoolean(false);
        }

        protected void enqueue(String deviceId) {
            enqueueDevice(deviceId, true);
        }

        /**
         * The timeout re-enqueue passes false, so a device whose earlier cycle set the cancel flag
         * is rejected by isUnavailable instead of being fetched again; only enqueue, called from
         * onDeviceConnected, clears the flag.
         */
        protected void enqueueDevice(String deviceId, boolean resetCancelFlag) {
            synchronized (deviceIds) {
                deviceIds.add(deviceId);
            }
            if (resetCancelFlag) {
                AbsControlDevice dev = getDevice(deviceId);
                if (dev != null) {
                    dev.setCancelGetProperty(false);
                }
            }
            startFetchLoop();
        }

        private void removeDevice(String deviceId) {
            synchronized (deviceIds) {
                deviceIds.remove(deviceId);
            }
        }

        /**
         * Returns at once while a loop runs. After the background loop ends and clears fetching,
         * onPostExecute starts another loop if ids arrived meanwhile, which covers an enqueue
         * whose own startFetchLoop call still saw fetching set.
         */
        private synchronized void startFetchLoop() {
            if (fetching.get()) {
                return;
            }
            fetching.set(true);
            new AsyncTask2<Void, Void, Void>() {
                @Override
                protected Void doInBackground2(Void... voids) {
                    Logger.debug("get all property start");
                    fetchLoop();
                    Logger.debug("get all property end");
                    fetching.set(false);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (deviceIds.size() > 0) {
                        startFetchLoop();
                    }
                }
            }.execute();
        }

        /**
         * Each pass snapshots the ids, drops unregistered ones, removes each remaining id before
         * starting its fetcher and sleeps 10 ms between devices, then 1000 ms before the next
         * pass; the loop returns only when a snapshot is empty. The callbacks remove the id again,
         * which drops one duplicate if the id was queued twice.
         */
        private void fetchLoop() {
            PropertyCallback getPropertyCallback = new PropertyCallback() {
                @Override
                public void onSuccess(String deviceId) {
                    Logger.debug("getAllProperty success devId<%s>", deviceId);
                    removeDevice(deviceId);
                }

                @Override
                public void onFail(String deviceId) {
                    Logger.debug("getAllProperty fail devId<%s>", deviceId);
                    removeDevice(deviceId);
                }
            };
            while (true) {
                Logger.debug("getAllProperty loop...");
                ArrayList<String> ids = new ArrayList<>(deviceIds);
                if (ids.size() == 0) {
                    Logger.debug("getAllProperty loop end");
                    return;
                }
                for (String deviceId : ids) {
                    AbsControlDevice device = getDevice(deviceId);
                    if (device == null) {
                        Logger.info("getAllProperty null device<%s>", deviceId == null ? "" : deviceId);
                        removeDevice(deviceId);
                        continue;
                    }
                    DevicePropertyFetcher getProperty = new DevicePropertyFetcher(device, getPropertyCallback);
                    // Removed before execute, so a device is fetched at most once per pass;
                    // retries come only from the fetcher's timeout re-enqueue.
                    removeDevice(deviceId);
                    getProperty.execute();
                    Logger.debug("getAllProperty devId<%s>", device.getDeviceId());
                    SystemClock.sleep(DEVICE_INTERVAL);
                }
                SystemClock.sleep(QUEUE_INTERVAL);
            }
        }
    }

    /**
     * One property-fetch attempt for a device: it ends the cycle at once if the device is
     * unavailable or already ready, and otherwise sends getAllProperty and schedules a re-enqueue
     * that checks readiness again after the timeout.
     */
    protected class DevicePropertyFetcher {
        /**
         * Used as the request timeout in seconds and, times 1000, as the re-enqueue delay: 15 s
         * gives 15000 ms.
         */
        private static final int TIMEOUT_SECONDS = 15;
        private AbsControlDevice device;
        private PropertyCallback callback;

        DevicePropertyFetcher(AbsControlDevice device, PropertyCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        /**
         * A device counts as ready when it already has STATUS_READY or when updateReadyStatus
         * promotes it right now from its property cache.
         */
        private boolean isAlreadyReady() {
            if (device.getStatus() == DeviceStatus.STATUS_READY) {
                Logger.debug("DeviceOperResp getAllProperty exit,device already STATUS_READY");
                return true;
            }
            return updateReadyStatus(device);
        }

        private boolean isUnavailable() {
            if (!device.getConnected()
                    || device.getCancelGetProperty()
                    || device.getStatus() == DeviceStatus.STATUS_UNCONNECT
                    || device.getStatus() == DeviceStatus.STATUS_OFFLINE
                    || device.getStatus() == DeviceStatus.STATUS_CONNECTING) {
                return true;
            }
            return false;
        }

        /**
         * Ends a cycle by clearing the getting flag and setting the cancel flag, so any later
         * re-enqueue that does not reset the flag fails in isUnavailable.
         */
        private void endFetching() {
            device.setGettingProperty(false);
            device.setCancelGetProperty(true);
        }

        /**
         * gettingProperty is set before the checks, so both early exits clear it again through
         * endFetching.
         */
        protected void execute() {
            device.setGettingProperty(true);
            if (isUnavailable()) {
                endFetching();
                callback.onFail(device.getDeviceId());
                return;
            }
            if (isAlreadyReady()) {
                endFetching();
                callback.onSuccess(device.getDeviceId());
                return;
            }
            // re-enqueue after timeout
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    propertyQueue.enqueueDevice(device.getDeviceId(), false);
                }
            }, TIMEOUT_SECONDS * 1000);
            ArrayList<DeviceArgument> arrayList = new ArrayList<>();
            device.sendWithArgs("getAllProperty", arrayList, TIMEOUT_SECONDS, Trace.createDITrace(), new ResultCallback() {
                @Override
                public void onResult(ErrorConst errorConst) {
                    int errno = errorConst.getErrorId();
                    Logger.debug("DeviceOperResp getAllProperty:%s ", errorConst);
                    // A failed request keeps the current status but records its error number;
                    // success changes nothing here, because readiness is decided later from the
                    // property cache.
                    if (ErrorConst.RET_USDK_OK != errorConst) {
                        device.updateStatus(device.getStatus(), errno);
                    }
                }
            });
        }
    }

    /**
     * Holds sub devices keyed by device key and runs one background loop, guarded by checking,
     * that marks a sub device offline when no refresh arrived within ONLINE_TIMEOUT.
     */
    protected class OnlineChecker {

        /**
         * 10 * 60 * 1000 = 600000 ms, ten minutes without a refresh before offline; passes repeat
         * every 30000 ms, with 50 ms between sub devices found online.
         */
        private static final long ONLINE_TIMEOUT = 10 * 60 * 1000;
        private static final long LOOP_INTERVAL = 30 * 1000;
        private static final long SUB_DEVICE_INTERVAL = 50;

        private ConcurrentHashMap<String, AbsControlDevice> subDevices;
        private AtomicBoolean checking;

        OnlineChecker() {
            subDevices = new ConcurrentHashMap<>();
            checking = new AtomicBoolean(false);
        }

        /**
         * Every call counts as a sign of life: it refreshes the last-online time and sets READY
         * when the property cache is non-empty, otherwise CONNECTED. A sub device with an empty
         * key gets the status update but is not tracked, so this checker never times it out.
         */
        public void addSubDevice(AbsControlDevice subDev) {
            if (subDev != null) {
                subDev.updateLastOnlineTime();
                if (subDev.getPropertyCache() != null && !subDev.getPropertyCache().isEmpty()) {
                    subDev.updateStatus(DeviceStatus.STATUS_READY, 0);
                } else {
                    subDev.updateStatus(DeviceStatus.STATUS_CONNECTED, 0);
                }
                String key = subDev.getDeviceKey();
                if (!TextUtils.isEmpty(key)) {
                    subDevices.put(key, subDev);
                    startCheckLoop();
                }
            }
        }

        /**
         * Used by the check loop and by the enclosing service when a sub device is missing from a
         * single-attribute subdeviceList notification.
         */
        private void removeSubDevice(AbsControlDevice subDev) {
            String key = subDev.getDeviceKey();
            if (!TextUtils.isEmpty(key)) {
                subDevices.remove(key);
            }
        }

        /**
         * Same start pattern as PropertyQueue.startFetchLoop: one loop at a time, restarted from
         * onPostExecute if sub devices remain after it ends.
         */
        private synchronized void startCheckLoop() {
            if (checking.get()) {
                return;
            }
            checking.set(true);
            new AsyncTask2<Void, Void, Void>() {
                @Override
                protected Void doInBackground2(Void... voids) {
                    Logger.debug("checkOnLine start");
                    checkOnLineLoop();
                    Logger.debug("checkOnLine end");
                    checking.set(false);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (subDevices.size() > 0) {
                        startCheckLoop();
                    }
                }
            }.execute();
        }

        /**
         * Each pass works on a snapshot; the checkOnLine flag keeps a sub device from being
         * checked twice at once, offline ones leave the map, and the loop returns once a pass
         * starts with an empty map.
         */
        private void checkOnLineLoop() {
            while (true) {
                Logger.debug("checkOnLine loop...");
                ArrayList<AbsControlDevice> subDeviceListTemp = new ArrayList<>(subDevices.values());
                if (subDeviceListTemp.size() == 0) {
                    return;
                }
                for (AbsControlDevice subDevice : subDeviceListTemp) {
                    if (subDevice != null && !subDevice.getCheckOnLine()) {
                        subDevice.setCheckOnLine(true);
                        if (!checkOnline(subDevice)) {
                            subDevice.setCheckOnLine(false);
                            removeSubDevice(subDevice);
                        } else {
                            subDevice.setCheckOnLine(false);
                            try {
                                Thread.sleep(SUB_DEVICE_INTERVAL);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                SystemClock.sleep(LOOP_INTERVAL);
            }
        }

        /**
         * A sub device already OFFLINE is dropped without another status update. Otherwise elapsed
         * time decides: last online at t and now at t + 600000 ms reaches the timeout, so it
         * becomes OFFLINE and is dropped, while at t + 599999 ms it stays.
         */
        private boolean checkOnline(AbsControlDevice subDevice) {
            if (subDevice.getStatus() == DeviceStatus.STATUS_OFFLINE) {
                return false;
            }
            long lastOnLineTime = subDevice.getLastOnlineTime();
            long now = System.currentTimeMillis();
            Logger.info("checkOnline <%s> <%s>,now is %d, lastOnLineTime: %d.", this.getClass().getName(), subDevice.getDeviceKey(), now, lastOnLineTime);
            if (now - lastOnLineTime >= ONLINE_TIMEOUT) {
                Logger.info("checkOnline OFFLINE <%s>", subDevice.getDeviceKey());
                subDevice.updateStatus(DeviceStatus.STATUS_OFFLINE, 0);
                return false;
            }
            return true;
        }
    }

    /**
     * Called by getOrCreateSubDevice for ids with no existing sub device; the result must not be
     * null, because its status is set immediately.
     */
    abstract protected AbsControlDevice createSubDevice(AbsControlDevice complexDevice, int subDeviceId);

    abstract public void doReadAttribute(String deviceId, String attrName, int timeOut, Trace diTrace, ArrayList<Integer> subdeviceList, ReadAttributeCallback callback);

    abstract public void doControl(String deviceId, String ip, int port, String token, int isSecurity, DeviceProtocolType devProtocolType, BindInfoCallback callback, DataStreamListener dataStreamListener);

    abstract public void doWriteAttribute(String deviceId, String attrName, String attrValue, int timeOut, Trace diTrace, ArrayList<Integer> subdeviceList, ResultCallback callback);

    abstract public void doExecOperation(String deviceId, String opName, ArrayList<DeviceArgument> argsList, int timeOut, Trace diTrace, ResultCallback callback);

    /**
     * Gate for every device notification; returning false for a pipe makes devListener ignore that
     * notification entirely.
     */
    abstract protected boolean isPipeEnabled(int pipe);

    /**
     * Decides the result of disconnectDevice; only RET_USDK_OK leads to the device's own
     * disconnect call.
     */
    abstract protected ErrorConst doDisconnect(String deviceId);

    /**
     * Checked by connectDevice, bindDevice, connectGateway, the read, write and operation paths
     * and readNetQuality, each reporting ERR_MODULE_UNSTARTED when it returns false.
     */
    abstract protected boolean isModuleStarted();
}

/*
 * Holds the shared state of a controllable device and the flows that run on top of a subclass's
 * transport: authorization, authorization checks, status notification and parent/sub-device
 * bookkeeping. A device is plain when deviceInfo is null, a main device when deviceInfo carries a
 * sub-device list, and a sub-device when it carries a positive sub id, and most branches below
 * pick one of these three cases. Authorization first goes through the control service returned by
 * getControlService, then pushes the resulting token to the device with sendWithToken. Each
 * outcome reaches the caller's handler through a task queued on MainThreadExecutor's worker.
 * Status changes are stored at once but reported to the DeviceListener later, and an offline
 * status cascades to sub-devices and empties the property cache.
 */
package com.galdarix.uhome.control.base.device;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.common.util.CollectionUtil;
import com.galdarix.uhome.base.api.BaseDevice;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.DeviceType;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.api.AppProtocolType;
import com.galdarix.uhome.base.parser.DeviceTypeParser;
import com.galdarix.uhome.base.util.ComplexDeviceUtil;
import com.galdarix.uhome.control.base.info.ComplexDeviceInfo;
import com.galdarix.uhome.control.base.json.DeviceTokenInfo;
import com.galdarix.uhome.control.base.service.BaseControlService;
import com.galdarix.uhome.trace.api.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbsControlDevice extends BaseDevice {


    /**
     * Attribute values keyed by string; cleared both when the status becomes STATUS_OFFLINE and on
     * disconnect.
     */
    private HashMap<String, DeviceAttribute> propertyCache;
    /**
     * Cleared only by disconnect; an offline status change leaves it untouched.
     */
    private ArrayList<DeviceAlarm> propertyList;
    private DeviceListener deviceListener;
    /**
     * Null for a plain device; see isMainDevice and isSubDevice for how its contents decide the
     * device kind.
     */
    private ComplexDeviceInfo deviceInfo;
    /**
     * Null until init calls updateStatus, so that first call always counts as a change and queues
     * a listener notification.
     */
    private DeviceStatus status;//设备连接状态
    /**
     * These flags are only read and written through their getter/setter pairs in this class;
     * AtomicBoolean makes a write from a callback thread visible to reads on other threads.
     */
    private AtomicBoolean needProperty;
    private AtomicBoolean gettingProperty;//是否正在获取属性
    private AtomicBoolean cancelGetProperty;//本次获取属性
    /**
     * Set at construction and refreshed by updateLastOnlineTime; a plain long, unlike the flags.
     */
    private long lastOnlineTime;//最后一次在在线时间
    private AtomicBoolean checkOnLine;
    private AtomicBoolean connected;
    /**
     * Derived from the user id in setUplusId, so it changes whenever the id is set again.
     */
    private AppProtocolType uplusDevice;

    /**
     * Shared by both constructors and runs after the super constructor, so getDeviceId,
     * getDeviceType and getMiddleType already hold their values.
     */
    private void init(String userId) {
        setUplusId(userId);
        // Runs before propertyCache exists; this only works because the STATUS_UNCONNECT branch of
        // updateStatus never touches the cache, whereas STATUS_OFFLINE would.
        updateStatus(DeviceStatus.STATUS_UNCONNECT, 0);
        propertyList = new ArrayList<>();
        propertyCache = new HashMap<>();
        gettingProperty = new AtomicBoolean(false);
        needProperty = new AtomicBoolean(false);
        cancelGetProperty = new AtomicBoolean(false);
        connected = new AtomicBoolean(false);
        lastOnlineTime = System.currentTimeMillis();
        checkOnLine = new AtomicBoolean(false);
        // Last step, so a complex device gets its deviceInfo only after all collections and flags
        // exist.
        initComplexDevice();
    }

    /**
     * 构造函数.
     */
    public AbsControlDevice(String deviceId, String userId, String ip, int port) {
        super(deviceId, ip, port);
        init(userId);
    }

    /**
     * 构造函数.
     */
    protected AbsControlDevice(String deviceId, String userId) {
        super(deviceId);
        init(userId);
    }

    @Override
    public void setUplusId(String userId) {
        // Parses the id before delegating so getUplusDevice always matches the id stored in the
        // base class.
        uplusDevice = DeviceTypeParser.parse(userId).appProtocolType;
        super.setUplusId(userId);
    }

    /**
     * 初始化复杂设备和子设备信息
     */
    private void initComplexDevice() {
        int type = getDeviceType().getTypeId();
        int sType = getMiddleType();
        // Only the type id and middle type decide; a complex device gets an info object with a
        // sub-device list, which makes isMainDevice true.
        if (ComplexDeviceUtil.isComplexDevice(type, sType)) {
            Logger.debug("device <%s> is ComplexDevice!!", getDeviceId());
            deviceInfo = new ComplexDeviceInfo();
            deviceInfo.initSubDeviceList();
        } else {
            // deviceInfo stays null here, so the device counts as plain unless initSubDevice is
            // called later.
            Logger.info("device <%s> is not a ComplexDevice!!", getDeviceId());
        }

    }

    /**
     * Replaces any existing deviceInfo, so calling it on a main device drops that device's
     * sub-device list.
     */
    public void initSubDevice(int subTypeId) {
        if (subTypeId > 0) {
            Logger.debug("device <%s:%d> is subDevice!!", getDeviceId(), subTypeId);
            deviceInfo = new ComplexDeviceInfo();
            deviceInfo.setSubId(subTypeId);
        } else {
            // A zero or negative id leaves deviceInfo unchanged and only logs.
            Logger.error("device <%s:%d> is not a subDevice!!", getDeviceId(), subTypeId);
        }
    }

    public ComplexDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns null for plain and main devices; only a sub-device gets a composite key.
     */
    public String getDeviceKey() {
        String deviceKey = null;
        if (isSubDevice()) {
            deviceKey = formatDeviceKey(deviceInfo);
        }
        return deviceKey;
    }

    /**
     * 获取子设备id
     */
    public int getSubDeviceId() {
        return deviceInfo == null ? 0 : deviceInfo.getSubId();
    }

    /**
     * 格式化子设备deviceKey
     */
    private String formatDeviceKey(ComplexDeviceInfo deviceInfo) {
        // For device id "A1" with sub id 3 the key is "A1-3".
        return String.format(Locale.getDefault(), "%s-%d", getDeviceId(), deviceInfo.getSubId());
    }

    public ArrayList<AbsControlDevice> getSubDevices() {
        // Null for a plain device; otherwise whatever list the info object holds.
        return deviceInfo != null ? deviceInfo.getSubDevices() : null;
    }

    /**
     * 切换设备token
     */
    public void updateDeviceToken(final String userToken, final DeviceAuthorizeCallback handler) {
        // When no service is available nothing happens and the handler is never called.
        BaseControlService controlService = getControlService();
        if (controlService != null) {
            controlService.authorizeDevice(userToken, getDeviceId(), handler);
        }
    }

    /**
     * 设备授权.
     *
     * @param handler 实现此接口，会得到授权返回结果.
     */
    public void authorizeDevice(final String userToken, final ResultCallback handler) {
        // As in updateDeviceToken, a missing service means the handler is never called.
        BaseControlService controlService = getControlService();
        if (controlService != null) {
            // Step one asks the service for a token; on success the token string arrives in
            // tokenInfo.
            controlService.connectDevice(userToken, getDeviceId(), new DeviceConnectCallback() {

                @Override
                public void onResult(ErrorConst errorConst, String tokenInfo) {
                    if (errorConst.equals(ErrorConst.RET_USDK_OK)) {
                        // Step two pushes that token to the device with the "authDeviceToken"
                        // command and a timeout of 15.
                        sendWithToken("authDeviceToken", tokenInfo, 15, Trace.createDITrace(), new ResultCallback() {
                            @Override
                            public void onResult(ErrorConst errorConst) {
                                if (errorConst.equals(ErrorConst.RET_USDK_OK)) {
                                    // Both steps succeeded, so the caller gets RET_USDK_OK on the
                                    // worker thread.
                                    MainThreadExecutor.startWorker().enqueue(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (handler != null) {
                                                handler.onResult(ErrorConst.RET_USDK_OK);
                                            }
                                        }
                                    });

                                } else {
                                    // The device refused the token, so the service-side
                                    // authorization is rolled back first; the caller then gets
                                    // ERR_USDK_DEVICE_AUTHORIZE_ERROR whatever the rollback
                                    // returned.
                                    revokeAuthorize(userToken, new ResultCallback() {
                                        @Override
                                        public void onResult(ErrorConst errorConst) {
                                            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (handler != null) {
                                                        handler.onResult(ErrorConst.ERR_USDK_DEVICE_AUTHORIZE_ERROR);
                                                    }
                                                }
                                            });

                                        }
                                    });

                                }

                            }

                        });
                    } else {
                        // The service step failed, so its error is passed through unchanged and
                        // the device is never contacted.
                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                if (handler != null) {
                                    handler.onResult(errorConst);

                                }

                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * 取消授权.
     * @param userToken
     * @param handler
     */
    public void revokeAuthorize(final  String userToken, final ResultCallback handler){
        BaseControlService controlService=getControlService();
        if (controlService!=null){
            // Step one is a bindDevice call on the service; only its success leads to contacting
            // the device.
            controlService.bindDevice(userToken, getDeviceId(), new ResultCallback() {
                @Override
                public void onResult(ErrorConst errorConst) {
                    if(errorConst.equals(ErrorConst.RET_USDK_OK)){
                        // An empty token sent with the same "authDeviceToken" command replaces the
                        // one authorizeDevice pushed.
                        sendWithToken("authDeviceToken", "", 15, Trace.createDITrace(), new ResultCallback() {
                            @Override
                            public void onResult(ErrorConst errorConst) {
                              // The device's answer is ignored here, so the caller gets
                              // RET_USDK_OK once bindDevice succeeded.
                              MainThreadExecutor.startWorker().enqueue(new Runnable() {
                                  @Override
                                  public void run() {
                                      if (handler!=null){
                                          handler.onResult(ErrorConst.RET_USDK_OK);
                                      }
                                  }
                              });
                            }
                        });
                    }else {
                        // bindDevice failed, so its error goes to the caller and no command is
                        // sent.
                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                if (handler!=null){
                                    handler.onResult(errorConst);
                                }
                            }
                        });


                    }
                }
            });
        }
    }
    /**
     * 判断设备是否有效.
     *
     * @param handler 实现此接口，会得到授权返回结果.
     */
    public void isDeviceAuthorized(final String userToken, final AuthorizedCallback handler) {
        BaseControlService controlService = getControlService();
        if (controlService != null) {
            // The gateway returns the token entries it knows; the device's own id is looked up
            // among them.
            controlService.connectGateway(userToken, new GatewayConnectCallback() {
                @Override
                public void onResult(ErrorConst errorConst, DeviceTokenInfo[] deviceTokenInfos) {
                    if (errorConst.equals(ErrorConst.RET_USDK_OK)) {
                        // Counts entries whose id equals this device's id; for three entries where
                        // only the second matches, isvalid ends at 1. Any entry with a null id
                        // would throw here.
                        int isvalid = 0;
                        String deviceId = getDeviceId();
                        int size = 0;
                        if (deviceTokenInfos != null) {
                            size = deviceTokenInfos.length;
                            for (int i = 0; i < size; i++) {
                                String retDeviceId = deviceTokenInfos[i].getDeviceId();
                                if (retDeviceId.equals(deviceId)) {
                                    isvalid++;
                                }

                            }
                        }
                        Logger.info("isvalid~~~~~~" + isvalid);
                        // No matching entry means not authorized; errorConst is RET_USDK_OK here,
                        // so success with false is reported.
                        if (isvalid == 0) {
                            //设备无效
                            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                                @Override
                                public void run() {
                                    if (handler != null) {
                                        handler.onAuthorized(errorConst, false);
                                    }
                                }
                            });
                            return;
                        } else if (isvalid > 0 && (getStatus() != DeviceStatus.STATUS_CONNECTED && getStatus() != DeviceStatus.STATUS_READY)) {
                            //设备有效
                            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                                @Override
                                public void run() {
                                    if (handler != null) {
                                        handler.onAuthorized(errorConst, true);
                                    }
                                }
                            });

                        } else if (isvalid > 0 && (getStatus() == DeviceStatus.STATUS_CONNECTED || getStatus() == DeviceStatus.STATUS_READY)) {
                            //判断是否有效
                            getDeviceState("authDeviceState", 15, Trace.createDITrace(), new ReadAttributeCallback() {

                                @Override
                                public void onResult(ErrorConst errorConst, String result) {
                                    if (errorConst.equals(ErrorConst.RET_USDK_OK)) {
                                        // The comparison is exact and case-sensitive, so only the
                                        // string "True" counts as authorized.
                                        if (result.equals("True")) {
                                            //设备有效
                                            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (handler != null) {
                                                        handler.onAuthorized(ErrorConst.RET_USDK_OK, true);
                                                    }
                                                }
                                            });

                                        } else {
                                            //设备无效
                                            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (handler != null) {
                                                        handler.onAuthorized(ErrorConst.RET_USDK_OK, false);
                                                    }
                                                }
                                            });

                                        }

                                    } else {
                                        // The device query failed; its error is reported with
                                        // false.
                                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (handler != null) {
                                                    handler.onAuthorized(errorConst, false);
                                                }
                                            }
                                        });
                                    }

                                }
                            });
                        }
                    } else {
                        // The gateway call itself failed, so its error is reported with false.
                        MainThreadExecutor.startWorker().enqueue(new Runnable() {
                            @Override
                            public void run() {
                                if (handler != null) {
                                    handler.onAuthorized(errorConst, false);
                                }
                            }
                        });
                    }

                }
            });
        }

    }

    /**
     * 设置设备连接状态.
     *
     * @param connect 是否连接.
     * @param handler 实现此接口，会得到设置设备连接状态的返回结果.
     */
    public abstract void setConnectState(final boolean connect, final ResultCallback handler);

    /**
     * 向设备发送的命令.
     * <p/>
     *
     * @param command,此命令是设备提供的字符串命名.
     * @param timeout          超时时长.
     * @param trace            计算服务请求时长信息
     * @param handler          回调结果
     */
    public abstract void getDeviceState(final String command, final int timeout, final Trace trace, final ReadAttributeCallback handler);

    /**
     * 向设备发送控制命令.
     *
     * @param command,此命令是设备提供的字符串命名.
     * @param callback         控制命令所需数据.
     * @param dataStreamListener 回调结果
     */
    public abstract void sendControl(final String command, final BindInfoCallback callback, final DataStreamListener dataStreamListener);

    /**
     * 向设备发送命令.
     *
     * @param command,此命令是设备提供的字符串命名.
     * @param handler          回调结果
     */
    public abstract void sendWithArgs(final String command, final ArrayList<DeviceArgument> arguments, final int timeout, final Trace trace, final ResultCallback handler);

    /**
     * 向设备发送命令.
     *
     * @param command,此命令是设备提供的字符串命名.
     * @param handler          回调结果
     */
    public abstract void sendWithToken(final String command, final String token, final int timeout, final Trace trace, final ResultCallback handler);

    /**
     * 向设备发送命令.
     *
     * @param command,此命令是设备提供的字符串命名.
     * @param handler          回调结果
     */
    public abstract void sendCommand(final String command, final int port, final ResultCallback handler);

    /**
     * 释放设备.
     */
    public abstract void release();

    /**
     * Only a main device accepts sub-devices; for any other kind the call only logs.
     */
    public void addSubDevice(final AbsControlDevice subDevice) {
        if (!isMainDevice()) {
            Logger.error("this is not a main device, not support addSubDevice ");
            return;
        }
        deviceInfo.addSubDevice(subDevice);
        if (deviceListener != null) {
            // Unlike status changes, this listener call runs synchronously on the caller's thread
            // with the whole current list.
            deviceListener.onSubDeviceListChanged(deviceInfo.getSubDevices());
        }

    }

    /**
     * Linear search returning the first sub-device with the given sub id, or null when none
     * matches or this is not a main device.
     */
    public AbsControlDevice getSubDevice(final int subTypeId) {
        if (!isMainDevice()) {
            Logger.error("this is not a main device, not support getSubDevice ");
            return null;
        }
        AbsControlDevice subDevice = null;
        ArrayList<AbsControlDevice> subDevices = deviceInfo.getSubDevices();
        for (AbsControlDevice candidate : subDevices) {
            // Reads the candidate's deviceInfo directly, so every added sub-device must already
            // have one, normally from initSubDevice.
            if (subTypeId == candidate.deviceInfo.getSubId()) {
                subDevice = candidate;
                break;
            }
        }
        return subDevice;
    }

    /**
     * 是否为空设备信息，复杂设备和子设备都有设备信息
     */
    public boolean isInfoEmpty() {
        return deviceInfo == null;
    }

    /**
     * 是否复杂设备
     */
    public boolean isMainDevice() {
        // A main device needs both an info object and a non-null sub-device list.
        return !isInfoEmpty() && deviceInfo.getSubDevices() != null;
    }

    /**
     * 是否是子设备
     */
    public boolean isSubDevice() {
        // A sub-device needs an info object with a sub id above zero; a main device's info
        // normally has sub id 0.
        return !isInfoEmpty() && deviceInfo.getSubId() > 0;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    /**
     * Repeating the current status does nothing; a new one is stored at once and errNo is handed
     * on with it.
     */
    public void updateStatus(final DeviceStatus deviceStatus, int errNo) {
        if (deviceStatus != status) {
            status = deviceStatus;
            // The listener is read when the queued task runs, so a listener set after this call
            // but before the task runs still receives the change.
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (deviceListener != null) {
                        deviceListener.onDeviceStatusChanged(deviceStatus, errNo);
                    }
                }
            });
            /*** 复杂设备，所有子设备状态都更新 */
            if (deviceStatus == DeviceStatus.STATUS_OFFLINE) {
                if (isMainDevice()) {
                    ArrayList<AbsControlDevice> devices = deviceInfo.getSubDevices();
                    for (AbsControlDevice device : devices) {
                        device.updateStatus(deviceStatus, errNo);
                    }
                }
                propertyCache.clear();
            }
        }
    }

    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    public DeviceListener getDeviceListener() {
        return deviceListener;
    }

    public AppProtocolType getUplusDevice() {
        return uplusDevice;
    }

    public HashMap<String, DeviceAttribute> getPropertyCache() {
        return propertyCache;
    }

    public ArrayList<DeviceAlarm> getPropertyList() {
        return propertyList;
    }

    /**
     * 断开设备连接，清空子设备、属性等设备信息
     */
    public void disconnect() {
        // Sets STATUS_UNCONNECT, which does not itself clear the cache or reach sub-devices, so
        // both are handled below.
        Logger.debug("device <%s> disconnect...,so clear all", getDeviceId());
        updateStatus(DeviceStatus.STATUS_UNCONNECT, 0);
        ArrayList<AbsControlDevice> subDeviceList = getSubDevices();
        if (!CollectionUtil.isEmpty(subDeviceList)) {
            // Recursion gives each sub-device its own status change and clears its own property
            // list and cache; the sub-device list itself is kept.
            for (AbsControlDevice subDevice : subDeviceList) {
                subDevice.disconnect();
            }
        }
        //清空属性和属性队列
        propertyList.clear();
        propertyCache.clear();
    }

    public boolean getNeedProperty() {
        return needProperty.get();
    }

    public void setNeedProperty(boolean needProperty) {
        this.needProperty.set(needProperty);
    }

    public boolean getGettingProperty() {
        return gettingProperty.get();
    }

    public void setGettingProperty(boolean isGettingProperty) {
        this.gettingProperty.set(isGettingProperty);
    }

    public boolean getCancelGetProperty() {
        return cancelGetProperty.get();
    }

    public void setCancelGetProperty(boolean isCancelGetProperty) {
        this.cancelGetProperty.set(isCancelGetProperty);
    }

    public long getLastOnlineTime() {
        return lastOnlineTime;
    }

    public void updateLastOnlineTime() {
        // getDeviceKey is null for anything but a sub-device, so the log shows null for plain and
        // main devices.
        Logger.info("checkOnline updateLastOnLineTime <%s>", getDeviceKey());
        this.lastOnlineTime = System.currentTimeMillis();
    }

    public boolean getCheckOnLine() {
        return checkOnLine.get();
    }

    public void setCheckOnLine(boolean isCheckOnLine) {
        this.checkOnLine.set(isCheckOnLine);
    }

    public abstract void connect(final ResultCallback handler);

    /**
     * The device's network quality, asked through its pipe with the user's token.
     */
    public void getNetQuality(String userToken, final NetQualityCallback handler) {
        // The service is used without a null check, unlike the authorization methods.
        getControlService().readNetQuality(getDeviceId(), userToken, handler);
    }

    public abstract BaseControlService getControlService();

    /**
     * 是否是商用空调.
     */
    public boolean isCommercialAirCondition() {
        // Both the device type and a middle type of 2 must match.
        return getDeviceType() == DeviceType.COMMERCIAL_AIRCONDITION && getMiddleType() == 2;
    }

    public boolean getConnected() {
        return connected.get();
    }

    public void setConnected(boolean isConnected) {
        this.connected.set(isConnected);
    }

    /**
     * Gives [0] for a main device, [subId] for a sub-device and an empty list for a plain device.
     */
    protected ArrayList<Integer> getSubDeviceIds() {
        ArrayList<Integer> tmp = new ArrayList<>(1);
        if (isMainDevice()) {
            tmp.add(0);
        } else if (isSubDevice()) {
            tmp.add(getDeviceInfo().getSubId());
        }
        return tmp;
    }

    /**
     * Makes sure a "subdeviceList" argument names the right target; a new list created for null
     * input is local and never reaches the caller.
     */
    protected void addSubDeviceArg(ArrayList<DeviceArgument> arguments) {
        if (arguments == null) {
            arguments = new ArrayList<>(1);
        }
        boolean hasSubList = false;
        // Stops at the first argument with that name; later duplicates are left as they are.
        for (DeviceArgument arg : arguments) {
            if ("subdeviceList".equals(arg.getName())) {
                // A main device keeps whatever value the caller gave.
                if (isMainDevice()) {
                    hasSubList = true;
                } else if (isSubDevice()) {
                    ArrayList<Integer> tmp = new ArrayList<>(1);
                    tmp.add(getDeviceInfo().getSubId());
                    // A sub-device's value is overwritten; for sub id 2 ArrayList.toString gives
                    // "[2]".
                    arg.setValue(tmp.toString());
                    hasSubList = true;
                }
                break;
            }
        }
        // When no such argument was found, a main device gets "[0]" appended and a sub-device
        // "[subId]"; a plain device's list stays unchanged.
        if (!hasSubList) {
            ArrayList<Integer> tmp = new ArrayList<>(1);
            if (isMainDevice()) {
                tmp.add(0);
                arguments.add(new DeviceArgument("subdeviceList", tmp.toString()));
            } else if (isSubDevice()) {
                tmp.add(getDeviceInfo().getSubId());
                arguments.add(new DeviceArgument("subdeviceList", tmp.toString()));
            }
        }
    }
}

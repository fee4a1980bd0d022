/*
 * Wraps up to three transport-specific control devices (local, cloud and noumenon slots) behind
 * one app-facing device, elects one of them as the control device and routes app calls and device
 * events through it. Events from the elected device arrive through mControlDeviceListener and
 * become status, attribute, alarm and sub-device notifications via DeviceEventDispatcher. The
 * other slots get mGrabControlListener, so a slot coming up or dropping re-runs
 * electControlDevice. updateControlDevice, the system-state listener and DeviceInfoMonitor feed
 * transport and search changes in, and most of these paths end in electControlDevice or
 * refreshConnection, which ask the manager's device strategy which slot to use and which to keep
 * connected. The slots, mControlDevice, the care and need-property flags and the offline reason
 * are shared by all of these paths; connect and connectNeedProperties set the flags before
 * connecting, and disconnect clears them first.
 */
package com.galdarix.uhome.usdk.api;

import android.os.SystemClock;
import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.AsyncTask2;
import com.galdarix.library.common.thread.LinearActuator;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.common.util.CollectionUtil;
import com.galdarix.library.common.util.Converter;
import com.galdarix.uhome.base.annotation.PublicApi;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.DeviceInfo;
import com.galdarix.uhome.search.service.SearchService2;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.SystemListener;
import com.galdarix.uhome.base.api.SystemMonitor;
import com.galdarix.uhome.control.base.device.AbsControlDevice;
import com.galdarix.uhome.control.base.device.ReadAttributeCallback;
import com.galdarix.uhome.control.base.device.DeviceArgument;
import com.galdarix.uhome.control.base.device.DeviceAlarm;
import com.galdarix.uhome.control.base.device.DeviceAttribute;
import com.galdarix.uhome.control.base.device.DeviceStatus;
import com.galdarix.uhome.control.base.device.NetQualityCallback;
import com.galdarix.uhome.control.base.device.BindInfoCallback;
import com.galdarix.uhome.control.base.info.ComplexDeviceInfo;
import com.galdarix.uhome.control.cloud.device.CloudDataReceiver;
import com.galdarix.uhome.control.cloud.device.CloudDevice;
import com.galdarix.uhome.control.local.device.LocalDevice;
import com.galdarix.uhome.control.local.service.LocalControlService;
import com.galdarix.uhome.control.noumenon.device.NoumenonDevice;
import com.galdarix.uhome.trace.api.TraceNode;
import com.galdarix.uhome.usdk.api.dispatch.CallbackDispatcher;
import com.galdarix.uhome.usdk.api.interfaces.IDeviceDelListener;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKCallback;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKDeviceListener;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKDeviceListenerWithResource;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKGetDeviceBindInfoCallback;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKGetDeviceNetQualityCallback;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKReadAttributeCallback;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKResultCallback;
import com.galdarix.uhome.usdk.bind.CloudBindClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class uSDKDevice extends uSDKDeviceInfo {

    private static final long serialVersionUID = -7919399627544268516L;

    private ConcurrentHashMap<String, String> mBaseInfoMap;

    /**
     * App listener; the resource data receiver reads this field at delivery time, so a listener
     * set after subscribing still receives resource data.
     */
    private IuSDKDeviceListener deviceListener;

    /**
     * Told the device id in destroy, before the system listener is removed.
     */
    private com.galdarix.uhome.usdk.api.interfaces.IDeviceDelListener mDeviceDelListener;

    /**
     * Transport type of the current control device. refreshNetType sets it for main devices and
     * refreshSubDeviceMap sets it once when it creates a sub device. It selects which sub-device
     * map getSubDevMap returns and which slot the make and check methods avoid releasing.
     */
    private uSDKDeviceNetTypeConst mNetTypeConst;

    /**
     * Non-null only for sub devices built by the private constructor; refreshNetType treats a null
     * value as marking a main device.
     */
    private uSDKDevice mMainDevice;

    /**
     * Token last passed to setToken; getDeviceNetQuality hands it to the control device.
     */
    private String mToken;

    /**
     * Zero means no reason is recorded. A nonzero value, while a control device exists and the app
     * cares, makes electControlDevice keep the existing links alive instead of re-electing;
     * checkDelLocal treats the value 65537 specially.
     */
    private int mOffLineReason;

    /**
     * Created once and added to SystemMonitor by init; destroy removes the same instance.
     */
    private SystemListener mSystemListener;

    /**
     * Set only by the public one-argument constructor; authToDeviceInvalid sends it to
     * GatewayAuthManager when there is no control device.
     */
    private String mAuthInvalidDeviceId;

    /**
     * Starts as DEV_PROT_STD; setProtocolType re-runs the election whenever the value changes.
     */
    private com.galdarix.uhome.base.api.DeviceProtocolType mProtocolType;

    /**
     * Last attribute values announced to the app, keyed by name. mergeInAttrMap diffs incoming
     * values against it, and the control listener clears it when the elected device goes offline,
     * so the next READY announces every attribute again.
     */
    private ConcurrentHashMap<String, com.galdarix.uhome.control.base.device.DeviceAttribute> mAttrMap;

    /**
     * Status last announced to the app after careIntoStatus, not the control device's raw status;
     * notifyStatusChange dispatches only when this value changes.
     */
    private com.galdarix.uhome.control.base.device.DeviceStatus mDeviceStatus;

    /**
     * One slot per transport; getRealDeviceList gathers the non-null slots and the strategy elects
     * among them.
     */
    private com.galdarix.uhome.control.local.device.LocalDevice mLocalDevice;

    private com.galdarix.uhome.control.noumenon.device.NoumenonDevice mNoumenonDevice;

    private com.galdarix.uhome.control.cloud.device.CloudDevice mCloudDevice;

    /**
     * Elected device that every app call goes through; for a sub device it is the sub-device
     * control object adopted directly by pushControlDevice.
     */
    private com.galdarix.uhome.control.base.device.AbsControlDevice mControlDevice;

    /**
     * Sub-device wrappers for each transport, keyed by the decimal sub id and created lazily by
     * refreshSubDeviceMap once that transport reports a sub-device list.
     */
    private ConcurrentHashMap<String, uSDKDevice> mSubDevMapCloud;

    private ConcurrentHashMap<String, uSDKDevice> mSubDevMapLocal;

    private ConcurrentHashMap<String, uSDKDevice> mSubDevMapNoumenon;

    /**
     * Installed on the slots that are not the control device. It reacts only to status and
     * sub-list changes, so another transport becoming usable or dropping re-runs the election.
     */
    private com.galdarix.uhome.control.base.device.DeviceListener mGrabControlListener;

    /**
     * Installed on the control device. It turns that device's status, attribute, alarm and
     * sub-list events into app notifications.
     */
    private com.galdarix.uhome.control.base.device.DeviceListener mControlDeviceListener;

    /**
     * True after connectNeedProperties and false after connect or disconnect. It decides whether
     * READY or CONNECTED is the target status and is passed to every setConnectState call.
     */
    private AtomicBoolean mNeedProperty;

    /**
     * Whether the app has asked for the device: true after connect, false after disconnect, and
     * setCare leaves it alone for sub devices. It drives refreshConnection, the status mapping in
     * careIntoStatus and whether an empty election destroys the device.
     */
    private AtomicBoolean mIsCare;

    /**
     * Batches search-side DeviceInfo changes; setControlDevice registers its listeners when
     * exactly one slot exists.
     */
    private DeviceInfoMonitor mDeviceInfoMonitor;

    /**
     * Set only by the three-argument constructor, together with the next two fields;
     * tryGetDeviceBindInfo uses them with LocalControlService when no control device exists.
     */
    private String mBindInfoDeviceId;

    private String mBindInfoIp;

    private int mBindInfoPort;

    /**
     * Wraps a sub-device control object for a main device. Chaining to the protected constructor
     * builds the listeners and registers the system listener first; pushControlDevice then adopts
     * controlDev, and the ids are taken from mControlDevice once it is set.
     */
    private uSDKDevice(uSDKDevice mainDevice, com.galdarix.uhome.control.base.device.AbsControlDevice controlDev) {
        this(controlDev.getDeviceId(), controlDev.getUplusId(), false);
        pushControlDevice(controlDev);
        setUplusId(mControlDevice.getUplusId());
        setDeviceId(mControlDevice.getDeviceId());
        // A null main device leaves mMainDevice null, in which case refreshNetType treats this
        // wrapper as a main device.
        if (mainDevice != null) {
            mMainDevice = mainDevice;
        }
    }

    /**
     * Bare device known only by id, with no uplus id, not online and no control device; the id is
     * kept for authToDeviceInvalid, which is the path taken when mControlDevice is null.
     */
    public uSDKDevice(String deviceId) {
        this(deviceId, null, false);
        mAuthInvalidDeviceId = deviceId;
    }

    /**
     * The flags, attribute map and status must be set before init runs, because init registers the
     * system listener, whose callbacks run refreshConnection, and that reads mIsCare and
     * mNeedProperty.
     */
    protected uSDKDevice(String deviceId, String uplusId, boolean online) {
        super(deviceId, uplusId, online);
        mNeedProperty = new AtomicBoolean(false);
        mIsCare = new AtomicBoolean(false);
        mDeviceInfoMonitor = new DeviceInfoMonitor();
        mAttrMap = new ConcurrentHashMap<String, com.galdarix.uhome.control.base.device.DeviceAttribute>();
        // Starts unconnected until a control device's status is announced.
        mDeviceStatus = com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_UNCONNECT;
        initControlDeviceListener();
        mProtocolType = com.galdarix.uhome.base.api.DeviceProtocolType.DEV_PROT_STD;

        init();
    }

    /**
     * Resets the offline reason to 0, creates the base-info map on first use and registers for
     * foreground and switch changes.
     */
    private void init() {
        clearOfflineReason();

        if (mBaseInfoMap == null) {
            mBaseInfoMap = new ConcurrentHashMap<String, String>();
        }

        registerSystemListener();
    }

    /**
     * Both callbacks only queue refreshConnection on the worker, so the strategy decides again
     * which slots stay connected. The listener object is kept so that destroy can remove the same
     * instance.
     */
    private void registerSystemListener() {
        if (mSystemListener == null) {
            mSystemListener = new SystemListener() {
                @Override
                public void onForegroundChanged(boolean foreground) {
                    MainThreadExecutor.startWorker().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            refreshConnection();
                        }
                    });
                }

                @Override
                public void onSwitchChanged(boolean on) {
                    MainThreadExecutor.startWorker().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            refreshConnection();
                        }
                    });
                }
            };
        }
        SystemMonitor.getInstance().addListener(mSystemListener);
    }

    private void unRegisterSystemListener() {
        if (mSystemListener == null) {
            Logger.error("unRegisterSystemListener with a null SystemListener object");
        } else {
            SystemMonitor.getInstance().removeListener(mSystemListener);
        }
    }

    /**
     * Builds the two listeners that setControlDeviceListener and pushControlDevice attach. Nothing
     * is attached here; a listener is attached only when a control device is adopted or elected.
     */
    private void initControlDeviceListener() {
        mGrabControlListener = new com.galdarix.uhome.control.base.device.DeviceListener() {
            @Override
            public void onDeviceStatusChanged(final com.galdarix.uhome.control.base.device.DeviceStatus onlineStatus, final int errNo) {
                // Sub devices have no slots of their own to elect between, so this listener
                // ignores status for them.
                if (!isSubDevice()) {
                    if (onlineStatus == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_CONNECTED
                            || onlineStatus == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_READY) {
                        // Another slot became usable, and the strategy may now prefer it over the
                        // current control device.
                        electControlDevice();
                    }
                    if (onlineStatus == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_OFFLINE) {
                        // A dropped secondary slot may be the local one, which checkDelLocal
                        // removes when search no longer lists the device; refreshConnection then
                        // re-applies the connect list to what is left.
                        checkDelLocal();
                        refreshConnection();
                    }
                }
            }

            // Attribute and alarm events from slots that are not the control device are ignored,
            // so the app only sees data from the control device.
            @Override
            public void onDeviceAttributeChange(final HashMap<String, com.galdarix.uhome.control.base.device.DeviceAttribute> attrs) {
            }

            @Override
            public void onDeviceAlarm(final List<com.galdarix.uhome.control.base.device.DeviceAlarm> alarmList) {
            }

            @Override
            public void onSubDeviceListChanged(final List<com.galdarix.uhome.control.base.device.AbsControlDevice> subDeviceList) {
                // Keeps that slot's sub-device map current without telling the app; only the
                // control device's listener notifies the app of sub-list changes.
                refreshSubDeviceMap();
            }
        };

        mControlDeviceListener = new com.galdarix.uhome.control.base.device.DeviceListener() {
            @Override
            public void onDeviceStatusChanged(final com.galdarix.uhome.control.base.device.DeviceStatus onlineStatus, final int errNo) {
                // Sub-device status is forwarded as is, with no election or reconnect.
                if (isSubDevice()) {
                    notifyStatusChange(onlineStatus, errNo);
                } else {
                    if (onlineStatus == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_READY) {
                        // On READY the control device's cached properties are merged, and only
                        // values that differ from mAttrMap reach the app.
                        notifyAttributeChange(mControlDevice.getPropertyCache());
                    } else if (onlineStatus == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_OFFLINE) {
                        // Clearing here means the next READY reports every attribute as new.
                        mAttrMap.clear();
                    }

                    if (onlineStatus == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_UNCONNECT
                            || onlineStatus == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_OFFLINE
                            || onlineStatus == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_CONNECTING) {
                        // Losing the link may remove the local slot and lets the strategy move
                        // control to another slot.
                        checkDelLocal();
                        electControlDevice();
                    }
                    // getHighestStatus is READY when properties were requested and CONNECTED
                    // otherwise; reaching it re-applies the connect list now that this slot is
                    // fully up.
                    if (onlineStatus == getHighestStatus()) {
                        refreshConnection();
                    }
                    // After the election above, OFFLINE also re-applies the connect list directly;
                    // this matters when electControlDevice took the special offline path, which
                    // only keeps links alive and does not call refreshConnection.
                    if (onlineStatus == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_OFFLINE) {
                        refreshConnection();
                    }

                    // Status is read again from mControlDevice because the election above may have
                    // replaced it, so the announced status can come from a different slot than the
                    // one that raised the event.
                    final com.galdarix.uhome.control.base.device.DeviceStatus status = mControlDevice.getStatus();
                    if (mDeviceStatus != status) {
                        notifyStatusChange(status, errNo);
                    }
                }
            }

            @Override
            public void onDeviceAttributeChange(final HashMap<String, com.galdarix.uhome.control.base.device.DeviceAttribute> attrs) {
                notifyAttributeChange(attrs);
            }

            @Override
            public void onDeviceAlarm(final List<com.galdarix.uhome.control.base.device.DeviceAlarm> alarmList) {
                notifyAlarmChange(alarmList);
            }

            @Override
            public void onSubDeviceListChanged(final List<com.galdarix.uhome.control.base.device.AbsControlDevice> subDeviceList) {
                // Unlike the grab listener, this path tells the app, using the refreshed list for
                // the current net type.
                refreshSubDeviceMap();
                DeviceEventDispatcher.getInstance().notifySubDeviceList(uSDKDevice.this, getSubDeviceList());
            }
        };
    }

    /**
     * Keeps the uplus id the same on every existing slot, not only on the control device.
     */
    @Override
    protected void setUplusId(String uplusId) {
        super.setUplusId(uplusId);

        if (mLocalDevice != null) {
            mLocalDevice.setUplusId(uplusId);
        }

        if (mCloudDevice != null) {
            mCloudDevice.setUplusId(uplusId);
        }

        if (mNoumenonDevice != null) {
            mNoumenonDevice.setUplusId(uplusId);
        }
    }

    /**
     * Puts a control device into the slot matching its runtime class and adopts its device id; a
     * class other than the three transport classes only updates the id.
     */
    private void distributeControlDevice(final AbsControlDevice controlDevice) {
        if (controlDevice == null) {
            Logger.error("distribute a null control device");
        } else {
            setDeviceId(controlDevice.getDeviceId());
            if (controlDevice instanceof LocalDevice) {
                mLocalDevice = (LocalDevice) controlDevice;
            } else if (controlDevice instanceof CloudDevice) {
                mCloudDevice = (CloudDevice) controlDevice;
            } else if (controlDevice instanceof NoumenonDevice) {
                mNoumenonDevice = (NoumenonDevice) controlDevice;
            }
        }
    }

    /**
     * Sub-device objects become the control device directly with no election, because a sub-device
     * wrapper receives its control object from one parent map; the equals check avoids
     * re-attaching the listener and re-reading status for the same object. Everything else goes
     * through electControlDevice.
     */
    private void pushControlDevice(final com.galdarix.uhome.control.base.device.AbsControlDevice controlDevice) {
        distributeControlDevice(controlDevice);

        if (controlDevice != null && controlDevice.isSubDevice()) {
            if (mControlDevice == null || !mControlDevice.equals(controlDevice)) {
                mControlDevice = controlDevice;
                // Status is copied without notifying the app; later changes arrive through
                // mControlDeviceListener.
                mDeviceStatus = controlDevice.getStatus();
                mControlDevice.setDeviceListener(mControlDeviceListener);
                refreshNetType();
            }
        } else {
            electControlDevice();
        }
    }

    // 65537 is the offline reason recorded when search is stopped
    private boolean needCatchStopSearch() {
        // True when the recorded reason is 65537 and either the app is in the foreground with the
        // network on or search is not running; checkDelLocal then treats the local slot as if it
        // were offline.
        boolean result = false;
        if (getOffLineReason() == 65537) {
            Logger.debug("have been catch the stop search offline reason");
            if (com.galdarix.uhome.base.api.SystemMonitor.getInstance().isNetworkOn()
                    && com.galdarix.uhome.base.api.SystemMonitor.getInstance().isForeground()) {
                result = true;
            } else {
                if (!SearchService2.getInstance().isRunning()) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Clears only the 65537 reason; any other nonzero reason stays, which keeps
     * isSpecialLocalOfflineCase true.
     */
    private void clearStopSearchOfflineReason() {
        if (getOffLineReason() == 65537) {
            clearOfflineReason();
        }
    }

    /**
     * Removes the local slot when it is no longer worth keeping and search has lost the device;
     * returns true only when the slot was cleared. needCatchStopSearch must be read before
     * clearStopSearchOfflineReason, because the clear sets the reason to 0 and the check would
     * then always be false.
     */
    private boolean checkDelLocal() {
        boolean result = false;
        if (mLocalDevice != null) {

            boolean needCatchStopSearch = needCatchStopSearch();

            clearStopSearchOfflineReason();

            // Any one of these qualifies: local offline, local unconnected, the stop-search
            // reason, or the app not caring. Example: after disconnect sets care to false, a local
            // slot that still reports connected is dropped once search no longer lists the id.
            if (mLocalDevice.getStatus() == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_OFFLINE || needCatchStopSearch
                    || mLocalDevice.getStatus() == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_UNCONNECT || !mIsCare.get()) {
                // While search still lists the device, the local slot is kept whatever its status.
                if (com.galdarix.uhome.search.service.SearchService2.getInstance().getDevice(getDeviceId()) == null) {
                    Logger.debug("makeLocalDevice <%s> to null", getDeviceId());
                    // When local is the current net type, the object is still mControlDevice and
                    // is not released here; the election that follows replaces it, and
                    // setControlDevice releases it because no local slot remains.
                    if (getNetType() != uSDKDeviceNetTypeConst.NET_LOCAL) {
                        mLocalDevice.release();
                    }
                    mLocalDevice = null;
                    electControlDevice();
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * A null info means search lost the device and goes through the same removal check as a status
     * change. An existing slot only has its fields merged, and a fresh slot is built from the
     * search parameters.
     */
    private void makeLocalDevice(DeviceParams info) {
        if (info == null) {
            checkDelLocal();
        } else if (doMergeCase(mLocalDevice, info)) {
            Logger.debug("makeLocalDevice<%s> device done merge situation", getDeviceId());
        } else {
            mLocalDevice = new LocalDevice(com.galdarix.uhome.base.service.ServiceContext.getInstance().getContext(),
                    getDeviceId(), getUplusId(), info.ip, info.port, info.token, info.protocolType);
            mLocalDevice.setSessionId(info.sessionId);
            mLocalDevice.setSecurityVersion(info.securityVersion);
            mLocalDevice.setBusy(info.busy);
            // Attaches the grab or control listener to the new slot; with no control device yet
            // this only logs, and the election run by updateControlDevice attaches listeners once
            // a device is chosen.
            setControlDeviceListener();
            // A freshly found local slot starts with no offline reason, so
            // isSpecialLocalOfflineCase does not block the election that follows.
            clearOfflineReason();
        }
    }

    /**
     * Mirrors makeLocalDevice for the cloud slot. A null info drops the slot without the search
     * check, and creation goes through the manager's cloud user; with no user, no slot is made.
     */
    private void makeCloudDevice(DeviceParams info) {
        if (info == null) {
            Logger.debug("makeCloudDevice<%s> to null", getDeviceId());
            if (mCloudDevice != null) {
                // The current control device is not released here; setControlDevice releases it
                // when the election moves to another slot.
                if (getNetType() != uSDKDeviceNetTypeConst.NET_REMOTE) {
                    mCloudDevice.release();
                }
                mCloudDevice = null;
            }

        } else if (doMergeCase(mCloudDevice, info)) {
            Logger.debug("makeCloudDevice<%s> device done merge situation", getDeviceId());
        } else {
            final com.galdarix.uhome.control.cloud.user.CloudUser user = uSDKDeviceManager.getSingleInstance().getCloudUser();
            if (user == null) {
                Logger.error("updateControlDevice create cloud device with null user");
            } else {
                mCloudDevice = user.createDevice(getDeviceId(), getUplusId());
                // An empty software type in the parameters leaves the new cloud device's own value
                // in place.
                if (!TextUtils.isEmpty(info.softwareType)) {
                    mCloudDevice.setSoftwareType(info.softwareType);
                }
                setControlDeviceListener();
            }
        }
    }

    /**
     * Same pattern for the noumenon slot; only the security version is taken from the parameters.
     */
    private void makeNoumenonDevice(DeviceParams info) {
        if (info == null) {
            Logger.debug("makeNoumenonDevice<%s> to null", getDeviceId());
            if (mNoumenonDevice != null) {
                if (getNetType() != uSDKDeviceNetTypeConst.NET_NOUMENON) {
                    mNoumenonDevice.release();
                }
                mNoumenonDevice = null;
            }
        } else if (doMergeCase(mNoumenonDevice, info)) {
            Logger.debug("makeNoumenonDevice<%s> device done merge situation", getDeviceId());
        } else {
            mNoumenonDevice = new NoumenonDevice(com.galdarix.uhome.base.service.ServiceContext.getInstance().getContext(),
                    getDeviceId(), getUplusId());
            mNoumenonDevice.setSecurityVersion(info.securityVersion);
            setControlDeviceListener();
        }
    }

    /**
     * Entry point for transport discovery and loss: the slot for netType is built, merged or
     * dropped, and the election always runs afterwards so that the control device reflects the new
     * set of slots. Any other net type only triggers the election.
     */
    protected void updateControlDevice(DeviceParams info, final uSDKDeviceNetTypeConst netType) {
        Logger.debug("updateControlDevice<%s> net type<%s>", getDeviceId(), netType.getValue());
        switch (netType) {
            case NET_LOCAL:
                makeLocalDevice(info);
                break;
            case NET_REMOTE:
                makeCloudDevice(info);
                break;
            case NET_NOUMENON:
                makeNoumenonDevice(info);
                break;
            default:
                break;
        }

        electControlDevice();
    }

    /**
     * Sub devices keep the control object pushed by their parent, so only main devices re-elect
     * when the cloud state changes.
     */
    protected void onCloudStateChange() {
        if (!isSubDevice()) {
            electControlDevice();
        }
    }

    /**
     * True when a control device exists, a nonzero offline reason is recorded and the app cares
     * about the device.
     */
    private boolean isSpecialLocalOfflineCase() {
        return mControlDevice != null && getOffLineReason() != 0 && mIsCare.get();
    }

    /**
     * In the special offline case nothing is re-elected and every existing link is kept alive;
     * otherwise the connect list is re-applied and the strategy orders the non-null slots.
     */
    private void electControlDevice() {
        if (isSpecialLocalOfflineCase()) {
            Logger.debug("electControlDevice<%s> local offline reason = %d", getDeviceId(),
                    getOffLineReason());
            keepConnectionAll();
        } else {
            refreshConnection();

            final ArrayList<com.galdarix.uhome.control.base.device.AbsControlDevice> priorityOrderDeviceList = uSDKDeviceManager
                    .getSingleInstance().getDeviceStrategy().choosePriorityOrder(this, getRealDeviceList());

            // An empty order means no slot remains. A device the app cares about keeps its old
            // control link; any other device is destroyed and reported to the app as deleted.
            if (CollectionUtil.isEmpty(priorityOrderDeviceList)) {
                if (mIsCare.get()) {
                    keepConnection(mControlDevice);
                } else {
                    destroy();//销毁及remove,以及发出通知
                    notifyDel();
                }
            } else {
                // setControlDevice returns early when the first choice is already the control
                // device, so repeated elections with no change do no work.
                setControlDevice(priorityOrderDeviceList.get(0));
            }
        }
    }

    /**
     * Returns true whenever the slot already exists, after syncing fields that may have changed;
     * it returns false only for an empty slot, which tells the caller to build one. The uplus id
     * and token comparisons treat two nulls as equal, and a software type is filled in only when
     * the slot has none.
     */
    private boolean doMergeCase(final com.galdarix.uhome.control.base.device.AbsControlDevice srcDevice, DeviceParams param) {
        boolean result = false;
        if (srcDevice != null) {
            if (srcDevice.getUplusId() != null ? !srcDevice.getUplusId().equals(param.uplusId) : param.uplusId != null) {
                setUplusId(param.uplusId);
            }

            if (srcDevice instanceof LocalDevice) {

                LocalDevice localDeviceTmp = (LocalDevice) srcDevice;
                if (localDeviceTmp.getToken() != null ? !localDeviceTmp.getToken().equals(param.token) : param.token != null) {
                    setToken(param.token);
                }
                // Protocol types are compared by identity, and a change is pushed to the local
                // slot through setDevProtocolType.
                if (localDeviceTmp.getProtocolType() != null ? localDeviceTmp.getProtocolType() != param.protocolType : param.protocolType != null) {
                    setDevProtocolType(param.protocolType);
                }
            }

            if (TextUtils.isEmpty(srcDevice.getSoftwareType()) && !TextUtils.isEmpty(param.softwareType)) {
                Logger.debug("device <%s> softwareType <%s>", srcDevice.getDeviceId(), param.softwareType);
                srcDevice.setSoftwareType(param.softwareType);
            }

            result = true;
        }
        return result;
    }

    /**
     * Issues connect(), the same call refreshConnection makes on slots it wants disconnected; once
     * the device answers, refreshConnection runs so the strategy decides again which slots to
     * bring up.
     */
    private void reconnectControlDevice(final com.galdarix.uhome.control.base.device.AbsControlDevice device) {
        if (device != null) {
            device.connect(new com.galdarix.uhome.base.api.ResultCallback() {
                @Override
                public void onResult(final ErrorConst errorConst) {
                    refreshConnection();
                }
            });
        }
    }

    //获取与网关连接协议类型,如果不连接网关,返回"local"
    private String getDIProt() {
        // Example: with the local slot elected and APP_PROT_STD the result is "coap", any other
        // app protocol gives "uwt", and with the cloud slot elected it is "mqtt".
        return mControlDevice == mCloudDevice ? "mqtt" : mControlDevice == mLocalDevice ? mControlDevice.getAppProtocolType()
                == com.galdarix.uhome.base.api.AppProtocolType.APP_PROT_STD ? "coap" : "uwt" : "local";
    }

    /**
     * Replaces a success code with ERR_USDK_DEVICE_IS_BUSY when the elected local slot is busy and
     * the announced status is OFFLINE; any other code passes through unchanged. notifyStatusChange
     * updates mDeviceStatus before calling this, so the OFFLINE check sees the status being
     * announced.
     */
    private int getStatusChangeErrorNo(final int errorNo) {
        int resultNo = errorNo;
        if (errorNo == ErrorConst.RET_USDK_OK.getErrorId()) {
            if (mLocalDevice != null && mLocalDevice.isBusy() && mLocalDevice == mControlDevice &&
                    mDeviceStatus == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_OFFLINE) {
                resultNo = uSDKErrorConst.ERR_USDK_DEVICE_IS_BUSY.getErrorId();
            }
        }
        return resultNo;
    }

    /**
     * Maps the raw status to what the app sees. While the app cares, UNCONNECT is shown as
     * OFFLINE; while it does not, OFFLINE is shown as UNCONNECT; other statuses pass unchanged.
     * Example: after disconnect, a device going OFFLINE is announced as UNCONNECT.
     */
    private com.galdarix.uhome.control.base.device.DeviceStatus careIntoStatus(final com.galdarix.uhome.control.base.device.DeviceStatus status) {
        com.galdarix.uhome.control.base.device.DeviceStatus statusTmp = status;
        if (mIsCare.get()) {
            if (status == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_UNCONNECT) {
                statusTmp = com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_OFFLINE;
            }
        } else {
            if (status == com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_OFFLINE) {
                statusTmp = com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_UNCONNECT;
            }
        }
        return statusTmp;
    }

    /**
     * Acts only on devices that report connected, and the callback only logs the outcome.
     */
    private void keepConnection(final com.galdarix.uhome.control.base.device.AbsControlDevice device) {
        if (device != null && device.getConnected()) {
            device.connect(new com.galdarix.uhome.base.api.ResultCallback() {
                @Override
                public void onResult(final ErrorConst errorConst) {
                    final String log = String.format(
                            "self disConnect keepConnection device<%s> return %d",
                            getDeviceId(), errorConst.getErrorId());
                    if (errorConst != ErrorConst.RET_USDK_OK) {
                        Logger.error(log);
                    } else {
                        Logger.debug(log);
                    }
                }
            });

        }
    }

    /**
     * Covers every slot and then the control device again; when the control device is one of the
     * slots, it receives the call twice.
     */
    private void keepConnectionAll() {
        final ArrayList<com.galdarix.uhome.control.base.device.AbsControlDevice> devices = getRealDeviceList();
        for (final com.galdarix.uhome.control.base.device.AbsControlDevice device : devices) {
            keepConnection(device);
        }
        keepConnection(mControlDevice);
    }

    /**
     * Checks in order: SDK started, control device present, non-empty uplus id, not a sub device,
     * not busy, at least one slot. Failures are posted to the worker thread and return false. A
     * busy device returns true and reports OK followed by an OFFLINE status carrying the busy
     * error. Otherwise setConnectState runs with the need-property flag and true is returned,
     * which lets the caller follow up with refreshConnection.
     */
    private boolean connectControlDevice(final com.galdarix.uhome.base.api.ResultCallback callback) {

        boolean connectResult = false;

        if (!uSDKManager.getSingleInstance().isStarted()) {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(ErrorConst.ERR_USDK_UNSTARTED);
                            }
                        }
                    });
        } else if (mControlDevice == null) {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            Logger.info("connect device<%s> error: ControlDevice is null",
                                    getDeviceId());
                            if (callback != null) {
                                callback.onResult(ErrorConst.ERR_USDK_NOT_SUPPORT);
                            }
                        }
                    });
        } else if (mControlDevice.getUplusId() == null || mControlDevice.getUplusId().equals("")) {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            Logger.info("connect device<%s> error: ControlDevice is null",
                                    getDeviceId());
                            if (callback != null) {
                                callback.onResult(ErrorConst.ERR_USDK_NOT_SUPPORT);
                            }
                        }
                    });
        } else if (mControlDevice.isSubDevice()) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    Logger.info("connect device<%s> error: Device is SubDevice",
                            getDeviceId());
                    if (callback != null) {
                        callback.onResult(ErrorConst.ERR_USDK_SUBDEVICE_DO_NOT_NEED_CONNECT);
                    }
                }
            });
        } else if (mControlDevice.isBusy()) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onResult(ErrorConst.RET_USDK_OK);
                    }
                    // connect set care to true first, so careIntoStatus keeps OFFLINE as OFFLINE;
                    // the busy error is passed in directly, so getStatusChangeErrorNo leaves it
                    // unchanged.
                    notifyStatusChange(com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_OFFLINE, uSDKErrorConst.ERR_USDK_DEVICE_IS_BUSY.getErrorId());
                }
            });
            connectResult = true;
        } else {
            // The loop is true only when getRealDeviceList is empty, since that list never holds
            // nulls.
            boolean isDeadDevice = true;
            final ArrayList<com.galdarix.uhome.control.base.device.AbsControlDevice> devices = getRealDeviceList();
            for (final com.galdarix.uhome.control.base.device.AbsControlDevice device : devices) {
                if (device != null) {
                    isDeadDevice = false;
                    break;
                }
            }

            if (isDeadDevice) {
                Logger.info("try connect a dead device<%s> so return", getDeviceId());
                MainThreadExecutor.startWorker().enqueue(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(ErrorConst.ERR_USDK_NOT_SUPPORT);
                        }
                    }
                });
            } else {
                Logger.info("connect device<%s> with needProperty = <%s>", getDeviceId(), mNeedProperty.get());
                connectResult = true;
                mControlDevice.setConnectState(mNeedProperty.get(), callback);

            }
        }

        return connectResult;
    }

    /**
     * Same first four checks as connectControlDevice, without the busy and slot checks. On success
     * it issues connect() with the caller's callback, the call refreshConnection makes on slots it
     * wants disconnected, and returns true.
     */
    private boolean disConnectControlDevice(final com.galdarix.uhome.base.api.ResultCallback callback) {

        boolean disconnectResult = false;

        if (!uSDKManager.getSingleInstance().isStarted()) {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onResult(ErrorConst.ERR_USDK_UNSTARTED);
                            }
                        }
                    });
        } else if (mControlDevice == null) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    Logger.info("disconnect device<%s> error:ControlDevice is null",
                            getDeviceId());
                    if (callback != null) {
                        callback.onResult(ErrorConst.ERR_USDK_NOT_SUPPORT);
                    }
                }
            });
        } else if (mControlDevice.getUplusId() == null || mControlDevice.getUplusId().equals("")) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    Logger.info("disconnect device<%s> error: ControlDevice is null",
                            getDeviceId());
                    if (callback != null) {
                        callback.onResult(ErrorConst.ERR_USDK_NOT_SUPPORT);
                    }
                }
            });
        } else if (mControlDevice.isSubDevice()) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    Logger.info("disconnect device<%s> error: Device is SubDevice",
                            getDeviceId());
                    if (callback != null) {
                        callback.onResult(ErrorConst.ERR_USDK_SUBDEVICE_DO_NOT_NEED_CONNECT);
                    }
                }
            });
        } else {
            Logger.info("disconnect device<%s>", getDeviceId());
            disconnectResult = true;
            mControlDevice.connect(callback);
        }
        return disconnectResult;
    }

    /**
     * The sub-device list is captured before the switch because getSubDeviceList depends on the
     * net type that refreshNetType changes below, and the old device's alarm list is captured so
     * that notifyDeviceChange can tell whether alarms newly appeared.
     */
    private void setControlDevice(com.galdarix.uhome.control.base.device.AbsControlDevice dev) {
        if (dev == null) {
            Logger.error("setControlDevice<%s> with a null object!! ", getDeviceId());
        } else if (mControlDevice != null && mControlDevice.equals(dev)) {
            Logger.debug("setControlDevice<%s> device no change so return", getDeviceId());
        } else {
            final ArrayList<uSDKDevice> subDevBkList = getSubDeviceList();
            ArrayList<com.galdarix.uhome.control.base.device.DeviceAlarm> alarmBkList = null;

            final AbsControlDevice beReplaceDevice = mControlDevice;

            mControlDevice = dev;

            if (beReplaceDevice != null) {

                // The replaced object is released only when it belongs to another transport class
                // and no slot of that class remains, for example after checkDelLocal has cleared
                // mLocalDevice; a same-class swap or a class still held in a slot keeps it alive.
                if (!beReplaceDevice.getClass().equals(mControlDevice.getClass())) {
                    if (isDeadControlDevice(beReplaceDevice)) {
                        beReplaceDevice.release();
                    }
                }
                alarmBkList = beReplaceDevice.getPropertyList();
            }

            Logger.debug("setControlDevice<%s> success", getDeviceId());

            // The offline reason is cleared so later elections are not frozen, connections and
            // listeners follow the new choice, and the net type is refreshed before the sub-device
            // map and the notifications that depend on it.
            clearOfflineReason();
            refreshConnection();
            setControlDeviceListener();

            refreshNetType();

            if (beReplaceDevice != null) {
                // Base info is announced only when one control device replaces another, not when
                // the first one is set.
                notifyBaseInfoChange();
            }

            refreshSubDeviceMap();
            if (notifyDeviceChange(mControlDevice, subDevBkList, alarmBkList)) {
                Logger.debug("setControlDevice<%s> notifyDeviceChange ok", getDeviceId());
            }

            // Monitor listeners are registered when exactly one slot exists, so search-side IP,
            // port, busy and similar changes reach DeviceInfoMonitor.
            List<AbsControlDevice> realDevList = getRealDeviceList();
            if (!CollectionUtil.isEmpty(realDevList) && realDevList.size() == 1) {
                mDeviceInfoMonitor.registerListeners();
            }
        }
    }

    /**
     * Compares the new control device with what the app last saw and announces each difference,
     * returning true if any was announced. The status change is queued on the worker; the others
     * are dispatched directly.
     */
    private boolean notifyDeviceChange(final AbsControlDevice device,
                                       final ArrayList<uSDKDevice> subDevBkList,
                                       final ArrayList<DeviceAlarm> alarmBkList) {
        boolean isChange = false;
        if (device == null) {
            return isChange;
        }

        final com.galdarix.uhome.control.base.device.DeviceStatus status = device.getStatus();
        if (mDeviceStatus != status) {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    notifyStatusChange(status, 0);
                    Logger.debug("notifyDeviceChange<%s> status change", getDeviceId());
                }
            });
            isChange = true;
        }

        final ArrayList<uSDKDevice> subDevListNew = getSubDeviceList();
        // Equivalent to: the new or the old sub-device list is non-empty. Example: an old list of
        // two entries and a new null list tell the app the list is now empty; both empty or null
        // sends nothing.
        if (!CollectionUtil.isEmpty(subDevListNew) || (CollectionUtil.isEmpty(subDevListNew) && !CollectionUtil.isEmpty(subDevBkList))) {
            DeviceEventDispatcher.getInstance().notifySubDeviceList(this, getSubDeviceList());
            Logger.debug("notifyDeviceChange<%s> subDevList change", getDeviceId());
            isChange = true;
        }

        // Alarms are announced only when the old device had none and the new one has some; a
        // changed non-empty list is not announced here.
        if (needAlarmNotify(alarmBkList, device.getPropertyList())) {
            notifyAlarmChange(device.getPropertyList());
            Logger.debug("notifyDeviceChange<%s> alarm change", getDeviceId());
            isChange = true;
        }

        // Only attributes whose values differ from mAttrMap are sent.
        if (notifyAttributeChange(device.getPropertyCache())) {
            Logger.debug("notifyDeviceChange<%s> attr change", getDeviceId());
            isChange = true;
        }

        return isChange;
    }

    private boolean needAlarmNotify(final List<DeviceAlarm> oldAlarm,
                                    final List<DeviceAlarm> newAlarm) {
        return CollectionUtil.isEmpty(oldAlarm) && !CollectionUtil.isEmpty(newAlarm);
    }

    /**
     * True when no slot holds an object of dev's class, meaning that transport is gone; a null dev
     * gives false.
     */
    private boolean isDeadControlDevice(final com.galdarix.uhome.control.base.device.AbsControlDevice dev) {
        boolean result = false;
        if (dev == null) {
            Logger.info("try to check is dead to a null abs device");
        } else {
            result = true;
            final ArrayList<com.galdarix.uhome.control.base.device.AbsControlDevice> devices = getRealDeviceList();
            for (final com.galdarix.uhome.control.base.device.AbsControlDevice device : devices) {
                if (device != null && device.getClass().equals(dev.getClass())) {
                    result = false;
                }
            }

            if (result) {
                Logger.info("device<%s> is dead device type %s", getDeviceId(), dev.getClass());
            }
        }
        return result;
    }

    /**
     * Re-applies the strategy's connect list to every slot. Chosen slots are connected only while
     * the app cares; chosen slots while it does not, and unchosen slots that are connected, get
     * connect() with the disconnect callback. Example: care true, list [local], cloud connected
     * and local not: local gets setConnectState and cloud gets the disconnect call. With no slots
     * nothing happens.
     */
    private void refreshConnection() {
        final ArrayList<com.galdarix.uhome.control.base.device.AbsControlDevice> allControlDevice = getRealDeviceList();
        if (!CollectionUtil.isEmpty(allControlDevice)) {
            ArrayList<com.galdarix.uhome.control.base.device.AbsControlDevice> needConnectDeviceList = uSDKDeviceManager.getSingleInstance().getDeviceStrategy()
                    .chooseConnectList(this, allControlDevice, mControlDevice);

            // A null list from the strategy is treated as empty, so every connected slot is
            // disconnected.
            if (needConnectDeviceList == null) {
                needConnectDeviceList = new ArrayList<com.galdarix.uhome.control.base.device.AbsControlDevice>();
            }

            // Both callbacks only log; the app learns the results through the listeners' status
            // events.
            final com.galdarix.uhome.base.api.ResultCallback connectCallBack = new com.galdarix.uhome.base.api.ResultCallback() {
                @Override
                public void onResult(final ErrorConst errorConst) {
                    if (errorConst != ErrorConst.RET_USDK_OK) {
                        Logger.error(
                                "refreshConnection<%s> self connect control device fail !! error id "
                                        + errorConst.getErrorId(), getDeviceId());
                    } else {
                        Logger.debug(
                                "refreshConnection<%s> self connect control device success",
                                getDeviceId());
                    }
                }
            };
            final com.galdarix.uhome.base.api.ResultCallback disconnectCallBack = new com.galdarix.uhome.base.api.ResultCallback() {
                @Override
                public void onResult(final ErrorConst errorConst) {
                    if (errorConst != ErrorConst.RET_USDK_OK) {
                        Logger.error(
                                "refreshConnection<%s> self disconnect control device fail !! error id "
                                        + errorConst.getErrorId(), getDeviceId());
                    } else {
                        Logger.debug(
                                "refreshConnection<%s> self disconnect control device success",
                                getDeviceId());
                    }
                }
            };

            for (final com.galdarix.uhome.control.base.device.AbsControlDevice controlDevice : allControlDevice) {
                if (needConnectDeviceList.contains(controlDevice)) {
                    if (!controlDevice.getConnected() && mIsCare.get()) {
                        // mNeedProperty decides whether the connection also fetches properties,
                        // matching the READY or CONNECTED target from getHighestStatus.
                        controlDevice.setConnectState(mNeedProperty.get(), connectCallBack);
                    } else if (controlDevice.getConnected() && !mIsCare.get()) {
                        controlDevice.connect(disconnectCallBack);
                    }
                } else {
                    if (controlDevice.getConnected()) {
                        controlDevice.connect(disconnectCallBack);
                    }
                }
            }
        }
    }

    private void refreshNetType() {
        // Maps the control device's class to a net type; an unknown subclass counts as NET_LOCAL,
        // and the setter runs only on an actual change.
        if (mControlDevice != null && mMainDevice == null) { //subDevice netType 等于mainDevice netType
            uSDKDeviceNetTypeConst tempNetType;

            if (mControlDevice instanceof LocalDevice) {
                tempNetType = uSDKDeviceNetTypeConst.NET_LOCAL;
            } else if (mControlDevice instanceof CloudDevice) {
                tempNetType = uSDKDeviceNetTypeConst.NET_REMOTE;
            } else if (mControlDevice instanceof NoumenonDevice) {
                tempNetType = uSDKDeviceNetTypeConst.NET_NOUMENON;
            } else {
                tempNetType = uSDKDeviceNetTypeConst.NET_LOCAL;
            }

            if (getNetType() != tempNetType) {
                setNetTypeConst(tempNetType);
                Logger.debug("device<%s> net type : %s", getDeviceId(), mNetTypeConst.getValue());
            }
        }
    }

    /**
     * Returns the non-null slots in the fixed order cloud, local, noumenon, as a new list each
     * call that later slot changes do not affect.
     */
    private ArrayList<com.galdarix.uhome.control.base.device.AbsControlDevice> getRealDeviceList() {
        final ArrayList<com.galdarix.uhome.control.base.device.AbsControlDevice> deviceList =
                new ArrayList<com.galdarix.uhome.control.base.device.AbsControlDevice>();
        if (mCloudDevice != null) {
            deviceList.add(mCloudDevice);
        }

        if (mLocalDevice != null) {
            deviceList.add(mLocalDevice);
        }

        if (mNoumenonDevice != null) {
            deviceList.add(mNoumenonDevice);
        }

        return deviceList;
    }

    /**
     * The concurrent map is copied at call time, and the result is built from that copy.
     */
    public HashMap<String, uSDKDeviceAttribute> getAttributeMap() {
        final HashMap<String, com.galdarix.uhome.control.base.device.DeviceAttribute> attrMap = new HashMap<String, com.galdarix.uhome.control.base.device.DeviceAttribute>(mAttrMap);
        return CollectionUtil.convertMap(attrMap, new Converter<DeviceAttribute, uSDKDeviceAttribute>() {
            @Override
            public uSDKDeviceAttribute convert(final DeviceAttribute attribute) {
                return new uSDKDeviceAttribute(attribute);
            }
        });
    }

    /**
     * Null without a control device; otherwise the control device's property list converted to app
     * alarm objects.
     */
    public ArrayList<uSDKDeviceAlarm> getAlarmList() {
        if (mControlDevice == null) {
            return null;
        } else {
            final ArrayList<DeviceAlarm> deviceAlarmList =
                    new ArrayList<DeviceAlarm>(mControlDevice.getPropertyList());

            return CollectionUtil.convertList(deviceAlarmList, new Converter<DeviceAlarm, uSDKDeviceAlarm>() {
                @Override
                public uSDKDeviceAlarm convert(final DeviceAlarm source) {
                    return new uSDKDeviceAlarm(source);
                }
            });
        }
    }

    public uSDKDeviceNetTypeConst getNetType() {
        return mNetTypeConst;
    }

    protected void setNetTypeConst(uSDKDeviceNetTypeConst mNetTypeConst) {
        this.mNetTypeConst = mNetTypeConst;
    }

    /**
     * Null without a control device; getPort likewise returns 0.
     */
    public String getIp() {
        String ip = null;
        if (mControlDevice == null) {
            Logger.warning("getIp with null mControlDevice");
        } else {
            ip = mControlDevice.getIp();
        }
        return ip;
    }

    protected int getPort() {
        int port = 0;
        if (mControlDevice == null) {
            Logger.warning("getPort with null mControlDevice");
        } else {
            port = mControlDevice.getPort();
        }
        return port;
    }

    @Override
    public String getSoftwareType() {
        return mControlDevice != null ? mControlDevice.getSoftwareType() : "";
    }

    /**
     * Refreshes all maps first, then returns the one for the current net type; null when that
     * transport has not reported sub devices or the net type is unset.
     */
    private ConcurrentHashMap<String, uSDKDevice> getSubDevMap() {
        refreshSubDeviceMap();
        return getNetType() == uSDKDeviceNetTypeConst.NET_REMOTE ? mSubDevMapCloud :
                getNetType() == uSDKDeviceNetTypeConst.NET_LOCAL ? mSubDevMapLocal :
                        getNetType() == uSDKDeviceNetTypeConst.NET_NOUMENON ? mSubDevMapNoumenon : null;
    }

    public IuSDKDeviceListener getDeviceListener() {
        return deviceListener;
    }

    public void setDeviceListener(IuSDKDeviceListener deviceListener) {
        Logger.debug("<%s> setDeviceListener <%s>",
                isSubDevice() ? mControlDevice.getDeviceKey() : getDeviceId(), deviceListener);
        this.deviceListener = deviceListener;
    }

    /**
     * Gives every slot of a different class than the control device the grab listener; slots of
     * the same class are skipped because the control device receives mControlDeviceListener on the
     * next line.
     */
    private void setControlDeviceListener() {
        if (mControlDevice == null) {
            Logger.error("<%s>no mControlDevice to set listener", getDeviceId());
        } else {
            final ArrayList<AbsControlDevice> controlDevices = getRealDeviceList();
            for (final AbsControlDevice device : controlDevices) {
                if (device != null && !device.getClass().equals(mControlDevice.getClass())) {
                    device.setDeviceListener(mGrabControlListener);
                }
            }
            mControlDevice.setDeviceListener(mControlDeviceListener);
        }
    }

    private void clearOfflineReason() {
        setOffLineReason(0);
    }

    protected int getOffLineReason() {
        return mOffLineReason;
    }

    protected void setOffLineReason(int mOffLineReason) {
        this.mOffLineReason = mOffLineReason;
    }

    public uSDKDevice getParentDevice() {
        return isSubDevice() ? uSDKDeviceManager.getSingleInstance().getDevice(getDeviceId()) : null;
    }

    /**
     * Null when no map exists for the current net type; otherwise a copy of the map's values, in
     * no defined order.
     */
    public ArrayList<uSDKDevice> getSubDeviceList() {
        ArrayList<uSDKDevice> devices;
        final ConcurrentHashMap<String, uSDKDevice> subDevMap = getSubDevMap();
        if (subDevMap == null) {
            Logger.info("getSubDeviceList return null");
            devices = null;
        } else {
            devices = new ArrayList<uSDKDevice>(subDevMap.values());
        }
        return devices;
    }

    /**
     * Syncs one transport's map with its reported sub devices while holding the map's lock, so two
     * refreshes of the same map cannot both create a wrapper for one id. Sub id 0 is skipped. An
     * existing wrapper gets the new control object through pushControlDevice; a new wrapper is
     * created with this device as main and the transport's net type. Entries missing from the
     * report are left in place.
     */
    private void refreshSubDeviceMap(final ArrayList<AbsControlDevice> subControlDevList,
                                     final ConcurrentHashMap<String, uSDKDevice> subDevMap, final uSDKDeviceNetTypeConst netType) {
        synchronized (subDevMap) {
            for (final AbsControlDevice subControlDev : subControlDevList) {
                int subDevId = subControlDev.getSubDeviceId();
                if (subDevId != 0) {
                    final String key = String.valueOf(subDevId);
                    final uSDKDevice dev = subDevMap.get(key);
                    if (dev != null) {
                        dev.pushControlDevice(subControlDev);
                    } else {
                        final uSDKDevice subDevice = new uSDKDevice(this, subControlDev);
                        subDevice.setNetTypeConst(netType);
                        subDevMap.put(key, subDevice);
                    }
                }
            }
        }
    }

    /**
     * Refreshes each existing slot's map; a slot that reports null keeps its map as it is and no
     * map is created for it.
     */
    private void refreshSubDeviceMap() {
        if (mCloudDevice != null) {
            final ArrayList<AbsControlDevice> subControlDevList = mCloudDevice.getSubDevices();
            if (subControlDevList != null) {
                if (mSubDevMapCloud == null) {
                    mSubDevMapCloud = new ConcurrentHashMap<String, uSDKDevice>();
                }
                refreshSubDeviceMap(subControlDevList, mSubDevMapCloud,
                        uSDKDeviceNetTypeConst.NET_REMOTE);
            }
        }

        if (mLocalDevice != null) {
            final ArrayList<AbsControlDevice> subControlDevList = mLocalDevice.getSubDevices();
            if (subControlDevList != null) {
                if (mSubDevMapLocal == null) {
                    mSubDevMapLocal = new ConcurrentHashMap<String, uSDKDevice>();
                }
                refreshSubDeviceMap(subControlDevList, mSubDevMapLocal,
                        uSDKDeviceNetTypeConst.NET_LOCAL);
            }
        }

        if (mNoumenonDevice != null) {
            final ArrayList<AbsControlDevice> subControlDevList = mNoumenonDevice.getSubDevices();
            if (subControlDevList != null) {
                if (mSubDevMapNoumenon == null) {
                    mSubDevMapNoumenon = new ConcurrentHashMap<String, uSDKDevice>();
                }
                refreshSubDeviceMap(subControlDevList, mSubDevMapNoumenon,
                        uSDKDeviceNetTypeConst.NET_NOUMENON);
            }
        }
    }

    /**
     * Null unless this is a complex device with sub devices; the id is looked up as its decimal
     * string, matching how refreshSubDeviceMap keys entries, so id 3 looks up "3".
     */
    public uSDKDevice getSubDeviceById(int id) {
        uSDKDevice subDevice = null;
        if (!isComplexDevice()) {
            Logger.info("call getSubDeviceByKey with a device not main");
        } else {
            final ConcurrentHashMap<String, uSDKDevice> subDevMap = getSubDevMap();
            if (subDevMap != null && subDevMap.size() != 0) {
                subDevice = subDevMap.get(String.valueOf(id));
            }
        }
        return subDevice;
    }

    /**
     * Returns 0 without a control device or device info, the same value refreshSubDeviceMap skips
     * as having no sub id.
     */
    public int getSubDeviceId() {
        int subId = 0;
        if (mControlDevice == null) {
            Logger.warning("call getSubId with null mControlDevice");
        } else {
            final ComplexDeviceInfo subDeviceInfo = mControlDevice.getDeviceInfo();
            if (subDeviceInfo == null) {
                Logger.warning("call getSubId with subDeviceInfo is null");
            } else {
                subId = subDeviceInfo.getSubId();
            }
        }
        return subId;
    }

    public boolean isComplexDevice() {
        boolean isMain = false;
        if (mControlDevice == null) {
            Logger.warning("call isComplexDevice with null mControlDevice");
        } else {
            isMain = mControlDevice.isMainDevice();
        }
        return isMain;
    }

    /**
     * False without a control device, so a device with no control object behaves as a main device
     * in the listener and setCare checks.
     */
    private boolean isSubDevice() {
        boolean isSub = false;
        if (mControlDevice == null) {
            Logger.warning("call isSubDevice with null mControlDevice");
        } else {
            isSub = mControlDevice.isSubDevice();
        }
        return isSub;
    }

    /**
     * Uses a timeout of 15 and a fresh trace.
     */
    public void execOperation(String operationName, List<uSDKArgument> args, IuSDKCallback callback) {
        execOperation(operationName, args, 15, callback);
    }

    public void execOperation(String operationName, List<uSDKArgument> args, final int timeout,
                              IuSDKCallback callback) {
        execOperation(operationName, args, timeout, com.galdarix.uhome.trace.api.Trace.createDITrace(), callback);
    }

    /**
     * Checks that the SDK is started and that a control device with a non-empty uplus id exists,
     * posting failures to the worker thread. The converter passes each uSDKArgument through
     * unchanged as a DeviceArgument.
     */
    public void execOperation(String operationName, List<uSDKArgument> args, final int timeout,
                              final com.galdarix.uhome.trace.api.Trace diTrace, final IuSDKCallback callback) {
        if (!uSDKManager.getSingleInstance().isStarted()) {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onCallback(uSDKErrorConst.ERR_USDK_UNSTARTED);
                            }
                        }
                    });
        } else if (mControlDevice == null || mControlDevice.getUplusId() == null || mControlDevice.getUplusId().equals("")) {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onCallback(uSDKErrorConst.ERR_USDK_NOT_SUPPORT);
                            }
                        }
                    });
        } else {
            Converter argumentConverter = new Converter<uSDKArgument, DeviceArgument>() {
                @Override
                public DeviceArgument convert(final uSDKArgument uSDKArgument) {
                    return uSDKArgument;
                }
            };
            mControlDevice.sendWithArgs(operationName, CollectionUtil.convertList(args, argumentConverter), timeout,
                    diTrace, new com.galdarix.uhome.base.api.ResultCallback() {
                        @Override
                        public void onResult(final ErrorConst ret) {
                            if (callback != null) {
                                // This result is delivered from the control device's callback, not
                                // posted to the worker like the early failures above.
                                callback.onCallback(uSDKErrorConst.getErrorConst(ret));
                            }
                        }
                    });
        }
    }

    /**
     * Uses a timeout of 15 and a fresh trace.
     */
    public void readAttribute(String name, IuSDKReadAttributeCallback callback) {
        readAttribute(name, 15, callback);
    }

    public void readAttribute(String name, final int timeout,
                              final IuSDKReadAttributeCallback callback) {
        readAttribute(name, timeout, com.galdarix.uhome.trace.api.Trace.createDITrace(), callback);
    }

    /**
     * Same precondition checks as execOperation; every failure hands a null value to the callback.
     */
    public void readAttribute(String name, final int timeout,
                              final com.galdarix.uhome.trace.api.Trace diTrace, final IuSDKReadAttributeCallback callback) {
        if (!uSDKManager.getSingleInstance().isStarted()) {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onAttributeRead(uSDKErrorConst.ERR_USDK_UNSTARTED, null);
                            }
                        }
                    });
        } else if (mControlDevice == null || mControlDevice.getUplusId() == null || mControlDevice.getUplusId().equals("")) {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onAttributeRead(uSDKErrorConst.ERR_USDK_NOT_SUPPORT, null);
                            }
                        }
                    });
        } else {
            mControlDevice.getDeviceState(name, timeout,
                    diTrace, new ReadAttributeCallback() {
                        @Override
                        public void onResult(final ErrorConst error, final String value) {
                            if (callback != null) {
                                callback.onAttributeRead(
                                        uSDKErrorConst.getErrorConst(error), value);
                            }
                        }
                    });
        }
    }

    /**
     * Uses a timeout of 15 and a fresh trace.
     */
    public void writeAttribute(String name, String value, IuSDKCallback callback) {
        writeAttribute(name, value, 15, callback);
    }

    public void writeAttribute(String name, String value, final int timeout, IuSDKCallback callback) {
        writeAttribute(name, value, timeout, com.galdarix.uhome.trace.api.Trace.createDITrace(), callback);
    }

    /**
     * Writes one attribute through sendWithToken, with the same precondition checks as
     * execOperation.
     */
    public void writeAttribute(String name, String value, final int timeout,
                               final com.galdarix.uhome.trace.api.Trace diTrace, final IuSDKCallback callback) {
        if (!uSDKManager.getSingleInstance().isStarted()) {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onCallback(uSDKErrorConst.ERR_USDK_UNSTARTED);
                            }
                        }
                    });
        } else if (mControlDevice == null || mControlDevice.getUplusId() == null || mControlDevice.getUplusId().equals("")) {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onCallback(uSDKErrorConst.ERR_USDK_NOT_SUPPORT);
                            }
                        }
                    });
        } else {
            mControlDevice.sendWithToken(name, value, timeout, diTrace,
                    new com.galdarix.uhome.base.api.ResultCallback() {
                        @Override
                        public void onResult(final ErrorConst ret) {
                            if (callback != null) {
                                callback.onCallback(uSDKErrorConst.getErrorConst(ret));
                            }
                        }
                    });
        }
    }

    /**
     * Ignored for sub devices, so their care flag is never changed through this method.
     */
    private void setCare(final boolean isCare) {
        if (!isSubDevice()) {
            mIsCare.set(isCare);
        }
    }

    /**
     * Sets the flags before connecting: no property fetch, and care on, so refreshConnection and
     * careIntoStatus treat the device as wanted. refreshConnection runs only when
     * connectControlDevice accepted the request, bringing up the other slots the strategy chose.
     */
    public void connect(final IuSDKCallback callback) {
        mNeedProperty.set(false);
        setCare(true);

        final boolean success = connectControlDevice(new com.galdarix.uhome.base.api.ResultCallback() {
            @Override
            public void onResult(final ErrorConst errorConst) {
                if (callback != null) {
                    callback.onCallback(uSDKErrorConst.getErrorConst(errorConst));
                }
            }
        });

        if (success) {
            refreshConnection();
        }
    }

    /**
     * Same as connect but requests properties, which makes READY the target status and merges the
     * property cache on READY.
     */
    public void connectNeedProperties(final IuSDKCallback callback) {
        mNeedProperty.set(true);
        setCare(true);

        final boolean success = connectControlDevice(new com.galdarix.uhome.base.api.ResultCallback() {
            @Override
            public void onResult(final ErrorConst errorConst) {
                if (callback != null) {
                    callback.onCallback(uSDKErrorConst.getErrorConst(errorConst));
                }
            }
        });

        if (success) {
            refreshConnection();
        }
    }

    /**
     * Clears both flags before disconnecting, so refreshConnection drops every connected slot and
     * careIntoStatus shows OFFLINE as UNCONNECT. On success the election runs again and UNCONNECT
     * is announced before the app callback, and checkDelLocal may drop the local slot because the
     * device is no longer cared for.
     */
    public void disconnect(final IuSDKCallback callback) {

        Logger.info("disconnect device<%s>", getDeviceId());

        mNeedProperty.set(false);
        setCare(false);

        final boolean success = disConnectControlDevice(new com.galdarix.uhome.base.api.ResultCallback() {
            @Override
            public void onResult(final ErrorConst errorConst) {
                if (errorConst == ErrorConst.RET_USDK_OK) {
                    electControlDevice();
                    notifyStatusChange(com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_UNCONNECT, 0);
                }

                if (callback != null) {
                    callback.onCallback(uSDKErrorConst.getErrorConst(errorConst));
                }
            }
        });

        if (success) {
            checkDelLocal();
            refreshConnection();
        }
    }

    /**
     * Null without a control device; the control device's type is matched to the app enum by name.
     */
    public uSDKDeviceTypeConst getType() {
        return mControlDevice == null ? null : uSDKDeviceTypeConst.getInstance(mControlDevice.getDeviceType()
                .name());
    }

    /**
     * Reports the announced status mDeviceStatus, which careIntoStatus may make differ from the
     * control device's raw status; null without a control device.
     */
    public uSDKDeviceStatusConst getStatus() {
        return mControlDevice == null ? null
                : uSDKDeviceStatusConst.getInstance(mDeviceStatus.name());
    }

    public int getMiddleType() {
        return mControlDevice.getMiddleType();
    }

    public String getSpecialId() {
        return mControlDevice.getSpecialId();
    }

    /**
     * Read from the current search record; an empty string when search does not list the device,
     * as in the three getters below.
     */
    public String getSmartLinkSoftwareVersion() {
        final DeviceInfo info = SearchService2.getInstance().getDevice(getDeviceId());
        return info == null ? "" : info.getSmartLinkSoftwareVersion();
    }

    public String getSmartLinkHardwareVersion() {
        final DeviceInfo info = SearchService2.getInstance().getDevice(getDeviceId());
        return info == null ? "" : info.getSmartLinkHardwareVersion();
    }

    public String getSmartLinkDevfileVersion() {
        final DeviceInfo info = SearchService2.getInstance().getDevice(getDeviceId());
        return info == null ? "" : info.getSmartLinkDevfileVersion();
    }

    public String getEProtocolVer() {
        final DeviceInfo info = SearchService2.getInstance().getDevice(getDeviceId());
        return info == null ? "" : info.getEProtocolVer();
    }

    /**
     * Sends a gateway address to the local slot only. Unlike the other failures, a missing local
     * slot is reported synchronously on the calling thread.
     */
    public void setDeviceGatewayAndPort(final String gateway, final int port,
                                        final IuSDKCallback callback) {
        if (!uSDKManager.getSingleInstance().isStarted()) {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onCallback(uSDKErrorConst.ERR_USDK_UNSTARTED);
                            }
                        }
                    });
        } else if (mLocalDevice == null) {
            if (callback != null) {
                callback.onCallback(uSDKErrorConst.ERR_USDK_DEVICE_NOT_LOCAL);
            }
        } else if (mLocalDevice.getUplusId() == null || mLocalDevice.getUplusId().equals("")) {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onCallback(uSDKErrorConst.ERR_USDK_NOT_SUPPORT);
                            }
                        }
                    });
        } else {
            mLocalDevice.sendCommand(gateway, port, new com.galdarix.uhome.base.api.ResultCallback() {
                @Override
                public void onResult(final ErrorConst ret) {
                    if (callback != null) {
                        callback.onCallback(uSDKErrorConst.getErrorConst(ret));
                    }
                }
            });
        }
    }

    /**
     * Traced single-attempt lookup with no caller trace node.
     */
    @PublicApi
    public void getDeviceBindInfo(final String token, final IuSDKGetDeviceBindInfoCallback callback) {
        getDeviceBindInfo(token, null, callback);
    }

    /**
     * Traced lookup bounded by a 5000 ms deadline; the request trace records 5 in the position
     * where the timed overload passes its timeout.
     */
    @PublicApi
    public void getDeviceBindInfo(final String token, final com.galdarix.uhome.trace.api.TraceNode csNode,
                                  final IuSDKGetDeviceBindInfoCallback callback) {

        getDeviceBindInfo(token, true, csNode, callback);
    }

    /**
     * Builds the request trace node if tracing, runs one attempt on a background thread with a
     * deadline 5000 ms from the start, and in onPostExecute records the result trace and calls
     * back. A null result becomes ERR_INTERNAL, so the callback always gets a result.
     */
    private void getDeviceBindInfo(final String token, final boolean hasTrace,
                                   final com.galdarix.uhome.trace.api.TraceNode srNode, final IuSDKGetDeviceBindInfoCallback callback) {

        Logger.debug("start getDeviceBindInfo.");
        final com.galdarix.uhome.trace.api.TraceNode finalSrNode;
        if (hasTrace) {
            finalSrNode = com.galdarix.uhome.usdk.diagnosis.ConfigTraceBuilder.getInstance()
                    .buildBindRequest(getDeviceId(), getSecurityVersion(), token, 5, srNode);
        } else {
            finalSrNode = null;
        }

        new AsyncTask2<Void, Void, BindInfo>() {
            @Override
            protected BindInfo doInBackground2(Void... params) {
                return tryGetDeviceBindInfo(token, hasTrace, finalSrNode, System.currentTimeMillis() + 5000L);
            }

            @Override
            protected void onPostExecute(BindInfo bindInfo) {
                if (bindInfo == null) {
                    Logger.error("getDeviceBindInfo error!! info is null.");
                    bindInfo = new BindInfo();
                    bindInfo.result = uSDKErrorConst.ERR_INTERNAL;
                }

                if (hasTrace) {
                    com.galdarix.uhome.usdk.diagnosis.ConfigTraceBuilder.getInstance().buildBindResult(getDeviceId(),
                            getSecurityVersion(), bindInfo.bindValue,
                            bindInfo.result.getErrorId(), finalSrNode);
                }

                if (callback != null) {
                    callback.onDeviceBindInfoGet(bindInfo.result, bindInfo.bindValue);
                } else {
                    Logger.warning("getDeviceBindInfo is null,so give up this callback.");
                }
            }
        }.execute();
    }

    /**
     * One bind-info attempt bounded by endTime. The result starts as ERR_USDK_TIMEOUT and stays so
     * when no time is left. Otherwise the request runs under LinearActuator with a wait of the
     * remaining time, capped at 5200 ms: 29000 ms remaining waits 5200 ms, and 3000 ms remaining
     * waits 3000 ms.
     */
    private BindInfo tryGetDeviceBindInfo(final String token, final boolean hasTrace,
                                          final TraceNode srNode, final long endTime) {
        Logger.info("tryGetDeviceBindInfo start");
        BindInfo info = new BindInfo();

        if (!uSDKManager.getSingleInstance().isStarted()) {
            info.result = uSDKErrorConst.ERR_MODULE_UNSTARTED;
        } else {
            info.result = uSDKErrorConst.ERR_USDK_TIMEOUT;
            long remainTime = endTime - System.currentTimeMillis();
            if (remainTime > 0) {
                Logger.info("tryGetDeviceBindInfo remainTime <%d>", remainTime);
                final LinearActuator linearActuator = new LinearActuator<BindInfo>();
                // pendingInfo is the same object handed to execute as its second argument; every
                // callback fills it and sets it as the actuator's result.
                final BindInfo pendingInfo = info;
                // wait a little longer than the 5 second request window
                if (remainTime >= 5000L) {
                    remainTime = 5200L;
                }

                info = (BindInfo) linearActuator.execute(new Runnable() {
                    @Override
                    public void run() {

                        // Used by the local-slot, LocalControlService and control-device paths;
                        // the noumenon path has its own callback that also releases its temporary
                        // device.
                        BindInfoCallback callback = new BindInfoCallback() {
                            @Override
                            public void onResult(ErrorConst error, String value) {
                                pendingInfo.result = uSDKErrorConst.getErrorConst(error);
                                pendingInfo.bindValue = value;
                                linearActuator.setResult(pendingInfo);
                            }
                        };

                        // One-element array so that the anonymous listener can store the sent
                        // trace node in onRequest and read it back in onResponse.
                        final TraceNode[] csNode = {null};

                        DataStreamListener dataStreamListener = new DataStreamListener() {
                            @Override
                            public void onRequest() {
                                if (hasTrace) {
                                    csNode[0] = com.galdarix.uhome.usdk.diagnosis.ConfigTraceBuilder
                                            .getInstance().buildBindSent(getDeviceId(),
                                                    getSecurityVersion(), srNode);
                                }
                            }

                            @Override
                            public void onResponse(int errNo, Object data) {
                                if (hasTrace) {
                                    com.galdarix.uhome.usdk.diagnosis.ConfigTraceBuilder.getInstance().buildBindResponse(
                                            getDeviceId(), errNo, getSecurityVersion(), csNode[0]);
                                }
                            }
                        };

                        // Noumenon devices are bound through a temporary local device built from
                        // the search record and the given token; with no search record the attempt
                        // ends at once with ERR_INTERNAL.
                        if (getNetType() == uSDKDeviceNetTypeConst.NET_NOUMENON) {
                            final DeviceInfo deviceInfo = com.galdarix.uhome.search.service.SearchService2.getInstance()
                                    .getDevice(getDeviceId());

                            Logger.debug("NOUMENON device <%s> getDeviceBindInfo search info %s", getDeviceId(), deviceInfo);

                            if (deviceInfo != null) {
                                final LocalDevice device = new LocalDevice(
                                        com.galdarix.uhome.base.service.ServiceContext.getInstance().getContext(), getDeviceId(),
                                        getUplusId(), deviceInfo.getIp(), deviceInfo.getPort(), token,
                                        deviceInfo.getDevProtocolType());
                                device.setSessionId(deviceInfo.getSessionId());
                                device.setSecurityVersion(deviceInfo.getSecurityVersion());
                                device.setBusy(deviceInfo.isBusy());
                                device.sendControl(token, new BindInfoCallback() {
                                    @Override
                                    public void onResult(final ErrorConst error, final String value) {
                                        pendingInfo.result = uSDKErrorConst.getErrorConst(error);
                                        pendingInfo.bindValue = value;
                                        if (device != null) {
                                            device.release();
                                        }
                                        linearActuator.setResult(pendingInfo);
                                    }
                                }, dataStreamListener);
                            } else {
                                pendingInfo.result = uSDKErrorConst.ERR_INTERNAL;
                                linearActuator.setResult(pendingInfo);
                            }
                        } else if (mLocalDevice != null) {
                            mLocalDevice.sendControl(token, callback, dataStreamListener);
                        } else if (mControlDevice == null) {
                            LocalControlService.getInstance().init(
                                    com.galdarix.uhome.base.service.ServiceContext.getInstance().getContext());
                            LocalControlService.getInstance()
                                    .doControl(mBindInfoDeviceId, mBindInfoIp, mBindInfoPort, token, 0, null,
                                            callback, dataStreamListener);
                        } else {
                            mControlDevice.sendControl(token, callback, dataStreamListener);
                        }
                    }
                }, info, remainTime);
            }
        }

        return info;
    }

    /**
     * Traced lookup that retries until timeout seconds pass; tryGetDeviceBindInfo checks that the
     * timeout lies from 20 to 120.
     */
    public void getDeviceBindInfo(final String token, final int timeout,
                                  final TraceNode csNode, final IuSDKGetDeviceBindInfoCallback callback) {

        final com.galdarix.uhome.trace.api.TraceNode finalSrNode = com.galdarix.uhome.usdk.diagnosis.ConfigTraceBuilder.getInstance().buildBindRequest(getDeviceId(),
                getSecurityVersion(), token, timeout, csNode);

        new AsyncTask2<Void, Void, BindInfo>() {
            @Override
            protected BindInfo doInBackground2(Void... params) {
                return tryGetDeviceBindInfo(token, timeout, finalSrNode);
            }

            @Override
            protected void onPostExecute(BindInfo deviceBindInfo) {
                com.galdarix.uhome.usdk.diagnosis.ConfigTraceBuilder.getInstance().buildBindResult(getDeviceId(),
                        getSecurityVersion(), deviceBindInfo.bindValue,
                        deviceBindInfo.result.getErrorId(), finalSrNode);
                if (callback != null) {
                    callback.onDeviceBindInfoGet(deviceBindInfo.result, deviceBindInfo.bindValue);
                } else {
                    Logger.warning("getDeviceBindInfoWithToken is null,so give up this callback.");
                }
            }
        }.execute();
    }

    /**
     * Retries single attempts until success, cancellation or the deadline. The checks come first:
     * SDK started, non-empty token, timeout of 20 to 120 seconds. Example: timeOutSecond 20 gives
     * a deadline 20000 ms ahead; each attempt waits at most 5200 ms, and between attempts the loop
     * sleeps up to 1000 ms.
     */
    protected BindInfo tryGetDeviceBindInfo(final String token, final int timeOutSecond,
                                            final TraceNode srNode) {
        BindInfo info = new BindInfo();
        uSDKErrorConst lastResult = uSDKErrorConst.RET_USDK_OK;

        if (!uSDKManager.getSingleInstance().isStarted()) {
            info.result = uSDKErrorConst.ERR_MODULE_UNSTARTED;
        } else if (TextUtils.isEmpty(token)) {
            info.result = uSDKErrorConst.ERR_USDK_CALL_CONNECT_TO_GATEWAY_INTERFACE_FIRST;
        } else if (timeOutSecond < 20 || timeOutSecond > 120) {
            info.result = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
        } else {
            info.result = uSDKErrorConst.ERR_USDK_TIMEOUT;
            // timeOutSecond is at most 120 here, so the int product is at most 120000 and cannot
            // overflow.
            long endTime = System.currentTimeMillis() + timeOutSecond * 1000;
            final TraceNode csNode = com.galdarix.uhome.usdk.diagnosis.ConfigTraceBuilder.getInstance()
                    .buildBindInfoSent(getDeviceId(), getSecurityVersion(), srNode);
            // retry until a result arrives, the bind is canceled or the time is up
            while (true) {
                long remainTime = endTime - System.currentTimeMillis();
                // At the deadline, a pending timeout is replaced by the previous attempt's result
                // when that was not a timeout, otherwise by ERR_USDK_GET_BINDINFO_TIMEOUT.
                // Example: attempt 1 returns error E, attempt 2 times out and the deadline passes,
                // so E is returned.
                if (remainTime < 0) {
                    if (info.result == uSDKErrorConst.ERR_USDK_TIMEOUT) {
                        if (lastResult != uSDKErrorConst.ERR_USDK_TIMEOUT) {
                            info.result = lastResult;
                        } else {
                            info.result = uSDKErrorConst.ERR_USDK_GET_BINDINFO_TIMEOUT;
                        }
                    }
                    break;
                }

                // Cancellation through CloudBindClient is checked before each attempt and ends the
                // loop at once.
                if (CloudBindClient.getInstance().isBindCancelled(this.getDeviceId())) {
                    info.result = uSDKErrorConst.ERR_USDK_BIND_DEVICE_IS_CANCELED;
                    break;
                }

                // lastResult keeps the previous attempt's result; before the first attempt it is
                // the initial ERR_USDK_TIMEOUT.
                lastResult = info.result;
                info = tryGetDeviceBindInfo(token, false, null, endTime);
                if (info.result == uSDKErrorConst.RET_USDK_OK) {
                    break;
                }

                // The pause is at most one second and never runs past the deadline.
                long pause = endTime - System.currentTimeMillis();
                if (pause > 0) {
                    pause = pause >= 1000 ? 1000 : pause;
                    SystemClock.sleep(pause);
                }
            }

            Logger.debug("CFG&BD", "BD-INF",
                    "getDeviceBindInfo result <%s>, bindinfo<%s>", info.result, info.bindValue);


            com.galdarix.uhome.usdk.diagnosis.ConfigTraceBuilder.getInstance().buildBindInfoResponse(getDeviceId(),
                    info.result.getErrorId(), getSecurityVersion(), csNode);

            // The sent trace node travels back with the result.
            info.csNode = csNode;
        }

        return info;
    }

    /**
     * Uses the token stored by setToken. With no control device the gateway-first error is posted,
     * and an empty uplus id posts ERR_USDK_NOT_SUPPORT; the success path calls back directly from
     * the control device's callback, with a null quality passed on as null.
     */
    public void getDeviceNetQuality(final IuSDKGetDeviceNetQualityCallback callback) {

        if (mControlDevice != null) {
            if (mControlDevice.getUplusId() == null || mControlDevice.getUplusId().equals("")) {
                MainThreadExecutor.startWorker().enqueue(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback
                                            .onDeviceNetQualityGet(uSDKErrorConst.ERR_USDK_NOT_SUPPORT,
                                                    null, 0);
                                }
                            }
                        });
            } else {
                mControlDevice.getNetQuality(mToken, new NetQualityCallback() {
                    @Override
                    public void onResult(ErrorConst error,
                                         com.galdarix.uhome.control.base.device.DeviceNetQuality deviceNetQuality, int signalStrength) {
                        callback.onDeviceNetQualityGet(uSDKErrorConst.getErrorConst(error),
                                deviceNetQuality == null ? null : uSDKDeviceNetQuality.getNetQuality(deviceNetQuality), signalStrength);
                    }
                });
            }

        } else {
            // 网关未连接
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onDeviceNetQualityGet(
                                        uSDKErrorConst.ERR_USDK_CALL_CONNECT_TO_GATEWAY_INTERFACE_FIRST,
                                        null, 0);
                            }
                        }
                    });
        }
    }

    /**
     * Only a control device whose software type is "mqttUGWAuth" can be authorized; the session
     * token from ServiceContext is used, and every outcome is posted to the worker thread.
     */
    public void authToDevice(final IuSDKCallback callback) {
        if (mControlDevice != null) {
            String softwareType = getSoftwareType();
            Logger.info("softwareType:" + softwareType);
            if ("mqttUGWAuth".equals(softwareType)) {
                final String token = com.galdarix.uhome.base.service.ServiceContext.getInstance().getToken();
                mControlDevice.authorizeDevice(token, new com.galdarix.uhome.base.api.ResultCallback() {
                    @Override
                    public void onResult(final ErrorConst error) {
                        MainThreadExecutor.startWorker().enqueue(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onCallback(uSDKErrorConst.getErrorConst(error));
                                        }
                                    }
                                });

                    }
                });
            } else {
                MainThreadExecutor.startWorker().enqueue(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onCallback(uSDKErrorConst.ERR_USDK_DEVICE_UNSUPPORTED_AUTHORIZE);
                                }
                            }
                        });
            }
        } else {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onCallback(uSDKErrorConst.ERR_INTERNAL);
                            }
                        }
                    });
        }

    }

    /**
     * Revokes authorization the way authToDevice grants it; with no control device, the id stored
     * by the one-argument constructor is sent to GatewayAuthManager instead, and that result is
     * posted to the worker too.
     */
    public void authToDeviceInvalid(final IuSDKCallback callback) {
        if (mControlDevice != null) {
            String softwareType = getSoftwareType();
            Logger.info("softwareType:" + softwareType);
            if ("mqttUGWAuth".equals(softwareType)) {
                final String token = com.galdarix.uhome.base.service.ServiceContext.getInstance().getToken();
                mControlDevice.revokeAuthorize(token, new com.galdarix.uhome.base.api.ResultCallback() {
                    @Override
                    public void onResult(final ErrorConst error) {
                        MainThreadExecutor.startWorker().enqueue(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onCallback(uSDKErrorConst.getErrorConst(error));
                                        }
                                    }
                                });
                    }
                });
            } else {
                MainThreadExecutor.startWorker().enqueue(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onCallback(uSDKErrorConst.ERR_USDK_DEVICE_UNSUPPORTED_AUTHORIZE);
                                }
                            }
                        });
            }
        } else if (mControlDevice == null) {
            Logger.info("mAuthInvalidDeviceId=" + mAuthInvalidDeviceId);
            com.galdarix.uhome.control.base.service.GatewayAuthManager.getInstance().bindDevice(
                    com.galdarix.uhome.base.service.ServiceContext.getInstance().getContext(),
                    com.galdarix.uhome.base.service.ServiceContext.getInstance().getToken(),
                    mAuthInvalidDeviceId, new com.galdarix.uhome.base.api.ResultCallback() {
                @Override
                public void onResult(final ErrorConst error) {
                    if (error.equals(ErrorConst.RET_USDK_OK)) {
                        MainThreadExecutor.startWorker().enqueue(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onCallback(uSDKErrorConst.RET_USDK_OK);
                                        }
                                    }
                                });
                    } else {
                        MainThreadExecutor.startWorker().enqueue(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onCallback(uSDKErrorConst.getErrorConst(error));
                                        }
                                    }
                                });

                    }

                }
            });
        } else {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onCallback(uSDKErrorConst.ERR_INTERNAL);
                            }
                        }
                    });
        }

    }

    /**
     * Authorization query for the same software type; an OK result delivers the boolean through
     * onSuccess and any other result goes to onFail, both on the worker thread.
     */
    public void getDeviceAuthState(final IuSDKResultCallback<Boolean> callback) {
        if (mControlDevice != null) {
            String softwareType = getSoftwareType();
            Logger.info("softwareType:" + softwareType);
            if ("mqttUGWAuth".equals(softwareType)) {
                final String token = com.galdarix.uhome.base.service.ServiceContext.getInstance().getToken();
                mControlDevice.isDeviceAuthorized(token, new com.galdarix.uhome.control.base.device.AuthorizedCallback() {
                    @Override
                    public void onAuthorized(final ErrorConst error, final boolean isAuthed) {
                        MainThreadExecutor.startWorker().enqueue(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            if (error == ErrorConst.RET_USDK_OK) {
                                                callback.onSuccess(isAuthed);
                                            } else {
                                                callback.onFail(uSDKErrorConst.getErrorConst(error));
                                            }

                                        }
                                    }
                                });
                    }
                });
            } else {
                MainThreadExecutor.startWorker().enqueue(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFail(uSDKErrorConst.ERR_USDK_DEVICE_UNSUPPORTED_AUTHORIZE);
                                }
                            }
                        });
            }
        } else {
            MainThreadExecutor.startWorker().enqueue(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFail(uSDKErrorConst.ERR_INTERNAL);
                            }
                        }
                    });
        }
    }

    /**
     * Fills only the three fields that the LocalControlService path of tryGetDeviceBindInfo reads;
     * that path is used when mControlDevice is null.
     */
    public uSDKDevice(String devId, String ip, int port) {
        mBindInfoDeviceId = devId;
        mBindInfoIp = ip;
        mBindInfoPort = port;
    }

    /**
     * The token goes to the local slot and to mToken; refreshConnection runs only when a local
     * slot exists.
     */
    protected void setToken(final String token) {
        if (mLocalDevice != null) {
            mLocalDevice.setToken(token);
            refreshConnection();
        }
        mToken = token;
    }

    protected void setDevProtocolType(final com.galdarix.uhome.base.api.DeviceProtocolType devProtocolType) {
        if (mLocalDevice != null) {
            mLocalDevice.setProtocolType(devProtocolType);
        }
    }

    protected void setBusy(final boolean isBusy) {
        if (mLocalDevice != null) {
            mLocalDevice.setBusy(isBusy);
        }
    }

    @Override
    public String toString() {
        String info;
        if (mControlDevice == null) {
            Logger.warning("mControlDevice is null");
            info = "uSDKDevice{DevId = "
                    + ",NetType = " + getNetType()
                    + ",UplusId = "
                    + ",DeviceStatus = " + ""
                    + "}";
        } else {
            String subKey = mControlDevice.getDeviceKey();
            if (TextUtils.isEmpty(subKey)) {
                subKey = "";
            } else {
                subKey = ",SubDeviceKey = " + subKey;
            }
            info = "uSDKDevice{"
                    + "DevId = " + mControlDevice.getDeviceId()
                    + ",NetType = " + getNetType()
                    + ",UplusId = " + mControlDevice.getUplusId()
                    + ",DeviceStatus = " + mControlDevice.getStatus()
                    + subKey
                    + "}";
        }
        return info;
    }

    /**
     * Releases the control device, tells the delete listener and unregisters the system listener;
     * electControlDevice follows it with notifyDel to tell the app.
     */
    protected void destroy() {
        if (mControlDevice != null) {
            mControlDevice.release();
        } else {
            Logger.error("destroy uSDKDevice with null mControlDevice!!!");
        }

        if (mDeviceDelListener != null) {
            mDeviceDelListener.onDeviceDel(getDeviceId());
        }
        unRegisterSystemListener();
    }

    protected void setDeviceDelListener(
            IDeviceDelListener listener) {
        mDeviceDelListener = listener;
    }

    /**
     * Null is rejected and an unchanged value does nothing; a new value re-runs the election.
     */
    protected void setProtocolType(com.galdarix.uhome.base.api.DeviceProtocolType protocolType) {
        if (protocolType == null) {
            Logger.error("setProtocolType<%s> with a null protocol type", getDeviceId());
        } else if (protocolType != mProtocolType) {
            mProtocolType = protocolType;
            electControlDevice();
        }

    }

    public com.galdarix.uhome.base.api.DeviceProtocolType getProtocolType() {
        return mProtocolType;
    }

    public uSDKAppProtocolType getAppProtocolType() {
        return uSDKAppProtocolType.fromName(mControlDevice.getAppProtocolType().name());
    }

    /**
     * Wraps this device in a one-element list for the dispatcher's list-based deletion event.
     */
    private void notifyDel() {
        final ArrayList<uSDKDevice> sdkDevices = new ArrayList<uSDKDevice>(1);
        sdkDevices.add(this);
        DeviceEventDispatcher.getInstance().notifyDeleted(sdkDevices);
    }

    private void notifyBaseInfoChange() {
        final ArrayList<uSDKDevice> sdkDevices = new ArrayList<uSDKDevice>(1);
        sdkDevices.add(this);
        DeviceEventDispatcher.getInstance().notifyBaseInfo(sdkDevices);
    }

    /**
     * Maps the status through careIntoStatus and dispatches only when the shown status changes, so
     * repeated raw events with the same shown result are announced once. mDeviceStatus is updated
     * before the error number is derived, which getStatusChangeErrorNo depends on.
     */
    private void notifyStatusChange(final com.galdarix.uhome.control.base.device.DeviceStatus status, final int errorNo) {
        if (status != null) {

            final com.galdarix.uhome.control.base.device.DeviceStatus shownStatus = careIntoStatus(status);

            if (mDeviceStatus != shownStatus) {
                mDeviceStatus = shownStatus;
                final int statusChangeErrorNo = getStatusChangeErrorNo(errorNo);
                DeviceEventDispatcher.getInstance()
                        .notifyStatus(this, uSDKDeviceStatusConst.getInstance(shownStatus.name()), statusChangeErrorNo);
            }
        }
    }

    private void notifyAlarmChange(final List<com.galdarix.uhome.control.base.device.DeviceAlarm> alarmList) {

        // The conversion is done before dispatching, so listeners get app alarm objects and the
        // control layer's list is not handed out.
        final List<uSDKDeviceAlarm> alarms = CollectionUtil.convertList(alarmList, new Converter<DeviceAlarm, uSDKDeviceAlarm>() {
            @Override
            public uSDKDeviceAlarm convert(final DeviceAlarm deviceAlarm) {
                return new uSDKDeviceAlarm(deviceAlarm);
            }
        });

        DeviceEventDispatcher.getInstance().notifyAlarmList(this, alarms);
    }

    /**
     * Merges attrs into mAttrMap and sends only the changed entries. Example: mAttrMap holds a=1
     * and attrs holds a=1, b=2, so only b=2 is sent and true is returned; attrs holding only a=1
     * sends nothing and returns false.
     */
    private boolean notifyAttributeChange(final HashMap<String, DeviceAttribute> attrs) {
        final HashMap<String, DeviceAttribute> changeMap = new HashMap<String, DeviceAttribute>();

        if (mergeInAttrMap(new ArrayList<DeviceAttribute>(attrs.values()), changeMap)) {

            final HashMap<String, uSDKDeviceAttribute> tagAttrs =
                    CollectionUtil.convertMap(changeMap, new Converter<DeviceAttribute, uSDKDeviceAttribute>() {
                        @Override
                        public uSDKDeviceAttribute convert(final DeviceAttribute deviceAttribute) {
                            return new uSDKDeviceAttribute(deviceAttribute);
                        }
                    });

            DeviceEventDispatcher.getInstance().notifyAttributes(this, new ArrayList<uSDKDeviceAttribute>(tagAttrs.values()));

            return true;
        } else {
            return false;
        }
    }

    //设备属性判断,将有变化的属性放到新对象中返回
    private boolean mergeInAttrMap(final List<com.galdarix.uhome.control.base.device.DeviceAttribute> tmpAttrs,
                                   final HashMap<String, DeviceAttribute> changedMap) {
        // New names are stored as fresh copies and existing entries are updated in place; null
        // attributes and null names are skipped, and either argument being null returns false.
        boolean result = false;
        if (tmpAttrs != null && changedMap != null) {
            for (final DeviceAttribute nAttr : tmpAttrs) {
                if (nAttr != null) {
                    final String attrName = nAttr.getName();
                    if (attrName != null) {
                        final DeviceAttribute old = mAttrMap.get(attrName);
                        if (old == null) {
                            mAttrMap.put(attrName, new DeviceAttribute(nAttr.getName(), nAttr.getValue()));
                            changedMap.put(attrName, new DeviceAttribute(nAttr.getName(), nAttr.getValue()));
                        } else {
                            if (!old.getValue().equals(nAttr.getValue())) {
                                old.setValue(nAttr.getValue());
                                changedMap.put(attrName, new DeviceAttribute(nAttr.getName(), nAttr.getValue()));
                            }
                        }
                    }
                }
            }

            if (!changedMap.isEmpty()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Target status of a fully connected device: READY when properties were requested, CONNECTED
     * otherwise.
     */
    protected com.galdarix.uhome.control.base.device.DeviceStatus getHighestStatus() {
        return mNeedProperty.get() ? com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_READY
                : com.galdarix.uhome.control.base.device.DeviceStatus.STATUS_CONNECTED;
    }

    /**
     * -1 means no local slot; getSecurity maps 0 to UNSAFE, positive values to SAFE and negative
     * values to UNKNOWN.
     */
    public int getSecurityVersion() {
        return mLocalDevice != null ? mLocalDevice.getSecurityVersion() : -1;
    }

    public uSDKDeviceSecurityConst getSecurity() {
        return getSecurityVersion() == 0 ? uSDKDeviceSecurityConst.UNSAFE : getSecurityVersion() > 0 ?
                uSDKDeviceSecurityConst.SAFE : uSDKDeviceSecurityConst.UNKNOWN;
    }

    /**
     * Clears the token everywhere, and for a local slot the app cares about with a nonzero
     * security version issues connect(), the call refreshConnection makes on slots it wants
     * disconnected; the callback only logs.
     */
    protected void lostUser() {
        setToken(null);
        if (mLocalDevice != null && mIsCare.get() && mLocalDevice.getSecurityVersion() != 0) {
            mLocalDevice.connect(new com.galdarix.uhome.base.api.ResultCallback() {
                @Override
                public void onResult(final ErrorConst ret) {
                    if (mLocalDevice != null) {
                        Logger.debug(
                                "Device<%s>lostUser so self disconnect control device ret = "
                                        + ret, getDeviceId());
                    }
                }
            });

        }
    }

    /**
     * Requires the cloud slot to be READY. A missing or plain listener only logs here, because the
     * data receiver checks the listener again at delivery. The receiver is set before subscribing,
     * so it is in place when data for the subscription arrives.
     */
    public void subscribeResource(String resName, final IuSDKCallback callback) {

        if (!uSDKManager.getSingleInstance().isStarted()) {
            postResourceCallBack(callback, uSDKErrorConst.ERR_USDK_UNSTARTED);
        } else if (TextUtils.isEmpty(resName)) {
            postResourceCallBack(callback, uSDKErrorConst.ERR_USDK_INVALID_PARAM);
        } else {

            IuSDKDeviceListener listenerTemp = deviceListener;
            if (listenerTemp == null) {
                Logger.warning("subscribeResource but app not setDeviceListener");
            }
            if (!(listenerTemp instanceof IuSDKDeviceListenerWithResource)) {
                Logger.warning("subscribeResource need with IuSDKDeviceListenerWithResource");
            }

            if (mCloudDevice != null && mCloudDevice.getStatus() == DeviceStatus.STATUS_READY) {

                mCloudDevice.setDataReceiver(new CloudDataReceiver() {
                    @Override
                    public void onReceive(String resContext, byte[] resData) {
                        IuSDKDeviceListener listenerTemp = deviceListener;
                        if (listenerTemp == null) {
                            Logger.warning("onReceiver resource %s but app not setDeviceListener", resContext);
                        } else if (!(listenerTemp instanceof IuSDKDeviceListenerWithResource)) {
                            Logger.warning("onReceiver resource need with IuSDKDeviceListenerWithResource");
                        } else {
                            IuSDKDeviceListenerWithResource listener = (IuSDKDeviceListenerWithResource) listenerTemp;
                            listener.onReceive(uSDKDevice.this, resContext, resData);
                        }
                    }
                });

                mCloudDevice.subscribeResource(resName, new com.galdarix.uhome.base.api.ResultCallback() {
                    @Override
                    public void onResult(ErrorConst ret) {
                        if (callback != null) {
                            callback.onCallback(uSDKErrorConst.getErrorConst(ret));
                        }
                    }
                });
            } else {
                postResourceCallBack(callback, uSDKErrorConst.ERR_USDK_DEVICE_REMOTE_STATE_NOT_READY);
            }
        }

    }

    /**
     * Drops all cloud subscriptions; every result is posted to the worker thread.
     */
    protected void unsubscribeAllResource(final IuSDKCallback callback) {

        if (!uSDKManager.getSingleInstance().isStarted()) {
            postResourceCallBack(callback, uSDKErrorConst.ERR_USDK_UNSTARTED);
        } else if (mCloudDevice != null) {
            mCloudDevice.unsubscribeAllResources(new com.galdarix.uhome.base.api.ResultCallback() {
                @Override
                public void onResult(ErrorConst ret) {
                    postResourceCallBack(callback, uSDKErrorConst.getErrorConst(ret));
                }
            });
        } else {
            postResourceCallBack(callback, uSDKErrorConst.ERR_USDK_DEVICE_REMOTE_STATE_NOT_READY);
        }
    }

    /**
     * With no session token or no cloud slot, the call reports success without contacting
     * anything.
     */
    public void unsubscribeResource(String resName, final IuSDKCallback callback) {

        if (!uSDKManager.getSingleInstance().isStarted()) {
            postResourceCallBack(callback, uSDKErrorConst.ERR_USDK_UNSTARTED);
        } else if (TextUtils.isEmpty(resName)) {
            postResourceCallBack(callback, uSDKErrorConst.ERR_USDK_INVALID_PARAM);
        } else if (TextUtils.isEmpty(com.galdarix.uhome.base.service.ServiceContext.getInstance().getToken())) {
            postResourceCallBack(callback, uSDKErrorConst.RET_USDK_OK);
        } else if (mCloudDevice != null) {
            mCloudDevice.unsubscribeResource(resName, new com.galdarix.uhome.base.api.ResultCallback() {
                @Override
                public void onResult(ErrorConst ret) {
                    if (callback != null) {
                        callback.onCallback(uSDKErrorConst.getErrorConst(ret));
                    }
                }
            });
        } else {
            postResourceCallBack(callback, uSDKErrorConst.RET_USDK_OK);
        }
    }

    /**
     * Posts to the worker, so these callbacks never run on the caller's stack.
     */
    private void postResourceCallBack(final IuSDKCallback callback, final uSDKErrorConst errorConst) {
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCallback(errorConst);
                }
            }
        });
    }

    /**
     * Discovery parameters handed to updateControlDevice. Local slots use most fields, cloud slots
     * only softwareType and noumenon slots only securityVersion, while doMergeCase compares
     * uplusId, token, protocolType and softwareType.
     */
    public static class DeviceParams {

        public String uplusId;

        public String ip;

        public int port;

        public int sessionId;

        public String token;

        public com.galdarix.uhome.base.api.DeviceProtocolType protocolType;

        public int securityVersion;

        public boolean busy;

        public String softwareType;
    }

    /**
     * Result of a bind-info lookup: error, bind value and, from the retrying lookup, the sent
     * trace node.
     */
    protected class BindInfo {
        uSDKErrorConst result;
        String bindValue;
        com.galdarix.uhome.trace.api.TraceNode csNode;
    }

    /**
     * Debounces search-side DeviceInfo changes: each change is appended through CallbackDispatcher
     * and a drain is posted 100 ms later, so changes in a burst are handled together. Only
     * registerListeners connects it to a search record.
     */
    private class DeviceInfoMonitor {

        private DeviceInfo.ChangeListener bindListener;

        private ArrayList<DeviceInfo.ChangeType> pendingTypes = new ArrayList<DeviceInfo.ChangeType>();

        private DeviceInfoMonitor() {

            initListener();
        }

        // IP and PORT changes are merged into one pending entry
        private void enqueueChange(final DeviceInfo.ChangeType type) {

            CallbackDispatcher.getInstance().post(new Runnable() {
                @Override
                public void run() {

                    // Example: IP then PORT within 100 ms queues IP, PORT finds it and is dropped,
                    // and the drain reconnects once; other types such as BUSY are queued every
                    // time they arrive.
                    if (isNetworkChange(type)) {

                        for (DeviceInfo.ChangeType typeItem : pendingTypes) {

                            if (isNetworkChange(typeItem)) {

                                Logger.debug("uSDKDevice monitor destroy %s change", type);

                                return;
                            }
                        }

                        Logger.debug("uSDKDevice monitor add %s change to deviceInfoChangeMessageList", type);

                        pendingTypes.add(type);
                    } else {

                        Logger.debug("uSDKDevice monitor add %s change to deviceInfoChangeMessageList", type);
                        pendingTypes.add(type);
                    }
                }
            });
        }

        /**
         * Handles all pending changes in arrival order and empties the list; later drains from the
         * same burst find it empty.
         */
        private void flushChanges(long delay) {

            CallbackDispatcher.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {

                    for (DeviceInfo.ChangeType typeItem : pendingTypes) {
                        processChange(typeItem);
                    }

                    pendingTypes.clear();
                }
            }, delay);
        }

        private void initListener() {

            bindListener = new DeviceInfo.ChangeListener() {
                @Override
                public void onChange(DeviceInfo.ChangeType type) {

                    enqueueChange(type);

                    // Every change schedules its own drain; only the first drain after a burst has
                    // work unless changes keep arriving.
                    flushChanges(100L);
                }
            };
        }

        private boolean isNetworkChange(DeviceInfo.ChangeType type) {

            return type == DeviceInfo.ChangeType.IP || type == DeviceInfo.ChangeType.PORT;
        }

        /**
         * Network and security changes reconnect the local slot, and the app hears of it only when
         * local is the control device. A uplus id change is taken from the search record and both
         * local and cloud slots are reconnected. A busy change re-applies the connect list, and a
         * protocol change is copied to the local slot.
         */
        private void processChange(DeviceInfo.ChangeType type) {

            Logger.debug("uSDKDevice monitor handle %s change", type);

            switch (type) {
                case IP:
                case PORT:
                case SECURITY_VER:
                    reconnectControlDevice(mLocalDevice);
                    if (mControlDevice == mLocalDevice) {
                        notifyBaseInfoChange();
                    }
                    break;

                case UPLUS_ID:
                    setUplusId(SearchService2.getInstance().getDevice(getDeviceId()).getUplusId());
                    reconnectControlDevice(mLocalDevice);
                    reconnectControlDevice(mCloudDevice);
                    notifyBaseInfoChange();
                    break;

                case BUSY:
                    refreshConnection();

                    if (mControlDevice == mLocalDevice) {
                        notifyBaseInfoChange();
                    }
                    break;

                case DEV_PROTOCOL_TYPE:
                    setDevProtocolType(SearchService2.getInstance().getDevice(getDeviceId()).getDevProtocolType());
                    break;

                default:
                    break;
            }
        }

        /**
         * Subscribes bindListener to six change types on the search record; with no record nothing
         * is registered.
         */
        private void registerListeners() {

            final DeviceInfo deviceInfo = SearchService2.getInstance().getDevice(getDeviceId());

            if (deviceInfo == null) {
                Logger.error("find DeviceInfo with device id=%s fail!!", getDeviceId());
            } else {
                deviceInfo.getNotifier().addListener(DeviceInfo.ChangeType.IP, bindListener);
                deviceInfo.getNotifier().addListener(DeviceInfo.ChangeType.PORT, bindListener);
                deviceInfo.getNotifier().addListener(DeviceInfo.ChangeType.SECURITY_VER, bindListener);
                deviceInfo.getNotifier().addListener(DeviceInfo.ChangeType.BUSY, bindListener);
                deviceInfo.getNotifier().addListener(DeviceInfo.ChangeType.UPLUS_ID, bindListener);
                deviceInfo.getNotifier().addListener(DeviceInfo.ChangeType.DEV_PROTOCOL_TYPE, bindListener);
            }
        }
    }
}

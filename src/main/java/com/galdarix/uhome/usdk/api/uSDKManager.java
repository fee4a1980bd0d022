/*
 * Manages the SDK's lifecycle as a singleton: init stores the application context and identity,
 * and the start and stop methods bring the scanner, search and config services up or down.
 * startSDK and stopSDK run startInternal or stopInternal off the caller's thread and report the
 * result through a callback. Each of those methods fires its service calls, collects each callback
 * result in a list, and waits on a lock object until all results arrive or a timeout passes. The
 * shared state field drives the system listener: STARTED registers it and UNSTART unregisters it.
 * Feature bit masks pick which tracing and DNS helpers are turned on.
 */
package com.galdarix.uhome.usdk.api;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.AsyncTask2;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.common.util.ClientIdUtil;
import com.galdarix.library.net.protocol.util.AppInfoUtils;
import com.galdarix.library.common.util.NetworkUtil;
import com.galdarix.library.net.dns.SafeDns;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.PlatformConfig;
import com.galdarix.uhome.base.api.SDKRuntime;
import com.galdarix.uhome.base.api.ServerConfig;
import com.galdarix.uhome.base.api.SystemListener;
import com.galdarix.uhome.base.service.LogService;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.config.manager.ConfigManager;
import com.galdarix.uhome.search.api.ScannerManager;
import com.galdarix.uhome.search.service.SearchService2;
import com.galdarix.uhome.trace.internal.TraceManager;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKCallback;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKManagerListener;
import com.galdarix.uhome.usdk.diagnosis.DnsTracer;
import com.galdarix.uhome.usdk.diagnosis.NetworkTracer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * the main entry of the SDK.<br>
 * this class is a singleton.<br>
 * use <code>init</code> to init the SDK, <code>startSDK</code> to start, and <code>stopSDK</code> to stop.
 */
public class uSDKManager {

    /**
     * SingletonHolder is loaded only on the first getSingleInstance call, after this class's
     * static block has run, so SDK_FEATURE_DEFAULT already holds its combined mask when it is
     * copied here.
     */
    private uSDKManager() {
        PlatformConfig.getInstance().init(1, "Phone", "5.1.0", "20181102181641");
        features = SDK_FEATURE_DEFAULT;
    }

    public static uSDKManager getSingleInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Loads the hot patch class by name, makes an instance with its no-argument constructor and
     * calls its start(Context) method. Any of the five checked reflection failures is printed and
     * turns the result to false; init goes on whatever this returns.
     */
    private boolean startHotPatch(Context context) {
        boolean ret = true;
        try {
            Class<?> cls = Class.forName("com.galdarix.uhome.usdk.hotpatch.HotPatch");
            //调用类的构造方法，返回实例对象
            Object obj = cls.newInstance();
            Method method = cls.getMethod("start", new Class[]{Context.class});
            method.invoke(obj, new Object[]{context});
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ret = false;
        } catch (InstantiationException e) {
            e.printStackTrace();
            ret = false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ret = false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * init the SDK Context <br>
     * this method is using only to init the SDK,does not change the SDK's state.<br>
     * Suggestion:call this method in your application's init logic
     *
     * @param context the context of the application
     * @return the result of the init process
     */
    public uSDKErrorConst init(Context context) {
        uSDKErrorConst ret;
        // A null context also fails this instanceof test, so a missing or non-Application context
        // gives ERR_USDK_INVALID_PARAM and leaves ServiceContext untouched.
        if (!(context instanceof Application)) {
            Logger.error("uSDK init error, the context is not application Context!");
            ret = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
        } else {
            startHotPatch(context);
            // The Logger fields are filled before the first debug line below, so that line is
            // written after they hold the SDK version and app name.
            Logger.sdkVersion = SDKRuntime.getInstance().getVersion();
            Logger.appName = PlatformConfig.getInstance().getAppName();
            ServiceContext.getInstance().setContext(context);
            ServiceContext.getInstance().setClientId(ClientIdUtil.getClientId(context));
            // The app id and key come from the manifest meta-data entries named APP_ID and
            // APP_KEY.
            ServiceContext.getInstance().setAppId(AppInfoUtils.getMetaDataString(context, "APP_ID"));
            ServiceContext.getInstance().setAppKey(AppInfoUtils.getMetaDataString(context, "APP_KEY"));

            Logger.debug("sdk start init,version is %s", getuSDKVersion());

            // Copies the Logger's current level into the runtime, so a level set earlier through
            // initLog is kept.
            SDKRuntime.getInstance().setLogLevel(Logger.logLevel);

            SearchService2.getInstance().init();

            ret = uSDKErrorConst.RET_USDK_OK;
        }
        return ret;
    }

    private SystemListener systemListener;

    /**
     * The anonymous listener is built once and reused, so later STARTED transitions register the
     * same object that unregisterSystemListener later removes.
     */
    private void registerSystemListener() {
        if (systemListener == null) {
            systemListener = new SystemListener() {
                @Override
                public void onForegroundChanged(final boolean isForeground) {
                    // Work is handed to the MainThreadExecutor worker queue, so the search service
                    // changes run there instead of on the thread that reported the change.
                    // Foreground starts the search service and background stops it, both with no
                    // result callback.
                    MainThreadExecutor.startWorker().enqueue(new Runnable() {
                        @Override
                        public void run() {
                            if (isForeground) {
                                SearchService2.getInstance().startServiceAsync(null);
                            } else {
                                SearchService2.getInstance().stopServiceAsync(null);
                            }
                        }
                    });
                }

                @Override
                public void onSwitchChanged(final boolean isOn) {
                }
            };
        }
        SDKRuntime.getInstance().registerSystemListener(systemListener);
    }

    private void unregisterSystemListener() {
        // Reached when state goes to UNSTART before any STARTED transition, for example after a
        // failed first start, because the listener is only created on STARTED.
        if (systemListener == null) {
            Logger.error("unRegisterSystemListener with a null SystemListener object");
        } else {
            SDKRuntime.getInstance().unregisterSystemListener(systemListener);
        }
    }

    /**
     * get the SDK version
     *
     * @return the version String
     */
    public String getuSDKVersion() {
        return SDKRuntime.getInstance().getVersion();
    }

    public String getuReleaseDate() {
        return SDKRuntime.getInstance().getReleaseDate();
    }

    /**
     * Must equal the number of services startInternal starts, each reporting one result;
     * stopInternal adds two to it for its extra stop calls.
     */
    private static int expectedServiceCount = 3;

    /**
     * Synchronized, so a start and a stop never run at the same time on this instance. The context
     * argument is only used when init never stored one; startSDK passes null, so calling start
     * without init returns ERR_USDK_NOT_CALL_INIT.
     */
    private synchronized uSDKErrorConst startInternal(Context context, int features) {

        uSDKErrorConst ret;

        Context useContext = ServiceContext.getInstance().getContext();

        if (useContext == null) {
            if (context == null) {
                Logger.error("uSDK start error, not call init");
                ret = uSDKErrorConst.ERR_USDK_NOT_CALL_INIT;
                return ret;
            }
            ServiceContext.getInstance().setContext(context);
            useContext = context;
        }
        // Features are applied before the already-started check, so a second start with other
        // flags still changes the tracing and DNS settings and then returns OK at once.
        enableFeatures(features);

        if (getSDKState() == uSDKState.STATE_STARTED) {
            ret = uSDKErrorConst.RET_USDK_OK;
            return ret;
        }

        // STARTING triggers nothing in onStateChanged; only STARTED and UNSTART change the
        // listener.
        setState(uSDKState.STATE_STARTING);   // update SDK's state to starting

        // Released in stopInternal, or on a failed start, after the modules are unregistered.
        NetworkUtil.openMulticastLock(useContext);   // open the Multicast Lock

        // next start the SDK's service
        ModuleManager.getInstance().register(new DeviceModule());

        // Each of the three service callbacks appends one result here; the one that brings the
        // size to expectedServiceCount wakes the waiting thread below.
        final ArrayList<ErrorConst> errorConsts = new ArrayList<ErrorConst>();
        final Object locker = new Object();

        // Creates the device manager instance if it does not exist yet. stopInternal calls destroy
        // on it. It listens to the search before the search starts, so no device report is missed.
        uSDKDeviceManager.getSingleInstance();

        ScannerManager.getInstance().startService(new ResultCallback() {
            @Override
            public void onResult(ErrorConst errorConst) {
                Logger.debug("start usdk startScannerService : " + errorConst);
                errorConsts.add(errorConst);
                // Notifying only when the count is reached means early results do not end the
                // wait; the waiter sleeps until the last one arrives or the timeout passes.
                if (errorConsts.size() == expectedServiceCount) {
                    synchronized (locker) {
                        locker.notifyAll();
                    }
                }
            }
        });

        SearchService2.getInstance().startService(new ResultCallback() {
            @Override
            public void onResult(ErrorConst errorConst) {
                Logger.debug("start usdk startSearchService : " + errorConst);
                errorConsts.add(errorConst);
                if (errorConsts.size() == expectedServiceCount) {
                    synchronized (locker) {
                        locker.notifyAll();
                    }
                }
            }
        });

        ConfigManager.getInstance().startService(new ResultCallback() {
            @Override
            public void onResult(ErrorConst errorConst) {
                Logger.debug("start usdk startSoftApConfigService : " + errorConst);
                errorConsts.add(errorConst);
                if (errorConsts.size() == expectedServiceCount) {
                    synchronized (locker) {
                        locker.notifyAll();
                    }
                }
            }
        });

        synchronized (locker) {
            try {
                // This waits at most 7000 ms, and not at all once every result is in. A timeout or
                // an interrupt both fall through to the size check below.
                if (errorConsts.size() < expectedServiceCount)
                    locker.wait(7000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Results are checked in arrival order, so the first non-OK one decides the error. For
        // example, OK, then a config error, then OK maps that config error through
        // uSDKErrorConst.getErrorConst and rolls the start back.
        if (errorConsts.size() >= expectedServiceCount) {
            for (ErrorConst errorConst : errorConsts) {
                if (errorConst != ErrorConst.RET_USDK_OK) {
                    ret = uSDKErrorConst.getErrorConst(errorConst);
                    Logger.error("start usdk fail error : " + errorConst.toString());
                    onStartFailure(ret);
                    return ret;
                }
            }
            Logger.debug("start usdk success");
            ret = uSDKErrorConst.RET_USDK_OK;
        } else {
            Logger.error("start usdk fail error ,errorConsts.size() =  " + errorConsts.size());
            ret = uSDKErrorConst.ERR_USDK_TIMEOUT;
            onStartFailure(ret);
            return ret;
        }
        // State becomes STARTED before the smart listener is registered, which also registers the
        // system listener through onStateChanged.
        onStartSuccess();
        if (PlatformConfig.getInstance().isSmartEnabled()) {
            uSDKDeviceManager.getSingleInstance().registerSmartListener();
        }
        return ret;
    }

    protected boolean isStarted() {
        return uSDKState.STATE_STARTED == getSDKState();
    }

    /**
     * start the SDK
     *
     * @param callback the result callback of the SDK's start process
     */
    public void startSDK(IuSDKCallback callback) {
        startSDK(SDK_FEATURE_DEFAULT, callback);
    }


    /**
     * Runs startInternal in an AsyncTask2 background step and hands the result to onPostExecute. A
     * null callback only logs, so the start still happens.
     */
    public void startSDK(final int features, final IuSDKCallback callback) {
        new AsyncTask2<Void, Void, uSDKErrorConst>() {

            @Override
            protected uSDKErrorConst doInBackground2(Void... params) {
                return startInternal(null, features);
            }

            @Override
            protected void onPostExecute(uSDKErrorConst result) {
                if (callback != null) {
                    callback.onCallback(result);
                } else {
                    Logger.info("startSDK callback is null");
                }
            }
        }.execute();
    }

    private void onStartSuccess() {
        setState(uSDKState.STATE_STARTED);
        Logger.debug("uSDK start ok, version is " + getuSDKVersion() + "," +
                "Release date is " + SDKRuntime.getInstance().getReleaseDate() + ", ClientId is " + SDKRuntime.getInstance().getClientId());
    }

    /**
     * Undoes what startInternal set up before the services started: unregisters the modules and
     * releases the multicast lock. UNSTART then unregisters the system listener.
     */
    private void onStartFailure(uSDKErrorConst error) {
        ModuleManager.getInstance().unregisterAll();
        NetworkUtil.releaseMulticastLock();
        setState(uSDKState.STATE_UNSTART);
        Logger.debug("uSDK start failed, result is " + error);
    }

    /**
     * A stop when the state is anything but STARTED, including STARTING, returns OK without
     * touching any service.
     */
    private synchronized uSDKErrorConst stopInternal() {

        Logger.debug("stop sdk now!");
        uSDKErrorConst ret;
        if (!uSDKManager.getSingleInstance().isStarted()) {
            Logger.error("sdk is not start so stopSDK OK!!");
            ret = uSDKErrorConst.RET_USDK_OK;
        } else {

            // Modules and the multicast lock are released first, before the service stop calls,
            // matching the order onStartFailure uses.
            ModuleManager.getInstance().unregisterAll();

            NetworkUtil.releaseMulticastLock();

            final ArrayList<ErrorConst> errorConsts = new ArrayList<ErrorConst>();
            final Object locker = new Object();

            /*  for stop  */
            final ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(ErrorConst errorConst) {
                    if (errorConst != ErrorConst.RET_USDK_OK) {
                        Logger.error("stopService fail error : " + errorConst.toString());
                    }
                    errorConsts.add(errorConst);
                }
            };

            // Five results are expected: stopService on search, config and scanner, plus the
            // SmartLink and no-password config stops, which is expectedServiceCount of 3 plus 2.
            final int callbackCount = expectedServiceCount + 2;
            SearchService2.getInstance().stopService(callback);
            ConfigManager.getInstance().stopService(callback);
            ConfigManager.getInstance().stopSmartLink(callback, null);
            ConfigManager.getInstance().stopNoPasswordConfig(callback, null);
            ScannerManager.getInstance().stopService(callback);

            // Polls instead of being notified by the callback: it sleeps 200 ms per loop while
            // results are missing and i times 200 is under 5000. That gives at most 25 sleeps,
            // about 5000 ms, after which it notifies the waiting thread whether or not all results
            // are in.
            Runnable runAble = new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    long TIME_SLEEP = 200;
                    long maxWaitTime = 5000;
                    while (errorConsts.size() < callbackCount && (i * TIME_SLEEP) < maxWaitTime) {
                        Logger.debug("stop sdk while...");
                        try {
                            Thread.sleep(TIME_SLEEP);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        i++;
                    }
                    Logger.debug("stop sdk notify...");
                    synchronized (locker) {
                        locker.notifyAll();
                    }
                }
            };
            // The poller normally ends the wait after about 5 seconds; the 7000 ms timeout below
            // also bounds it if no notify arrives. The size check before waiting skips the wait
            // when all five results are already in.
            new Thread(runAble).start();
            synchronized (locker) {
                try {
                    Logger.debug("stop sdk wait...");
                    if (errorConsts.size() < callbackCount)
                        locker.wait(7000);
                    Logger.debug("stop sdk wait end");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Runs after the wait, whatever the outcome, so the device manager created by
            // startInternal is always destroyed on a stop from STARTED.
            uSDKDeviceManager.getSingleInstance().destroy();

            // The state is set to STATE_UNSTART whether stop ended with success, an error result
            // or a timeout.
            setState(uSDKState.STATE_UNSTART);   // update SDK's state to unstarted
            // With all five results in, the first non-OK one is mapped and returned, otherwise OK;
            // fewer than five gives ERR_USDK_TIMEOUT even though the state is already UNSTART.
            if (errorConsts.size() >= callbackCount) {
                for (ErrorConst errorConst : errorConsts) {
                    if (errorConst != ErrorConst.RET_USDK_OK) {
                        ret = uSDKErrorConst.getErrorConst(errorConst);
                        return ret;
                    }
                }
                ret = uSDKErrorConst.RET_USDK_OK;
            } else {
                ret = uSDKErrorConst.ERR_USDK_TIMEOUT;
            }

        }
        return ret;
    }

    /**
     * stop all the service of SDK
     *
     * @param callback the result callback of the SDK's stop process
     */
    public void stopSDK(IuSDKCallback callback) {
        // Same pattern as startSDK: stopInternal runs in the background step and a null callback
        // only logs an info line.
        new AsyncTask2<Void, Void, uSDKErrorConst>() {
            @Override
            protected uSDKErrorConst doInBackground2(Void... params) {
                return stopInternal();
            }
            @Override
            protected void onPostExecute(uSDKErrorConst result) {
                if (callback != null) {
                    callback.onCallback(result);
                }else {
                    Logger.info("stopSDK callback is null");
                }
            }
        }.execute();
    }
    /**
     * Starts as UNSTART; only setState changes it, so every change also passes through
     * onStateChanged.
     */
    private uSDKState state = uSDKState.STATE_UNSTART;

    /**
     * update SDK's state
     *
     * @param state the new state of the SDK
     */
    protected void setState(uSDKState state) {
        // Every call, even with the current state, runs onStateChanged, so setting STARTED again
        // registers the same listener again.
        Logger.debug("setState to :" + state.name());
        this.state = state;
        onStateChanged(state);
    }

    private void onStateChanged(uSDKState state) {
        if (state == uSDKState.STATE_STARTED) {
            registerSystemListener();
        } else if (state == uSDKState.STATE_UNSTART) {
            unregisterSystemListener();
        }
    }

    /**
     * get the running state of the SDK
     *
     * @return the state of the SDK
     */
    public uSDKState getSDKState() {
        return state;
    }

    private static class SingletonHolder {
        private static uSDKManager instance = new uSDKManager();
    }

    // ===========================================
    // log Level
    // ===========================================

    /**
     * init the log level <br>
     * this method will apply the level to the SDK immediately.<br>
     * Suggestion:call this method in your application's init logic<br>
     *
     * @param level   the level to set
     * @param isWriteToFile not used
     * @param callback  the result callback of the SDK's initLog process
     */
    public void initLog(final uSDKLogLevelConst level, final boolean isWriteToFile,
                        final IuSDKCallback callback) {
        new AsyncTask2<Void, Void, uSDKErrorConst>() {

            @Override
            protected uSDKErrorConst doInBackground2(Void... params) {
                return applyLogLevel(level);
            }
            @Override
            protected void onPostExecute(uSDKErrorConst result) {
                if (callback != null) {
                    callback.onCallback(result);
                }
                else {
                    Logger.warning("initLog callback is null,so give up callback");
                }
            }
        }.execute();
    }

    /**
     * Rejects calls on the main looper's thread with
     * ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD and a null level with
     * ERR_USDK_INVALID_PARAM; neither case changes Logger.logLevel.
     */
    private uSDKErrorConst applyLogLevel(final uSDKLogLevelConst level) {
        uSDKErrorConst ret;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Logger.error("InitLog error, this thread is UI Thread!");
            ret = uSDKErrorConst.ERR_USDK_RUN_TIME_CONSUMING_OPERATION_ON_MAIN_THREAD;
        } else if (level == null) {
            Logger.error("InitLog error,level must not be null");
            ret = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
        } else {
            // Logger.logLevel is set before LogService is asked, so it keeps the new level even
            // when LogService returns an error id.
            Logger.logLevel = level.getLevelId();

            int result = LogService.getInstance().setLogLevel(Logger.logLevel);
            // The integer from LogService is turned into an ErrorConst by id and then into the
            // matching uSDKErrorConst.
            ret = uSDKErrorConst.getErrorConst(ErrorConst.getErrorConstById(result));
        }
        return ret;
    }


    // ===========================================
    // end of LOG Level
    // ===========================================

    /**
     * get the clientId
     *
     * @param context context of application
     * @return the String of the clientId
     */
    public String getClientId(Context context) {
        return SDKRuntime.getInstance().getClientId();
    }

    // /////////////////////////////////////////////////////////////////////////
    // *** U-SDK Manager Delegate
    // *** U-SDK Manager Listener
    // /////////////////////////////////////////////////////////////////////////

    private IuSDKManagerListener managerListener;

    public void setManagerListener(IuSDKManagerListener listener) {
        Logger.debug("setManagerListener <%s>", listener);
        this.managerListener = listener;
    }

    public IuSDKManagerListener getManagerListener() {
        return this.managerListener;
    }

    public uSDKErrorConst setProfileServiceUrl(String profileUrl) {
        // The result of ServerConfig is passed on as the matching uSDKErrorConst.
        return uSDKErrorConst.getErrorConst(ServerConfig.getInstance().setProfileServiceUrl(profileUrl));
    }

    /**
     * Each SDK_FEATURE constant starts at zero and gets its uSDKFeature mask ORed in by the static
     * block below. Because they are public and not final, callers can change them.
     */
    public static int SDK_FEATURE_NONE = 0;

    public static int SDK_FEATURE_TRACE = 0;
    public static int SDK_FEATURE_TRACE_DNS = 0;
    public static int SDK_FEATURE_SAFE_DNS = 0;
    public static int SDK_FEATURE_TRACE_NET_SITUATION = 0;
    public static int SDK_FEATURE_DEFAULT = 0;

    /**
     * Volatile, so getFeatures on another thread sees the last mask stored by enableFeatures.
     */
    private volatile int features;

    static {
        SDK_FEATURE_TRACE |= uSDKFeature.TRACE.mask;
        SDK_FEATURE_TRACE_DNS |= uSDKFeature.TRACE_DNS.mask;
        SDK_FEATURE_SAFE_DNS |= uSDKFeature.SAFE_DNS.mask;
        SDK_FEATURE_TRACE_NET_SITUATION |= uSDKFeature.TRACE_NET_SITUATION.mask;

        // The default is the union of the DEFAULT, TRACE, TRACE_DNS and SAFE_DNS masks;
        // TRACE_NET_SITUATION is not ORed in, so network tracing is on by default only if its mask
        // shares a bit with one of those.
        SDK_FEATURE_DEFAULT |= uSDKFeature.DEFAULT.mask;
        SDK_FEATURE_DEFAULT |= SDK_FEATURE_TRACE;
        SDK_FEATURE_DEFAULT |= SDK_FEATURE_TRACE_DNS;
        SDK_FEATURE_DEFAULT |= SDK_FEATURE_SAFE_DNS;
    }

    /**
     * True when any bit of the feature mask is set in features. For example, mask 4 with features
     * 6 gives 4 and 6 = 4, which is not zero, so the feature is on.
     */
    private boolean isFeatureEnabled(int features, uSDKFeature feature) {
        int mask = feature.mask;
        return (mask & features) != 0;
    }

    /**
     * Each helper is set on or off from the mask, so a flag missing from features turns that
     * helper off instead of leaving it as it was. For example, enableFeatures(SDK_FEATURE_NONE)
     * turns off tracing, DNS tracing, safe DNS and network tracing.
     */
    public void enableFeatures(int features) {
        Logger.info("features set to " + features);
        TraceManager.getInstance().setEnabled(isFeatureEnabled(features, uSDKFeature.TRACE));
        // Both the main trace switch and the di switch of TraceManager follow the TRACE bit.
        TraceManager.getInstance().setDiEnabled(isFeatureEnabled(features, uSDKFeature.TRACE));
        DnsTracer.getInstance().setEnabled(isFeatureEnabled(features, uSDKFeature.TRACE_DNS));
        SafeDns.setEnabled(isFeatureEnabled(features, uSDKFeature.SAFE_DNS));
        NetworkTracer.getInstance().setEnabled(isFeatureEnabled(features, uSDKFeature.TRACE_NET_SITUATION));
        // The mask is stored after the helpers are set, so getFeatures shows the last mask
        // applied, including one applied during a start that later failed.
        this.features = features;
    }

    public int getFeatures() {
        return this.features;
    }
}

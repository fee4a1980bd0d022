/*
 * Measures network quality once a minute while tracing is allowed and reports the figures to the
 * trace manager as a net node. Tracing is allowed only when the tracer is enabled, a server URL
 * has been set by login, the app is in the foreground and the network switch is on. checkAndStart
 * schedules runPingLoop on a timer, and each run pings the server URL and the router through a
 * fresh PingSession. When the last ping callback arrives, the session builds the report map on a
 * background task. Both methods share loopRunning under loopLock, and system and network listeners
 * call checkAndStart to restart the loop after it has stopped itself.
 */
package com.galdarix.uhome.usdk.diagnosis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.AsyncTask2;
import com.galdarix.library.common.util.NetworkListener;
import com.galdarix.library.common.util.NetworkMonitor;
import com.galdarix.library.common.util.NetworkUtil;
import com.galdarix.library.common.util.permissions.PermissionRequester;
import com.galdarix.uhome.base.api.SystemListener;
import com.galdarix.uhome.base.api.SystemMonitor;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.trace.internal.TraceManager;
import com.galdarix.uhome.usdk.api.SinglePingResult;
import com.galdarix.uhome.usdk.api.uSDKPingResult;
import com.galdarix.uhome.usdk.support.Pinger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkTracer {

    private static final long LOOP_PERIOD_MS = 60 * 1000;
    private static final long PING_TIMEOUT_MS = 5 * 1000;
    private static final long PING_INTERVAL_MS = 1 * 1000;
    /**
     * Marker that getWifiRssi returns when it has no context; reportTrace leaves out the "dbm"
     * entry when it sees it.
     */
    private static final int NO_RSSI = 9527;

    /**
     * Guarded by loopLock. It is true from the moment a loop is scheduled until a run finds
     * tracing no longer allowed.
     */
    private Boolean loopRunning = false;
    private final Object loopLock = new Object();
    /**
     * Replaced on every scheduleLoop, because a cancelled java.util.Timer cannot accept new tasks.
     */
    private Timer timer = new Timer();
    /**
     * Starts false, so no loop runs until setEnabled(true) is called.
     */
    private boolean enabled;
    /**
     * Set by onUserLogin and cleared by onUserLogout. It is both the gateway ping target and a
     * precondition for tracing.
     */
    private String serverUrl;
    private String token;
    private SystemListener stateListener;
    private NetworkListener networkListener;
    /**
     * Cached pingers, rebuilt only when their target address changes. Each lastX field holds the
     * address the cached pinger was built for.
     */
    private Pinger gatewayClient;
    private Pinger routerClient;
    private String lastGatewayUrl;
    private String lastRouterIp;
    public static String PHONE_STATE_PERMISSION = "android.permission.READ_PHONE_STATE";

    private static String TRACE_TAG = "TRACE";
    private static String NET_TAG = "NET";

    /**
     * Gathers the results of one loop run. pendingCount is raised before each ping starts and
     * lowered by each callback, and the report is sent once it reaches zero. token is copied at
     * creation, so a later logout does not change this run's report.
     */
    private class PingSession {
        private int pendingCount = 0;
        private uSDKPingResult gatewayResult;
        private uSDKPingResult routerResult;
        private String token;

        private PingSession(String token) {
            this.token = token;
        }

        private void onGatewayPing(uSDKPingResult gatewayResult) {
            this.gatewayResult = gatewayResult;
            onPingDone();
        }

        private void onRouterPing(uSDKPingResult routerResult) {
            this.routerResult = routerResult;
            onPingDone();
        }

        private void addPending() {
            pendingCount++;
        }

        /**
         * 所有序号的耗时都不小于超时时间（或无结果）时视为不可达
         */
        private boolean isUnreachable(uSDKPingResult result) {
            if(null == result) {
                return true;
            }
            Map<Integer, SinglePingResult> resultMap = result.getSequenceNumber2Result();
            if(resultMap == null || resultMap.size() == 0) {
                return true;
            }
            // With the 5000 ms timeout, costs of 5000 and 5200 mean unreachable, while a single
            // cost of 120 means reachable.
            for(Integer idx : resultMap.keySet()) {
                SinglePingResult oneResult = resultMap.get(idx);
                if(oneResult.getTimeCost() < PING_TIMEOUT_MS) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Synchronized so that gateway and router callbacks on different threads cannot lose a
         * decrement. Any call that leaves the count at or below zero triggers a report, unless the
         * session has no token.
         */
        private synchronized void onPingDone() {
            if(--pendingCount <= 0) {
                if (TextUtils.isEmpty(token)) {
                    Logger.debug(TRACE_TAG, NET_TAG, "try send trace with null token so return direct");
                } else {
                    // The report reads system services and calls the trace manager, so it runs on
                    // AsyncTask2's background thread rather than on the ping callback thread.
                    new AsyncTask2<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground2(Void... params) {
                            reportTrace();
                            return null;
                        }
                    }.execute();
                }
            }
        }

        /**
         * Report keys: ntype is the network type, dbm the Wi-Fi RSSI, sp the operator code,
         * its/ilost the gateway latency and loss, ats/alost the router latency and loss, and tk
         * the token.
         */
        private void reportTrace() {
            HashMap netSituation = new HashMap<>();
            netSituation.put("ntype", String.valueOf(getNetworkType(ServiceContext.getInstance().getContext())));
            int rssi = getWifiRssi();
            if (rssi != NO_RSSI) {
                netSituation.put("dbm", String.valueOf(rssi));
            }
            netSituation.put("sp", String.valueOf(getOperatorCode(ServiceContext.getInstance().getContext())));

            // Defaults apply when the gateway was not pinged or its ping failed. For example, one
            // packet sent and none received gives ilost "1", and zero sent is also forced to "1".
            String its = "-1";
            String iLost = "1";
            if(null != gatewayResult) {
                its = isUnreachable(gatewayResult) ? "-1" : String.valueOf(gatewayResult.getAverageTimeCost());
                iLost = String.valueOf(gatewayResult.getSendCount() - gatewayResult.getReceiveCount());
                iLost = gatewayResult.getSendCount() == 0 ? "1" : iLost;
            }
            netSituation.put("its", its);
            netSituation.put("ilost", iLost);

            String ats = "-1";
            // The default loss of "4" equals the four packets the router pinger sends.
            String aLost = "4";
            if(null != routerResult) {
                ats = isUnreachable(routerResult) ? "-1" : String.valueOf(routerResult.getAverageTimeCost());
                aLost = String.valueOf(routerResult.getSendCount() - routerResult.getReceiveCount());
            }
            netSituation.put("ats", ats);
            netSituation.put("alost", aLost);

            Logger.debug(TRACE_TAG, NET_TAG, "send netSituation " + netSituation.toString());
            // The token is added after the debug log, so it never appears in the logged map.
            netSituation.put("tk", token);
            TraceManager.getInstance().addNetNode(netSituation);
        }
    }

    /**
     * Only creates the listener objects here; setEnabled registers them.
     */
    private NetworkTracer() {
        initListeners();
    }

    private static class NetworkTracerHolder {
        private static NetworkTracer instance = new NetworkTracer();
    }

    private void registerListeners() {
        SystemMonitor.getInstance().addListener(stateListener);
        NetworkMonitor.getInstance().addListener(ServiceContext.getInstance().getContext(), networkListener);
    }

    private void unregisterListeners() {
        SystemMonitor.getInstance().removeListener(stateListener);
        NetworkMonitor.getInstance().removeListener(ServiceContext.getInstance().getContext(), networkListener);
    }

    public static NetworkTracer getInstance() {
        return NetworkTracerHolder.instance;
    }

    /**
     * Listeners are registered or unregistered only when the value actually changes, so repeated
     * calls add no duplicates. Disabling does not cancel the timer: the next run sees
     * isTraceAllowed false and stops the loop.
     */
    public void setEnabled(boolean enable) {
        boolean enableOld = enabled;
        enabled = enable;
        checkAndStart();
        if(enableOld != enable) {
            if(enable) {
                registerListeners();
            } else {
                unregisterListeners();
            }
            Logger.debug(TRACE_TAG, NET_TAG, "enable:"+enable);
        }
    }
    /**
     * Stores the ping target and report token, then tries to start the loop.
     */
    public void onUserLogin(String url, String token) {
        Logger.debug(TRACE_TAG, NET_TAG, "user login " + url);
        this.serverUrl = url;
        this.token = token;
        checkAndStart();
    }

    /**
     * Leaves the timer alone; the next run finds serverUrl empty and stops the loop.
     */
    public void onUserLogout() {
        this.serverUrl = null;
        this.token = null;
    }

    private void cancelTimer() {
        if(null != timer) {
            timer.cancel();
        }
    }
    /**
     * A delay of 0 makes the first run happen at once, then every LOOP_PERIOD_MS (60 s).
     */
    private void scheduleLoop(TimerTask timerTask) {
        cancelTimer();
        timer = new Timer();
        timer.schedule(timerTask, 0, LOOP_PERIOD_MS);
    }

    /**
     * Does nothing while a loop is already running, so the many listener callbacks can call it
     * freely.
     */
    private void checkAndStart() {
        synchronized (loopLock) {
            if (isTraceAllowed() && !loopRunning) {
                loopRunning = true;
                scheduleLoop(new TimerTask() {
                    @Override
                    public void run() {
                        runPingLoop();
                    }
                });
            }
        }
    }
    /**
     * Only the allowed check and stop happen under loopLock. The pings run outside it, and their
     * callbacks arrive later on other threads.
     */
    private void runPingLoop() {
        synchronized (loopLock) {
            if (!isTraceAllowed()) {
                if(loopRunning) {
                    cancelTimer();
                }
                loopRunning = false;
                return;
            }
        }
        Logger.debug(TRACE_TAG, NET_TAG, "loop once ...");

        // The gateway pinger is built first, and the router is pinged only when a gateway pinger
        // exists.
        final Pinger clientGateway = buildGatewayClient();
        Pinger clientRouter = buildRouterClient();
        final PingSession session = new PingSession(token);
        if(null != clientGateway) {
            session.addPending();
            clientGateway.ping(new Pinger.PingCallback() {
                @Override
                public void onProgress(double progress) {
                }

                @Override
                public void onResult(List<uSDKPingResult> resultList) {
                    Logger.debug(TRACE_TAG, NET_TAG, "ping gateway success");
                    // Each pinger has a single URL, so only the first result is used.
                    session.onGatewayPing(resultList.get(0));
                }

                @Override
                public void onFailure(String error) {
                    Logger.debug(TRACE_TAG, NET_TAG, "ping gateway fail!");
                    // A null result makes reportTrace fall back to its gateway defaults.
                    session.onGatewayPing(null);
                }
            });
            if(null != clientRouter) {
                session.addPending();
                clientRouter.ping(new Pinger.PingCallback() {
                    @Override
                    public void onProgress(double progress) {
                    }

                    @Override
                    public void onResult(List<uSDKPingResult> resultList) {
                        Logger.debug(TRACE_TAG, NET_TAG, "ping router success");
                        session.onRouterPing(resultList.get(0));
                    }

                    @Override
                    public void onFailure(String error) {
                        Logger.debug(TRACE_TAG, NET_TAG, "ping router fail!!");
                        session.onRouterPing(null);
                    }
                });
            }
        }
    }

    /**
     * Returns null when no server URL is set. Otherwise it reuses the cached pinger unless the URL
     * changed, building one that sends a single 64-byte packet with a 1 s interval and a 5 s
     * timeout.
     */
    private Pinger buildGatewayClient() {
        String gatewayNew = serverUrl;
        if (TextUtils.isEmpty(gatewayNew)) {
            lastGatewayUrl = null;
            gatewayClient = null;
        } else {
            if (!TextUtils.equals(lastGatewayUrl, gatewayNew)) {
                lastGatewayUrl = gatewayNew;
                ArrayList<String> urls = new ArrayList<>();
                urls.add(lastGatewayUrl);
                gatewayClient = new Pinger.Builder()
                        .setPacketCountAndLength(1, 64)
                        .setInterval(PING_INTERVAL_MS)
                        .setTimeout(PING_TIMEOUT_MS)
                        .setUrls(urls)
                        .setProgressEnabled(false)
                        .build();
            }
        }
        return gatewayClient;
    }
    /**
     * Same caching as buildGatewayClient, keyed on the current router IP, but it sends four
     * 64-byte packets.
     */
    private Pinger buildRouterClient() {
        String routerIp = NetworkUtil.getRouterIp(ServiceContext.getInstance().getContext());
        if (TextUtils.isEmpty(routerIp)) {
            lastRouterIp = null;
            routerClient = null;
        } else {
            if (!TextUtils.equals(routerIp, lastRouterIp)) {
                lastRouterIp = routerIp;
                ArrayList<String> urls = new ArrayList<>();
                urls.add(lastRouterIp);
                routerClient = new Pinger.Builder()
                        .setPacketCountAndLength(4, 64)
                        .setInterval(PING_INTERVAL_MS)
                        .setTimeout(PING_TIMEOUT_MS)
                        .setUrls(urls)
                        .setProgressEnabled(false)
                        .build();
            }
        }
            return routerClient;
    }

    private boolean isTraceAllowed() {
        return enabled
                && !TextUtils.isEmpty(serverUrl)
                && isNetworkReady();
    }
    private boolean isNetworkReady() {
        return (SystemMonitor.getInstance().isForeground() && SystemMonitor.getInstance().isNetworkOn());
    }

    /**
     * Only positive changes call checkAndStart. Going to the background, turning the switch off or
     * losing Wi-Fi do nothing here, and the loop stops itself on its next run.
     */
    private void initListeners() {
        stateListener = new SystemListener() {
            @Override
            public void onForegroundChanged(boolean isForeground) {
                if(isForeground) {
                    checkAndStart();
                }
            }

            @Override
            public void onSwitchChanged(boolean isOn) {
                if(isOn) {
                    checkAndStart();
                }
            }
        };
        networkListener = new NetworkListener() {
            @Override
            public void onWifiConnected() {
                checkAndStart();
            }

            @Override
            public void onApModeEnabled() {
                checkAndStart();
            }

            @Override
            public void onWifiChanged() {
                checkAndStart();
            }

            @Override
            public void onWifiDisconnected() {
            }

            @Override
            public void onEthernetConnected() {
                checkAndStart();
            }
        };
    }

    /**
     * Wi-Fi gives 1, and no active network gives -1. Mobile adds 2 to the telephony type, so 13
     * becomes 15, but a telephony type of 0 stays 0. Any other connection type is returned as its
     * ConnectivityManager type.
     */
    private int getNetworkType(Context context) {
        int ret = -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                int type = getMobileNetworkType(context);
                if (type != 0) {
                    ret = type + 2;
                } else {
                    ret = type;
                }
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                ret = 1;
            } else {
                ret = networkInfo.getType();
            }
        }
        return ret;
    }

    private int getMobileNetworkType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkType();
    }

    private boolean hasPhoneStatePermission(Context context){
        return PermissionRequester.getInstance().isPermissionGranted(context, PHONE_STATE_PERMISSION);
    }

    /**
     * 根据IMSI中的MNC返回运营商编码，0表示未知
     */
    private int getOperatorCode(Context context) {
        if (null == context) {
            return 0;
        }
        if (!hasPhoneStatePermission(context)) {
            Logger.info(TRACE_TAG, NET_TAG, "missing permission so return unknown code from getSimOperatorName");
            return 0;
        }
        int type = 0;
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // 获取IMSI
        String IMSI = telManager.getSubscriberId();
        if (IMSI == null || !IMSI.startsWith("460")) {
            return 0;
        }
        String MNC;
        try {
            // An IMSI shorter than five characters throws here. It ends with an empty MNC, which
            // falls to the default case.
            MNC = IMSI.substring(3, 5);
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
            MNC = "";
        }
        switch (MNC) {
            case "00":
                type = 0;
                break;
            case "01":
                type = 4;
                break;
            case "02":
                type = 1;
                break;
            case "03":
                type = 7;
                break;
            case "04":
                type = 2;
                break;
            case "05":
                type = 8;
                break;
            case "06":
                type = 5;
                break;
            case "07":
                type = 3;
                break;
            case "09":
                type = 6;
                break;
            case "11":
                type = 9;
                break;
            default:
                type = -1;
                break;
        }
        int result = 0;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
                result = 1;
                break;
            case 4:
            case 5:
            case 6:
                result = 2;
                break;
            case 7:
            case 8:
            case 9:
                result = 3;
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }

    /**
     * Returns NO_RSSI only when there is no context. Otherwise it returns whatever the current
     * connection info reports.
     */
    public int getWifiRssi() {
        Context context = ServiceContext.getInstance().getContext();
        if(null == context) {
            return NO_RSSI;
        }
        WifiManager wifiService = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiService.getConnectionInfo();
        int rssi = wifiInfo.getRssi();
        Logger.debug(TRACE_TAG, NET_TAG, "wifi rssi：" + rssi);
        return rssi;
    }

}

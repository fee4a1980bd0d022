/*
 * Runs a one-shot Wi-Fi health check in three phases: security, then network experience, then
 * signal. Each phase is an AsyncTask whose onPostExecute posts the message that starts the next
 * phase on uiHandler, the main-thread Handler that also receives lite-ping, web-load and
 * address-map results. start2 must run first: it sets up the WebView, checks the connection,
 * resets all shared state, creates the speed-test handlers and starts a speed-server lookup, and
 * only then posts the security phase. Background loops wait on flags such as webLoaded, webReady,
 * pingDone, firstDone and downloadDone, polling them with short sleeps while callbacks set them,
 * and the phase scores build up in safetyScore, expScore and signalScore. When the signal phase
 * ends, finishCheck grades the total and builds a summary JSON and a result JSON. It saves the
 * result, tries to gzip and encrypt it, posts it, writes it to a file on a null or error response,
 * hands it to WiFiMohooSDK and calls stop.
 */
package cn.com.prirarix.mohoosdklite.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.prirarix.mohoosdklite.R;
import cn.com.prirarix.mohoosdklite.WiFiMohooSDK;
import cn.com.prirarix.mohoosdklite.db.WifiCheckResultDao;
import cn.com.prirarix.mohoosdklite.device.ChannelUtil;
import cn.com.prirarix.mohoosdklite.device.DebugLog;
import cn.com.prirarix.mohoosdklite.device.GzipUtils;
import cn.com.prirarix.mohoosdklite.device.IpUtils;
import cn.com.prirarix.mohoosdklite.device.LanScanner;
import cn.com.prirarix.mohoosdklite.device.OuiManager;
import cn.com.prirarix.mohoosdklite.device.ResultEncryptor;
import cn.com.prirarix.mohoosdklite.device.SpeedTestManager;
import cn.com.prirarix.mohoosdklite.device.SpeedTestStarter;
import cn.com.prirarix.mohoosdklite.device.WifiCheckUtils;
import cn.com.prirarix.mohoosdklite.device.WifiInfoReader;
import cn.com.prirarix.mohoosdklite.device.WifiCheckUtils.LogoType;
import cn.com.prirarix.mohoosdklite.net.DialogRequestTask;
import cn.com.prirarix.mohoosdklite.storage.DefaultSaveData;
import cn.com.prirarix.mohoosdklite.storage.SpeedTestStore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 无线体检管理类
 */
public class WifiCheckManager {

    /**
     * Single instance created lazily by getInstance; volatile makes a thread that reads a non-null
     * reference see the fully built object.
     */
    private volatile static WifiCheckManager instance;
    /**
     * Wall-clock bounds of one page load: webStartTime is set when the load is posted and
     * webFinishTime when progress reaches 100, and msgWebSuccess subtracts them, e.g. 1000 and
     * 2500 give 1500 ms.
     */
    private long webStartTime;
    private long webFinishTime;
    /**
     * Set by the OUTPUT PingStreamReader once its stream ends; runPing polls it after a zero exit
     * code so that parsing waits until pingOutput holds the whole output.
     */
    private volatile boolean pingDone;                 // ping输出结束
    /**
     * Receives lines from both ping stream readers; StringBuffer appends are synchronized, so the
     * two reader threads can share it. runPing empties it before each shell ping and resetState
     * replaces it.
     */
    private volatile StringBuffer pingOutput = new StringBuffer();
    /**
     * The three phase scores build up as floats in the background tasks and are truncated to int
     * in each task's onPostExecute; resetState sets them back to zero.
     */
    private float safetyScore;                          // 边缘安全得分
    private float expScore;                            // 网络体验得分
    private float signalScore;
    private int secondRecv;                             // 接收数据包
    /**
     * Set by a reader thread when a line looks like ping output; after a non-zero exit runPing
     * uses it to choose between trying the lite ping (no such line) and recording a failure.
     */
    private boolean pingReplied;                   // ping 是否输出了结果
    /**
     * firstDelay, firstRecv, firstMin, firstMax and firstDone, and the matching second* fields,
     * are filled by uiHandler messages 707 and 708; runLitePing resets them and then waits until
     * both done flags are set.
     */
    private double firstDelay;                          // 时延
    private boolean secondDone;                         // ping完成
    /**
     * Replaced as a whole by uiHandler message 20; its keys are the IP strings that the device
     * list and the online-terminal count are built from.
     */
    private Map<String, String> ipToMacMap = new HashMap<>();
    private WifiManager wifiManager;                    // 无线管理
    /**
     * Keyed by IP from /proc/net/arp; each value keeps the MACs seen for that IP as its keys
     * (values are empty strings), so more than one key means a conflict.
     */
    private Map<String, Map<String, Object>> arpMacMap = new HashMap<>();   // Arp表mac
    /**
     * Reverse of arpMacMap: keyed by MAC, holding the IPs seen for it as keys; readArpTable fills
     * both and addSecurityResults lists the entries with more than one key.
     */
    private Map<String, Map<String, Object>> arpIpMap = new HashMap<>();    // Arp表ip
    private String subnetPrefix;                        // 子网前缀
    /**
     * Also set by message 20; gives the MAC written next to each IP in the device lists.
     */
    private Map<String, String> macByIp = new HashMap<>();     // ip->mac对应
    /**
     * Strongest ScanResult per BSSID kept by scanChannels; SignalCheckTask.onPostExecute
     * serialises the ones in the connected band into checkResult and then clears the map.
     */
    private Map<String, ScanResult> scanResultByBssid = new HashMap<>();                      // ScanResult by bssid
    /**
     * sameFreqLevels/sameFreqSsids and neibFreqLevels/neibFreqSsids keep the strongest level and
     * its SSID per co-channel or adjacent-channel BSSID; checkCoChannel and checkAdjacentChannel
     * sort them to name the two strongest.
     */
    private Map<String, Integer> sameFreqLevels = new HashMap<>();        // 同频集合
    private Map<String, String> sameFreqSsids = new HashMap<>();          // 同频ssid
    private Map<String, Integer> neibFreqLevels = new HashMap<>();        // 邻频集合
    private Map<String, String> neibFreqSsids = new HashMap<>();          // 邻频ssid
    private double secondDelay;                        // 时延
    private boolean firstDone;                          // ping完成
    /**
     * Distinct BSSIDs seen after reconnects in testAssociation; more than one entry adds BSSID
     * items to the result JSON and a roaming finding to the diagnosis.
     */
    private Map<String, String> bssidSet = new HashMap<>();   // 所有漫游过的ap bssid
    private double firstMax;                           // 时延最大
    private double secondMin;                          // 时延最小
    private double secondMax;                          // 时延最大
    private int firstRecv;                              // 接收数据包
    private double firstMin;                           // 时延最小
    /**
     * Sorts the per-AP maps by their keySignal entry for the strongest-AP listings; built in
     * resetState.
     */
    private ChannelUtil.MapComparator comparator;           // level比较工具
    private WifiCheckConfig config;                     // 测试配置
    private WifiCheckResult checkResult;                // 详细检测结果
    /**
     * Created in resetState; finishCheck saves checkResult through it before the upload starts.
     */
    private WifiCheckResultDao reporter;                // 检测结果保存工具

    /**
     * Keys of the per-AP maps built for sorting; keySignal is also the key the comparator is built
     * with, so the two must stay the same.
     */
    private final String keyBssid = "bssid";
    private final String keySignal = "signal";
    private final String keySsid = "ssid";
    /**
     * Held for runOnUiThread, because every WebView call is posted to the UI thread; context is
     * the application context taken from it.
     */
    private Activity activity;                          // 主界面
    private Context context;
    private final String logTag = getClass().getName();
    /**
     * Set by downloadHandler; ExpCheckTask checks it after each download and then retries the
     * download once against the default server.
     */
    private boolean speedFailed = false;         // 测速请求失败
    /**
     * True from resetState until stop; background loops, the ping stream readers and uploadHandler
     * check it so they end early after stop.
     */
    private boolean running = false;                    // 测试是否开始了
    /**
     * Given a default in fetchSpeedServer, possibly replaced by the stored server on that method's
     * thread, and set back to the default by ExpCheckTask when empty or after a failed download.
     */
    private String speedServerUrl;                      // 测速服务器地址
    private Handler speedDelayHandler;                  // ping值获取
    private String speedServerName;                     // 测速服务器名称
    /**
     * pingSpeedDone, downloadDone and uploadDone are set on the main thread by the three speed
     * handlers and polled by ExpCheckTask; each speed round clears them before starting.
     */
    private boolean pingSpeedDone;              // ping测速完成
    private Handler downloadHandler;                    // 下载测速响应
    /**
     * Sum over speed rounds of each reported average scaled by 1024; ExpCheckTask divides it by
     * the number of rounds, and totalUpload works the same way.
     */
    private double totalDownload;                       // 总下载速率
    private boolean downloadDone;                         // 下载完成
    private Handler uploadHandler;                      // 上传测速响应
    private double totalUpload;                         // 总上传速率
    private boolean uploadDone;                           // 上传完成
    /**
     * Kept so stop can cancel whichever phase task exists.
     */
    private ExpCheckTask expTask;
    private SignalCheckTask signalTask;
    private SafetyCheckTask safetyTask;
    /**
     * -255 is below any real RSSI, so the first qualifying AP replaces it; strongerBssid stays null
     * when none qualifies.
     */
    private int strongerLevel = -255;                            // 同名AP10DB更强的信号
    private String strongerBssid = null;                         // 同名AP10DB更强的BSSID
    /**
     * BSSIDs counted by scanChannels; SignalCheckTask.onPostExecute joins them with '-' into
     * checkResult and clears them, and coChannelBssids is handled the same way.
     */
    private ArrayList<String> neighbourBssids = new ArrayList<>();          // 邻频列表
    private ArrayList<String> coChannelBssids = new ArrayList<>();          // 同频列表
    /**
     * Set by checkCoChannel when no scan data could be judged; evaluateInterference then reports
     * no scan result and gives the full 40 points.
     */
    private boolean noScanResult = false;                // 是否未获取到信道扫描结果
    private WebView webView;
    /**
     * True once the current page has finished, failed or timed out; set by WebView callbacks or by
     * the timeout path and polled by ExpCheckTask.
     */
    private boolean webLoaded;
    /**
     * Number of pages started, raised on the UI thread in onProgressUpdate; the check
     * summary.getWebDelay().size() < webIndex lets at most one of the success, error and timeout
     * paths record a delay for a page.
     */
    private int webIndex = 0;
    /**
     * Counts shell pings in a row that exited non-zero without any ping-like line; at two,
     * useLitePing sends every later target of the run straight to the lite ping.
     */
    private int pingFailCount = 0;                                                  // Ping不通计数
    private boolean useLitePing = false;                                                // 是否使用ping lite版
    /**
     * Cleared before each page and set by msgWebReady; ExpCheckTask waits for it, so the next page
     * starts only after the previous page's delay was handled.
     */
    private boolean webReady = true;                                                   // 加载就绪?

    private WifiCheckSummary summary;                   // 检测概览

    /**
     * Message codes for uiHandler; the handler also takes the literals 707 and 708 (lite ping
     * results) and 20 (address maps and subnet prefix).
     */
    private final int msgStartExp = 1;
    private final int msgStartSafety = 2;
    private final int msgStartSignal = 3;
    private final int msgWebReady = 4;
    private final int msgWebSuccess = 8;
    private final int msgWebError = 10;
    private final int msgReport = 14;
    private final int msgWebFinished = 16;
    private final int msgDeviceScan = 19;
    private final int timeoutMs = 5000;

    /**
     * Main-thread handler that chains the phases and takes results posted from other threads;
     * because it runs on the main looper, all the state it changes is written on that one thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Runs before every message so the AP manufacturer is looked up again for as long as
            // it is empty or the unknown string.
            refreshApOui();
            switch (msg.what) {
                case msgStartExp:
                    updateProgress("STEP_EXP_CHECK_BEGIN");
                    expTask = new ExpCheckTask();
                    // Each phase runs on a new cached thread pool rather than AsyncTask's default
                    // serial executor, so it does not queue behind other AsyncTasks in the
                    // process.
                    expTask.executeOnExecutor(Executors.newCachedThreadPool());
                    break;
                case msgStartSafety:
                    updateProgress("STEP_SAFETY_CHECK_BEGIN");
                    safetyTask = new SafetyCheckTask();
                    safetyTask.executeOnExecutor(Executors.newCachedThreadPool());
                    break;
                case msgStartSignal:
                    updateProgress("STEP_SIGNAL_CHECK_BEGIN");
                    signalTask = new SignalCheckTask();
                    signalTask.executeOnExecutor(Executors.newCachedThreadPool());
                    break;
                case 707:
                    // Lite ping results read by runLitePing, which treats a dt of -1 as no result;
                    // message 708 below fills the second set in the same way.
                    firstDelay = msg.getData().getDouble("dt");
                    firstRecv = msg.getData().getInt("recv");
                    firstMin = msg.getData().getDouble("min");
                    firstMax = msg.getData().getDouble("max");
                    firstDone = true;
                    break;
                case 708:
                    secondDelay = msg.getData().getDouble("dt");
                    secondRecv = msg.getData().getInt("recv");
                    secondMin = msg.getData().getDouble("min");
                    secondMax = msg.getData().getDouble("max");
                    secondDone = true;
                    break;
                case msgWebSuccess:
                    DebugLog.info(logTag, "WEB_SUCCESS");
                    // A progress update below 100 after the finish clears webLoaded, so this
                    // success is dropped and the page is waited for again until progress reaches
                    // 100 once more.
                    if (!webLoaded) {
                        DebugLog.debug(logTag, "receive WEB_SUCCESS when it's not actually finished");
                        break;
                    }
                    // Records the delay only if this page has none yet, so an entry from the
                    // timeout or error path turns this into a no-op. Example: 1500 ms scores when
                    // the configured web delay is at least 1500.
                    if (summary.getWebDelay().size() < webIndex) {
                        long delay = webFinishTime - webStartTime;
                        DebugLog.debug(logTag, "web delay " + delay);
                        if (webFinishTime - webStartTime <= config.getmTestParamWebDelay()) {
                            expScore += expTask.scorePerItem;
                            DebugLog.debug(logTag, "exp score++");
                        }
                        summary.addWebDelay(delay);
                        stopWebLoading();
                        // Unblocks ExpCheckTask, which waits on webReady before posting the next
                        // page.
                        uiHandler.sendEmptyMessage(msgWebReady);
                    }
                    break;
                case msgWebReady:
                    webReady = true;
                    break;
                case msgReport:
                    finishCheck();
                    break;
                // -2 marks a load error; addWebResults shows it as a load error and it never adds
                // to the experience score.
                case msgWebError:
                    DebugLog.info(logTag, "WEB_ERROR");
                    stopWebLoading();
                    if (summary.getWebDelay().size() < webIndex) {
                        summary.addWebDelay(-2L);
                        uiHandler.sendEmptyMessage(msgWebReady);
                    }
                    break;
                // Drops any pending success message and sends a new one, so repeated finish events
                // lead to a single success handling.
                case msgWebFinished:
                    DebugLog.info(logTag, "WEB_FINISHED");
                    uiHandler.removeMessages(msgWebSuccess);
                    uiHandler.sendEmptyMessage(msgWebSuccess);
                    break;
                case msgDeviceScan:
                    // Sent by SafetyCheckTask at its start. LanScanner runs on a plain thread with
                    // uiHandler, and SignalCheckTask later waits for ipToMacMap to be filled.
                    updateProgress("SIGNAL_STEP_DEVICE_BEGIN");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            new LanScanner(context, uiHandler).scan();
                        }
                    }).start();
                    break;
                case 20:
                    // obj is a list whose elements 0 and 1 are the IP-to-MAC maps, and the
                    // bundle's mLocAddress becomes subnetPrefix, which is joined with host numbers
                    // 1 to 254 to walk the subnet.
                    if (msg.obj != null) {
                        ipToMacMap = (Map<String, String>) ((List<?>) msg.obj).get(0);
                        macByIp = (Map<String, String>) ((List<?>) msg.obj).get(1);
                        Bundle bundle = msg.getData();
                        subnetPrefix = bundle.getString("mLocAddress");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 网络体验测试任务
     */
    private class ExpCheckTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Progress codes passed through publishProgress and turned into step names on the UI
         * thread by onProgressUpdate; the other two tasks reuse the values 702 to 705 with their
         * own meanings.
         */
        private final int stepPing;
        private final int stepWebDone;
        private final int stepWeb;
        private final int stepSpeed;
        final float scorePerItem;

        private ExpCheckTask() {
            int pingServers = config.getmTestParamPingAddr().size();
            int webServers = config.getmTestParamWebAddr().size();
            int speedTests = config.getmTestParamSpeedTestTimes();
            int upSpeedTest;
            if (config.ismTestParamIsUploadTest()) {
                upSpeedTest = 2;
            } else {
                upSpeedTest = 1;
            }
            // Each ping target, web page and speed measurement is worth an equal share of 100.
            // Example: 2 ping targets, 3 pages, upload on (2 measurements per round) and 1 round
            // give 100 / 7 ≈ 14.29 per item.
            scorePerItem = 100f / (pingServers + webServers + upSpeedTest * speedTests);
            stepPing = 702;
            stepWebDone = 703;
            stepWeb = 704;
            stepSpeed = 705;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs three stages in order: ping each configured target, time each web page in the
         * WebView, then run the speed rounds. Each passing item adds scorePerItem, and a cancel
         * returns before the next item.
         */
        @Override
        protected String doInBackground(Integer... params) {
            updateProgress("EXP_STEP_PING_BEGIN");
            for (int i = 0; i < config.getmTestParamPingAddr().size(); i++) {
                if (isCancelled()) {
                    return null;
                }
                String item = config.getmTestParamPingAddr().get(i);
                int result;
                // 'gateway' and 'dns' are keywords resolved from the current DHCP info; any other
                // entry is pinged as written. The pinged address goes into the summary for
                // display.
                if (item.equals("gateway")) {
                    summary.getPingAddrList().add(
                            ChannelUtil.intToIp(wifiManager.getDhcpInfo().gateway));
                    result = runPing(
                            ChannelUtil.intToIp(wifiManager.getDhcpInfo().gateway),
                            config.getmTestParamPingTimes(),
                            config.getmTestParamPingDelay(),
                            config.getmTestParamPingLossRate());
                } else {
                    if (item.equals("dns")) {
                        summary.getPingAddrList().add(
                                ChannelUtil.intToIp(wifiManager.getDhcpInfo().dns1));
                        result = runPing(
                                ChannelUtil.intToIp(wifiManager.getDhcpInfo().dns1),
                                config.getmTestParamPingTimes(),
                                config.getmTestParamPingDelay(),
                                config.getmTestParamPingLossRate());
                    } else {
                        summary.getPingAddrList().add(item);
                        result = runPing(item, config.getmTestParamPingTimes(),
                                config.getmTestParamPingDelay(),
                                config.getmTestParamPingLossRate());
                    }
                }

                // runPing returns 1 within limits. A failed ping still scores when its loss entry
                // is -1, the value recorded when no statistics were obtained; index i relies on
                // runPing having added one loss entry for this target.
                if (result >= 0) {
                    expScore += scorePerItem;
                    DebugLog.debug(logTag, "exp score++");
                } else {
                    Float lossf = -1.0f;
                    if (summary.getPingLossRateList().get(i).equals(lossf)) {
                        expScore += scorePerItem;
                        DebugLog.debug(logTag, "exp score++");
                    }
                }
            }
            publishProgress(stepPing);

            // webIndex 在 onProgressUpdate 中递增
            webIndex = 0;
            // Each pass asks the UI thread (stepWeb) to load the next page, then polls webLoaded
            // every 500 ms until the web timeout, e.g. 10000 ms gives 20 polls, and handles a
            // timeout below.
            while (webIndex < config.getmTestParamWebAddr().size()) {
                if (isCancelled()) {
                    return null;
                }
                // Both flags are cleared before the load is requested, because the loop below
                // first waits for webLoaded and then for webReady.
                webLoaded = false;
                webReady = false;
                publishProgress(stepWeb);

                for (int i = 0; i < config.getmTestParamWebTimeout() / 500; i++) {
                    if (webLoaded) {
                        break;
                    }
                    SystemClock.sleep(500);
                }
                // Timeout: -1 is recorded unless a callback already recorded this page, and
                // webLoaded is set so a late progress event is not taken as a fresh finish;
                // addWebResults shows -1 as a load timeout.
                if (!webLoaded) {
                    webLoaded = true;
                    DebugLog.debug(logTag, "WEB_TIMEOUT");
                    if (summary.getWebDelay().size() < webIndex) {
                        summary.addWebDelay(-1L);
                        uiHandler.sendEmptyMessage(msgWebReady);
                    }
                }
                // Waits until the UI thread has handled this page and sent msgWebReady; webIndex
                // was already raised by onProgressUpdate, which ends the outer loop after the last
                // page.
                while (!webReady) {
                    SystemClock.sleep(500);
                }
            }
            publishProgress(stepWebDone);
            updateProgress("EXP_STEP_SPEED_BEGIN");
            // Waits up to 10 polls of 500 ms (5 s) for SpeedTestManager to finish its own run
            // before speedServerUrl is read.
            int waitCount = 0;
            while (waitCount < 10 && SpeedTestManager.getInstance().isTesting()) {
                waitCount++;
                SystemClock.sleep(500);                // 等待加载测速服务器
            }
            Log.i(logTag, "serverUrl " + speedServerUrl);
            if (TextUtils.isEmpty(speedServerUrl)) {
                speedServerUrl = "http://speedtest1.online.sh.cn/speedtest/upload.php";
                DebugLog.error(logTag, "read last server: " + speedServerUrl);
            }
            // Each round runs ping, download and optional upload one after another; each is
            // started with its handler and then polled every 500 ms until that handler sets the
            // done flag.
            if (!TextUtils.isEmpty(speedServerUrl)) {
                int i = 0;
                for (; i < config.getmTestParamSpeedTestTimes(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    pingSpeedDone = false;
                    downloadDone = false;
                    uploadDone = false;
                    speedFailed = false;
                    SpeedTestStarter.startPingTest(speedServerUrl, false,
                            speedDelayHandler);
                    while (!pingSpeedDone) {
                        SystemClock.sleep(500);
                    }
                    SpeedTestStarter.startDownloadTest(speedServerUrl, false,
                            downloadHandler, config.getmTestParamSpeedTestDuration());
                    while (!downloadDone) {
                        SystemClock.sleep(500);
                    }
                    // speedFailed is set by downloadHandler on a zero average or a failure
                    // message, and it is cleared at the start of each round.
                    if (speedFailed) {
                        // Retries the download once against the default server; the failed attempt
                        // added 0 to totalDownload, so the round's value comes from the retry, and
                        // the new URL is also used for the upload and later rounds.
                        downloadDone = false;
                        speedServerUrl = "http://speedtest1.online.sh.cn/speedtest/upload.php";
                        Log.i(logTag, "retest serverUrl " + speedServerUrl);
                        SpeedTestStarter.startDownloadTest(speedServerUrl, false,
                                downloadHandler, config.getmTestParamSpeedTestDuration());
                        while (!downloadDone) {
                            SystemClock.sleep(500);
                        }
                    }
                    if (config.ismTestParamIsUploadTest()) {
                        SpeedTestStarter.startUploadTest(speedServerUrl, false,
                                uploadHandler, config.getmTestParamSpeedTestDuration());
                        // The upload wait also ends on stop, since uploadHandler ignores its
                        // messages once running is false.
                        while (running && !uploadDone) {
                            SystemClock.sleep(500);
                        }
                    } else {
                        uploadDone = true;
                    }

                }
                // i counts completed rounds and is 0 only when the configured count is 0, because
                // a cancel returns early. Example: a download total of 20480 over 2 rounds gives
                // 10240, compared with the threshold in the same scaled unit.
                if (i == 0) {
                    summary.setDownloadSpeed(0.0);
                    summary.setUploadSpeed(0.0);
                } else {
                    summary.setDownloadSpeed(totalDownload / i);
                    if (summary.getDownloadSpeed() >= config.getmTestParamSpeedTestDownloadThr()) {
                        expScore += scorePerItem;
                        DebugLog.debug(logTag, "exp score++");
                    }
                    if (config.ismTestParamIsUploadTest()) {
                        summary.setUploadSpeed(totalUpload / i);
                        if (summary.getUploadSpeed() >= config.getmTestParamSpeedTestUploadThr()) {
                            expScore += scorePerItem;
                            DebugLog.debug(logTag, "exp score++");
                        }
                    } else {
                        summary.setUploadSpeed(0.0);
                    }
                }
            } else {
                summary.setDownloadSpeed(0.0);
                summary.setUploadSpeed(0.0);
            }
            publishProgress(stepSpeed);

            return null;
        }

        /**
         * Truncates the score, e.g. 85.71 becomes 85, stores it in checkResult and summary, and
         * starts the signal phase through uiHandler.
         */
        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            int expScoredInt = (int) expScore;
            checkResult.setExpScore(expScoredInt);
            summary.setExpScore(expScoredInt);
            updateProgress("STEP_EXP_CHECK_END");
            uiHandler.sendEmptyMessage(msgStartSignal);
        }

        /**
         * Runs on the UI thread; besides reporting step names, code 704 starts the next page load
         * here, which is why webIndex advances on this thread.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            switch (values[0]) {
                case 702:
                    updateProgress("EXP_STEP_PING_END");
                    break;
                case 703:
                    stopWebLoading();
                    updateProgress("EXP_STEP_WEB_END");
                    break;
                case 704:
                    updateProgress("EXP_STEP_WEB_BEGIN");
                    stopWebLoading();
                    // The start time is taken just before the load is posted; the end time comes
                    // from onProgressChanged reaching 100, so the delay includes the time it takes
                    // the post to run.
                    webStartTime = System.currentTimeMillis();
                    String url = config.getmTestParamWebAddr().get(webIndex);
                    webIndex++;
                    if (!url.contains("://")) {
                        url = "http://" + url;
                    }
                    Log.d(logTag, "web " + url);
                    loadPageUrl(url);
                    break;
                case 705:
                    updateProgress("EXP_STEP_SPEED_END");
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 边缘安全检测任务
     */
    private class SafetyCheckTask extends AsyncTask<Integer, Integer, String> {

        private final int stepEncrypt;
        /**
         * A third of 100 per check; doInBackground adds up to three shares, and encryption adds
         * none.
         */
        private final float scorePerCheck;
        private final int stepArp;
        private final int stepDns;
        private final int stepDone;

        private SafetyCheckTask() {
            stepEncrypt = 702;
            stepArp = 703;
            stepDns = 704;
            stepDone = 705;
            scorePerCheck = 33.333332F;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Starts the LAN scan, then checks encryption, the ARP table and DNS resolution in that
         * order; each nested step is skipped after a cancel.
         */
        @Override
        protected String doInBackground(Integer... params) {

            if (!isCancelled()) {
                uiHandler.sendEmptyMessage(msgDeviceScan);
                updateProgress("SAFETY_STEP_ENCRYPTION_BEGIN");
                // Unencrypted defaults are set first, so the steps below only have to mark
                // encryption when they find it.
                summary.setEncrypt(false);
                checkResult.setEncryptType(0);
                checkResult.setCapabilities(null);
                List<ScanResult> srList = ChannelUtil.getScanResults(context,
                        wifiManager);
                String cap = "";
                // The capabilities string comes from the scan result whose BSSID matches the
                // connection; with no scan list or no match, cap stays empty.
                if (srList != null) {
                    for (ScanResult sr : srList) {
                        if (sr.BSSID.equals(wifiManager.getConnectionInfo()
                                .getBSSID())) {
                            cap = sr.capabilities;
                            break;
                        }
                    }
                }
                // A non-zero type from the capabilities wins; otherwise the saved configuration
                // with the current networkId is classified by securityType, which leaves
                // capabilities null.
                if (ChannelUtil.getSecurityType(cap) != 0) {
                    summary.setEncrypt(true);
                    checkResult.setEncryptType(ChannelUtil.getSecurityType(cap));
                    checkResult.setCapabilities(cap);
                } else if (wifiManager.getConfiguredNetworks() != null) {
                    List<WifiConfiguration> configurations = wifiManager
                            .getConfiguredNetworks();
                    WifiConfiguration cfg = null;
                    for (WifiConfiguration config : configurations) {
                        if (config.networkId == wifiManager.getConnectionInfo()
                                .getNetworkId()) {
                            cfg = config;
                            break;
                        }
                    }
                    if (cfg != null && securityType(cfg) != 0) {
                        summary.setEncrypt(true);
                        checkResult.setEncryptType(securityType(cfg));
                    }
                }
                publishProgress(stepEncrypt);

                updateProgress("SAFETY_STEP_ARP_BEGIN");
                if (!isCancelled()) {
                    // No ARP conflict earns a third; readArpTable also fills arpMacMap and
                    // arpIpMap, which addSecurityResults lists when a conflict was found.
                    boolean isArp = readArpTable();
                    summary.setArpAttacked(isArp);
                    if (!isArp) {
                        safetyScore += scorePerCheck;
                        DebugLog.debug(logTag, "exp score++");
                    }
                    publishProgress(stepArp);

                    updateProgress("SAFETY_STEP_DNS_BEGIN");
                    if (!isCancelled()) {
                        try {
                            // Resolves a fixed host name and compares the result with a fixed
                            // expected address. A match earns a third, any other address marks DNS
                            // as attacked, and a resolution failure counts as not attacked but
                            // earns nothing here.
                            InetAddress addr = InetAddress
                                    .getByName("wis.vendor.example");
                            String ip = addr.getHostAddress();
                            DebugLog.debug(logTag, "dns parse wis.vendor.example = " + ip);
                            summary.setDnsParseIp1(ip);
                            if (ip.equals("203.0.113.17")) {
                                summary.setDnsAttacked(false);
                                safetyScore += scorePerCheck;
                                DebugLog.debug(logTag, "exp score++");
                            } else {
                                summary.setDnsAttacked(true);
                            }
                        } catch (UnknownHostException e) {
                            summary.setDnsAttacked(false);
                            DebugLog.error(logTag, "e " + e.getMessage());
                            e.printStackTrace();
                        }
                        publishProgress(stepDns);

                        // This third is added whenever the DNS step is reached, whatever its
                        // outcome.
                        safetyScore += scorePerCheck;
                        publishProgress(stepDone);
                    }
                }
            }
            return null;
        }

        /**
         * Truncates the safety score, stores it in checkResult and summary, and starts the
         * experience phase.
         */
        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            int safetyScoreInt = (int) safetyScore;
            checkResult.setSafetyScore(safetyScoreInt);
            summary.setSafetyScore(safetyScoreInt);
            updateProgress("STEP_SAFETY_CHECK_END");
            uiHandler.sendEmptyMessage(msgStartExp);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            switch (values[0]) {
                case 702:
                    updateProgress("SAFETY_STEP_ENCRYPTION_END");
                    break;
                case 703:
                    updateProgress("SAFETY_STEP_ARP_END");
                    break;
                case 704:
                    updateProgress("SAFETY_STEP_DNS_END");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * WiFi 信号的检测任务
     */
    private class SignalCheckTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Progress codes for the signal steps; the device step (705) is published before the
         * association step (704).
         */
        private final int stepRssi;
        private final int stepChannel;
        private final int stepAssociate;
        private final int stepDevice;

        private SignalCheckTask() {
            stepRssi = 702;
            stepChannel = 703;
            stepAssociate = 704;
            stepDevice = 705;
        }

        /**
         * Adds the RSSI, interference and association scores in that order and builds the device
         * list from the LAN scan in between; the association step disconnects and reconnects
         * Wi-Fi.
         */
        @Override
        protected String doInBackground(Integer... params) {
            updateProgress("SIGNAL_STEP_RSSI_BEGIN");
            signalScore += sampleSignal();
            publishProgress(stepRssi);

            if (!isCancelled()) {
                updateProgress("SIGNAL_STEP_CHANNEL_BEGIN");
                signalScore += scanChannels();
                publishProgress(stepChannel);
                if (!isCancelled()) {
                    // wait lan scan finish
                    for (int i = 0; running && i < 20; i++) {
                        // Up to 20 polls of 500 ms (10 s); a map that is still empty just gives an
                        // empty device list.
                        if (ipToMacMap.size() != 0) {
                            break;
                        }
                        SystemClock.sleep(500);
                    }
                    JSONArray deviceJson = new JSONArray();
                    // Walks host numbers 1 to 254 of subnetPrefix, e.g. a prefix 'a.b.c.' gives
                    // 'a.b.c.1' to 'a.b.c.254', so devices come out in host order and addresses
                    // outside the prefix are not listed.
                    for (int i = 1; i < 255; i++) {
                        String ip = subnetPrefix + i;
                        if (ipToMacMap.containsKey(ip)) {
                            JSONObject item = new JSONObject();
                            item.put("ip", ip);
                            item.put("manu", OuiManager.getInstance().getManufacturer(
                                    context,
                                    OuiManager.getInstance().normalizeMac(
                                            macByIp.get(ip)), true));
                            item.put("mac", macByIp.get(ip));
                            deviceJson.add(item);
                        }
                    }
                    summary.setBuddyList(deviceJson.toString());
                    publishProgress(stepDevice);
                    if (!isCancelled()) {
                        updateProgress("SIGNAL_STEP_ASSOCIATE_BEGIN");
                        signalScore += testAssociation();
                        publishProgress(stepAssociate);
                        if (!isCancelled()) {
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread: stores the signal score, writes the co-channel, adjacent and scan
         * lists into checkResult, then posts msgReport, so finishCheck runs after these fields are
         * set.
         */
        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            int signalScoreInt = (int) signalScore;
            checkResult.setSignalScore(signalScoreInt);
            summary.setSignalScore(signalScoreInt);

            // Joins with '-' and cuts the trailing dash, e.g. [a, b] gives 'a-b'; an empty list
            // gives ''.
            String neighborString = "";
            for (String string : neighbourBssids) {
                neighborString += string + "-";
            }
            if (neighborString.length() > 1
                    && neighborString.charAt(neighborString.length() - 1) == '-') {
                neighborString = neighborString.substring(0,
                        neighborString.length() - 1);
            }
            checkResult.setNeighbourList(neighborString);
            neighbourBssids.clear();

            String coChannelBssid = "";
            for (String string : coChannelBssids) {
                coChannelBssid += string + "-";
            }
            if (coChannelBssid.length() > 1
                    && coChannelBssid.charAt(coChannelBssid.length() - 1) == '-') {
                coChannelBssid = coChannelBssid.substring(0,
                        coChannelBssid.length() - 1);
            }
            checkResult.setCoChannelList(coChannelBssid);
            coChannelBssids.clear();

            // Keeps only scan results in the same band as the connection; addChannelAnalysis later
            // parses this list back to score channels.
            int band = WifiCheckUtils.classifyBand(checkResult.getFrequency());
            JSONArray scanResultList = new JSONArray();
            for (String bssid : scanResultByBssid.keySet()) {
                ScanResult sr = scanResultByBssid.get(bssid);
                if (band == WifiCheckUtils.classifyBand(sr.frequency)) {
                    JSONObject scanItem = new JSONObject();
                    scanItem.put("bssid", sr.BSSID);
                    scanItem.put("ssid", sr.SSID);
                    scanItem.put("frequency", sr.frequency);
                    // ScanResult.channelWidth exists from API 23; on older releases 0 is stored.
                    if (Build.VERSION.SDK_INT >= 23) {
                        scanItem.put("channelWidth", sr.channelWidth);
                    } else {
                        scanItem.put("channelWidth", 0);
                    }
                    scanItem.put("level", sr.level);
                    scanResultList.add(scanItem);
                }
            }
            checkResult.setScanResultList(scanResultList.toJSONString());
            scanResultByBssid.clear();

            SystemClock.sleep(1500);
            uiHandler.sendEmptyMessage(msgReport);
            updateProgress("STEP_SIGNAL_CHECK_END");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            switch (values[0]) {
                case 702:
                    updateProgress("SIGNAL_STEP_RSSI_END");
                    break;
                case 703:
                    updateProgress("SIGNAL_STEP_CHANNEL_END");
                    break;
                case 704:
                    updateProgress("SIGNAL_STEP_ASSOCIATE_END");
                    break;
                case 705:
                    updateProgress("SIGNAL_STEP_DEVICE_END");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Private so getInstance is the only way to obtain the manager.
     */
    private WifiCheckManager() {
    }

    /**
     * Double-checked creation: the outer check skips locking once the instance exists, and the
     * inner one stops two threads that both saw null from creating two instances.
     */
    public static WifiCheckManager getInstance() {
        if (instance == null) {
            synchronized (WifiCheckManager.class) {
                if (instance == null) {
                    instance = new WifiCheckManager();
                }
            }
        }
        return instance;
    }

    /**
     * Parses shell ping output and adds one entry to each summary ping list: the parsed values, or
     * -1 in every list when the output is empty or fails to parse. Returns 1 when average delay
     * and loss are within limits, else -1.
     */
    private int parsePingOutput(float maxDelay, float maxLoss) {
        int result = 1;
        String output = pingOutput.toString();
        if (!TextUtils.isEmpty(output)) {
            String received = null;
            String loss = null;
            String min = null;
            String avg = null;
            String max = null;
            Exception error = null;
            try {
                // The output is split on '---', and index 2 is the text after the statistics
                // banner. Example: '4 packets transmitted, 4 received, 0% packet loss' and 'rtt
                // min/avg/max/mdev = 1.2/3.4/5.6/0.7 ms' give received 4, loss 0, min 1.2, avg
                // 3.4, max 5.6.
                String stats = output.split("---")[2];
                Matcher recvMatcher = Pattern.compile("[0-9]* received").matcher(stats);
                received = recvMatcher.find() ? recvMatcher.group(0).split(" ")[0] : "0";
                Matcher lossMatcher = Pattern.compile("[0-9]*% packet loss").matcher(stats);
                loss = "0";
                if (lossMatcher.find()) {
                    loss = lossMatcher.group(0).split("%")[0];
                }
                String[] rtt = stats.split("=")[1].trim().split("/");
                min = rtt[0];
                avg = rtt[1];
                max = rtt[2];
                DebugLog.debug(logTag, "min " + min + " avg " + avg + " max " + max + " loss " + loss);
                DebugLog.info(logTag, "ping parse success");
                // Uses >, so values equal to a limit pass, e.g. avg 50 with a 50 ms limit is
                // within.
                if (Float.parseFloat(avg) > maxDelay || Float.parseFloat(loss) > maxLoss) {
                    result = -1;
                }
            } catch (Exception e) {
                error = e;
                result = -1;
            }
            // After a clean parse the values are added here and the result is returned; on an
            // exception the method falls through to the -1 entries below.
            if (error == null) {
                try {
                    summary.addPingDelay(Float.valueOf(avg));
                    summary.addPingMax(Float.valueOf(max));
                    summary.addPingMin(Float.valueOf(min));
                    summary.addPingReceive(Integer.parseInt(received));
                    summary.addPingLossRate(Float.valueOf(loss));
                    return result;
                } catch (Exception e) {
                    error = e;
                }
            }
            error.printStackTrace();
            DebugLog.error(logTag, "ping parse error " + error.getMessage());
        } else {
            result = -1;
        }
        // Reached after empty output or a parse error: the -1 entries keep each list at one entry
        // per ping target.
        summary.addPingDelay(-1.0F);
        summary.addPingMax(-1.0F);
        summary.addPingMin(-1.0F);
        summary.addPingReceive(-1);
        summary.addPingLossRate(-1.0F);
        return result;
    }

    /**
     * Maps a saved configuration to 2 for WPA-PSK, 3 for WPA-EAP or IEEE 802.1X, 1 when WEP key 0
     * is set, else 0; the checks apply in that priority.
     */
    static int securityType(WifiConfiguration config) {
        int result = 0;
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
            result = 2; // SECURITY_PSK
        } else if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
            result = 3; // SECURITY_EAP
        } else if (config.wepKeys[0] != null) {
            result = 1; // SECURITY_WEP
        } else {
            result = 0; // SECURITY_NONE
        }
        return result;

    }

    /**
     * Pings with the shell ping, falling back to the lite ping, also when the shell ping can't
     * run. Returns 1 within limits and -1 otherwise.
     */
    private int runPing(String host, int count, float maxDelay, float maxLoss) {
        int result = -1;
        try {
            pingReplied = false;
            // Once useLitePing is set the shell ping is skipped; pingReplied then stays false and
            // the lite ping is used below.
            if (!useLitePing) {
                // -i 0.2 sends a packet every 200 ms, -c sets the count and -s sets the payload
                // size from the configuration; the host is appended as given.
                String cmd = "/system/bin/ping -i 0.2 -c " + count + " -s "
                        + config.getmTestParamPingBytes() + " " + host;
                DebugLog.debug(logTag, "exec cmd [" + cmd + "]");
                pingOutput.setLength(0);
                pingDone = false;
                Process process = Runtime.getRuntime().exec(cmd);
                // Both process streams are drained on their own threads so the process is not held
                // up by an unread pipe; the readers append to the shared pingOutput.
                PingStreamReader errorReader = new PingStreamReader(process.getErrorStream(), "ERROR");
                PingStreamReader outputReader = new PingStreamReader(process.getInputStream(), "OUTPUT");
                errorReader.start();
                outputReader.start();
                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                    DebugLog.debug(logTag, "e " + e.getMessage());
                }
                // After a zero exit code the output reader may still be reading, so pingDone is
                // awaited before parsing; a zero exit also resets the count of failed shell pings.
                int exitCode = process.waitFor();
                DebugLog.debug(logTag, "exit code " + exitCode);
                if (exitCode == 0) {
                    pingFailCount = 0;
                    while (!pingDone) {
                        SystemClock.sleep(500L);
                        DebugLog.debug(logTag, "v for output finish");
                    }
                    return parsePingOutput(maxDelay, maxLoss);
                }
            }
            // Non-zero exit or skipped shell ping. Without any ping-like line the lite ping is
            // tried, and the second such failure in a row switches the rest of the run to it. With
            // such a line the target is recorded as -1 entries and fails.
            if (!pingReplied) {
                DebugLog.debug(logTag, "try ping lite");
                pingFailCount++;
                if (pingFailCount >= 2) {
                    useLitePing = true;
                }
                result = parseLitePing(runLitePing(host, count), count, maxDelay, maxLoss);
            } else {
                summary.addPingDelay(-1.0F);
                summary.addPingMax(-1.0F);
                summary.addPingMin(-1.0F);
                summary.addPingReceive(-1);
                summary.addPingLossRate(-1.0F);
            }
        } catch (Exception e) {
            // Any exception, such as exec failing to start the command, also falls back to the
            // lite ping.
            e.printStackTrace();
            result = parseLitePing(runLitePing(host, count), count, maxDelay, maxLoss);
        }
        return result;
    }

    /**
     * Turns runLitePing's map into the ping lists. 'recv', 'min' and 'max' are read only in the
     * success branch, because runLitePing leaves them out when no result arrived.
     */
    private int parseLitePing(Map<String, Object> map, int count, float maxDelay, float maxLoss) {
        double delay = (Double) map.get("dt");
        int result;
        // A dt of -1 (no result) or 10000 is a failure with -1 entries. Otherwise, for example,
        // count 10 with 8 received gives (10 - 8) * 100 / 10 = 20% loss, checked against the limit
        // with >.
        if (delay != -1.0 && delay != 10000.0) {
            int received = (Integer) map.get("recv");
            float lossRate = (count - received) * 100.0F / count;
            double min = (Double) map.get("min");
            double max = (Double) map.get("max");
            result = delay > maxDelay || lossRate > maxLoss ? -1 : 1;
            summary.addPingDelay((float) delay);
            summary.addPingMax((float) max);
            summary.addPingMin((float) min);
            summary.addPingReceive(received);
            summary.addPingLossRate(lossRate);
        } else {
            summary.addPingDelay(-1.0F);
            summary.addPingMax(-1.0F);
            summary.addPingMin(-1.0F);
            summary.addPingReceive(-1);
            summary.addPingLossRate(-1.0F);
            result = -1;
        }
        return result;
    }

    /**
     * Starts ChannelUtil.startPing with uiHandler and blocks the calling thread until messages 707
     * and 708 have both arrived; the messages are handled on the main thread, so this must be
     * called from a background thread.
     */
    private Map<String, Object> runLitePing(String host, int count) {
        double delay = -1.0;
        Map<String, Object> map = new HashMap<>();
        secondDone = false;
        firstDone = false;
        firstDelay = -1.0;
        secondDelay = -1.0;
        secondRecv = 0;
        secondMin = 0.0;
        secondMax = 0.0;
        firstRecv = 0;
        firstMin = 0.0;
        firstMax = 0.0;
        ChannelUtil.startPing(host, 5000, uiHandler, count);
        while (!secondDone || !firstDone) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The first result set is used when it has a delay, otherwise the second; if neither has
        // one, the map holds only dt = -1.
        if (firstDelay != -1.0) {
            delay = firstDelay;
            map.put("recv", firstRecv);
            map.put("min", firstMin);
            map.put("max", firstMax);
        } else if (secondDelay != -1.0) {
            delay = secondDelay;
            map.put("recv", secondRecv);
            map.put("min", secondMin);
            map.put("max", secondMax);
        }
        map.put("dt", delay);
        return map;
    }

    /**
     * WebView calls go through runOnUiThread because WebView is driven on the UI thread; the
     * caller does not wait for the call to run.
     */
    private void stopWebLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.stopLoading();
            }
        });
    }

    /**
     * Posted to the UI thread like stopWebLoading; the load may start a little after webStartTime
     * was taken.
     */
    private void loadPageUrl(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Writes the report (compressed and encrypted when those steps worked) under
     * /wifimohoo/txt/wificheck/, named after the check time with ':' replaced by '-', e.g.
     * 10:20:30 becomes 10-20-30.
     */
    private void saveResultFile(String content) {
        String fileName = checkResult.getCheckTime().replaceAll(":", "-");
        ChannelUtil.writeTextFile(context, "/wifimohoo/txt/wificheck/", fileName, content);
    }

    /**
     * Looks up the manufacturer for the connected BSSID while checkResult's value is empty or the
     * unknown string, or summary's is the unknown string, and writes the result to both.
     */
    private void refreshApOui() {
        if (TextUtils.isEmpty(checkResult.getApOui())
                || checkResult.getApOui().equals(
                context.getString(R.string.unknown_manu))
                || summary.getApOui().equals(
                context.getString(R.string.unknown_manu))) {
            String manu = OuiManager.getInstance().getManufacturer(context,
                    checkResult.getBssid(), false);
            checkResult.setApOui(manu);
            summary.setApOui(manu);
        }
    }

    /**
     * Logs the step, stores it in summary when one exists and always forwards it to
     * WiFiMohooSDK.syncProgress; checkWifiConnected can call this before resetState has built the
     * current run's summary.
     */
    private void updateProgress(String text) {
        Log.i(logTag, text);
        if (summary != null) {
            summary.setProgress(text);
        }
        WiFiMohooSDK.syncProgress(text, summary);
    }

    /**
     * Sets up the WebView on the UI thread for timing page loads: no cache, the Chrome client
     * reports completion at progress 100, and the view client reports load errors.
     */
    private void setupWebView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                // LOAD_NO_CACHE loads every page from the network, so the delay is not a cache load.
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url,
                                              Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                                                String description, String failingUrl) {
                        // An error counts as finished so ExpCheckTask stops polling, and
                        // msgWebError records -2 for the page.
                        webLoaded = true;
                        uiHandler.sendEmptyMessage(msgWebError);
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false lets the WebView load redirect targets itself, so they
                        // are part of the same timed load.
                        return false;
                    }
                });
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        DebugLog.debug(logTag, "newProgress " + newProgress + " @" + view.getUrl());
                        // The first 100 after a start records the finish time once; any lower
                        // progress clears webLoaded, so a later 100, e.g. after a redirect, counts
                        // as a new finish with a new time.
                        if (newProgress >= 100) {
                            if (!webLoaded) {
                                webLoaded = true;
                                webFinishTime = System.currentTimeMillis();
                                uiHandler.sendEmptyMessage(msgWebFinished);
                            }
                        } else {
                            webLoaded = false;
                        }
                    }
                });
            }
        });
    }

    /**
     * Fails when there is no manager, Wi-Fi is off, or the connection has no SSID or BSSID, and
     * reports WIFI_UNCONNECTED before returning.
     */
    private boolean checkWifiConnected() {//   验证WIFI是否连接
        if (wifiManager == null || !wifiManager.isWifiEnabled()
                || wifiManager.getConnectionInfo() == null
                || wifiManager.getConnectionInfo().getSSID() == null
                || wifiManager.getConnectionInfo().getBSSID() == null) {
            updateProgress("WIFI_UNCONNECTED");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Prepares a fresh run: sets running, replaces every map and list, zeroes scores and flags,
     * reads the configuration, and builds new checkResult and summary objects from the current
     * connection.
     */
    private void resetState() {
        running = true;
        useLitePing = false;
        webReady = true;
        pingOutput = new StringBuffer();
        webIndex = 0;
        bssidSet = new HashMap<String, String>();
        pingFailCount = 0;
        ipToMacMap = new HashMap<String, String>();
        macByIp = new HashMap<String, String>();
        arpMacMap = new HashMap<String, Map<String, Object>>();
        arpIpMap = new HashMap<String, Map<String, Object>>();
        totalDownload = 0.0;
        totalUpload = 0.0;
        signalScore = 0.0F;
        safetyScore = 0.0F;
        expScore = 0.0F;
        downloadDone = false;
        uploadDone = false;
        scanResultByBssid = new HashMap<String, ScanResult>();
        sameFreqLevels = new HashMap<String, Integer>();
        sameFreqSsids = new HashMap<String, String>();
        neibFreqLevels = new HashMap<String, Integer>();
        neibFreqSsids = new HashMap<String, String>();
        strongerBssid = null;
        strongerLevel = -255;
        neighbourBssids = new ArrayList<String>();
        coChannelBssids = new ArrayList<String>();
        noScanResult = false;
        // The configuration is read here, before any task runs, because the tasks and report
        // builders take their counts and thresholds from it.
        config = WifiCheckConfig.readConfig(context);
        comparator = new ChannelUtil.MapComparator(
                keySignal);
        checkResult = WifiCheckUtils.buildCheckResult(context, wifiManager);
        summary = WifiCheckUtils.buildCheckSummary(
                context, wifiManager);
        // From API 21 the frequency and channel come from the connection info.
        if (Build.VERSION.SDK_INT >= 21) {
            checkResult.setFrequency(wifiManager.getConnectionInfo()
                    .getFrequency());
            checkResult.setChannel(ChannelUtil.channelFromFrequency(checkResult
                    .getFrequency()));
        } else {
            // Before API 21 they come from the cached scan result with the connected BSSID; with
            // no match they stay as buildCheckResult set them.
            for (ScanResult sr : wifiManager.getScanResults()) {
                if (sr.BSSID.equals(checkResult.getBssid())) {
                    checkResult.setFrequency(sr.frequency);
                    checkResult.setChannel(ChannelUtil.channelFromFrequency(sr.frequency));
                }
            }
        }
        reporter = new WifiCheckResultDao(context);
    }

    /**
     * Creates the three main-thread handlers the speed tests report to, each setting the done flag
     * that ExpCheckTask polls; speedFailed is cleared first.
     */
    private void initHandlers() {
        speedFailed = false;
        speedDelayHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                // On success MIN_PING is parsed as an integer delay, otherwise -1 is stored;
                // either way pingSpeedDone lets the round continue.
                if (data.getBoolean("SUCCESS")) {
                    String minPing = data.getString("MIN_PING");
                    summary.setSpeedDelay(Integer.valueOf(minPing));
                } else {
                    summary.setSpeedDelay(-1);
                }
                pingSpeedDone = true;
            }
        };
        downloadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                NumberFormat format = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
                Bundle data = msg.getData();
                switch (msg.what) {
                    case 3585: {
                        // The average is formatted to two decimals with US symbols, parsed back
                        // and scaled by 1024 into totalDownload. Example: 12.3456 becomes 12.35,
                        // which adds 12646.4.
                        String avgText = format.format(Double.valueOf(data.getDouble("SPEED_AVG")));
                        Double avg = 0.0;
                        if (avgText != null) {
                            avg = Double.parseDouble(avgText.replaceAll(",", ""));
                        }
                        DebugLog.debug(logTag, "AVG " + avg + " Mbps");
                        totalDownload = totalDownload + avg * 1024.0;
                        downloadDone = true;
                        // A positive average saves the server through SpeedTestStore; a zero
                        // average marks the round failed so ExpCheckTask retries with the default
                        // server.
                        if (avg > 0.0) {
                            DebugLog.debug(logTag, "record speedtest server: " + speedServerUrl);
                            SpeedTestStore.saveExServer(context, speedServerUrl);
                            break;
                        }
                        if (!speedFailed) {
                            speedFailed = true;
                        }
                        break;
                    }
                    // Sets the summary download speed to 0, ends the wait and marks the round
                    // failed so it is retried once.
                    case 3587: {
                        summary.setDownloadSpeed(0.0);
                        downloadDone = true;
                        if (!speedFailed) {
                            speedFailed = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        uploadHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Ignored once stop has cleared running; the upload wait loop in ExpCheckTask ends
                // on the same flag.
                if (running) {
                    NumberFormat format = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    Bundle data = msg.getData();
                    switch (msg.what) {
                        case 3585: {
                            Double avg = Double.parseDouble(format.format(Double.valueOf(data.getDouble("SPEED_AVG"))));
                            DebugLog.debug(logTag, "AVG " + avg + " Mbps");
                            totalUpload = totalUpload + avg * 1024.0;
                            uploadDone = true;
                            break;
                        }
                        case 3587: {
                            summary.setUploadSpeed(0.0);
                            uploadDone = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        };
    }

    /**
     * Sets default server values at once, then on a background thread waits up to 20 polls of 500
     * ms (10 s) for SpeedTestManager, applies the stored server if one exists, and stores public
     * IP and ISP in checkResult.
     */
    private void fetchSpeedServer() {
        speedServerUrl = "http://speedtest1.online.sh.cn/speedtest/upload.php";
        speedServerName = "Shanghai, China Telecom";
        new Thread(new Runnable() {
            @Override
            public void run() {
                int waitCount = 0;
                while (waitCount < 20 && SpeedTestManager.getInstance().isTesting()) {
                    try {
                        Thread.sleep(500L);
                        waitCount++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The stored JSON gives url, and name plus sponsor joined as 'name,sponsor'; this
                // thread runs alongside the phases, so the server may change after the check has
                // started.
                String lastServer = DefaultSaveData.getString2(context, "SPEEDTEST_SERVER_JSON");
                if (!TextUtils.isEmpty(lastServer)) {
                    JSONObject jso = JSONObject.parseObject(lastServer);
                    speedServerUrl = jso.getString("url");
                    String name = jso.getString("name");
                    String sponsor = jso.getString("sponsor");
                    speedServerName = name + "," + sponsor;
                }
                Map<String, String> ipInfo = SpeedTestManager.getInstance().getIpInfo(context);
                checkResult.setPublicIp(ipInfo.get("ip"));
                checkResult.setIsp(ipInfo.get("isp"));
            }
        }).start();
    }

    /**
     * 开始全面一键体检
     */
    public void start2(Activity activity, WebView webView) {
        // Order matters: the WebView is set up and the connection checked first, then resetState
        // builds the summary and checkResult that initHandlers and fetchSpeedServer write into,
        // and only then is the security phase posted.
        this.activity = activity;
        context = activity.getApplicationContext();
        this.webView = webView;
        wifiManager = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        setupWebView();

        if (!checkWifiConnected()) {
            return;
        }
        resetState();
        initHandlers();
        fetchSpeedServer();

        updateProgress("STEP_WIFI_CHECK_BEGIN");
        uiHandler.sendEmptyMessage(msgStartSafety);// 开始安全检测
    }

    /**
     * Clears running, which ends the polling loops, and cancels the phase tasks; a cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so the phase chain stops there.
     */
    public void stop() {
        running = false;
        if (safetyTask != null) {
            safetyTask.cancel(true);
        }
        if (expTask != null) {
            expTask.cancel(true);
        }
        if (signalTask != null) {
            signalTask.cancel(true);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Runs on the UI thread from msgReport after the signal phase has stored its results.
     */
    @SuppressLint("StaticFieldLeak")
    private void finishCheck() {
        // 计算信号,体验与安全得分之和,及得分率
        int scoreSum = checkResult.getSignalScore()
                + checkResult.getExpScore() + checkResult.getSafetyScore();
        // Each phase is scored out of 100. Example: 90 + 80 + 70 = 240 gives 0.8, which is not
        // above 0.8 and so grades as good.
        float rate = scoreSum / 300f;
        DebugLog.debug(logTag, "rate " + rate + " score " + scoreSum);
        String overall;
        if (rate > 0.8f) {
            overall = context.getString(R.string.excellent_single);
        } else {
            if (rate > 0.6f) {
                overall = context.getString(R.string.good);
            } else {
                overall = context.getString(R.string.poor);
            }
        }
        checkResult.setTotalRate(String.valueOf(rate));
        checkResult.setOverall(overall);
        // Rebuilds the device list from the latest address maps for checkResult, in the same host
        // order as SignalCheckTask used.
        JSONArray deviceJson = new JSONArray();
        for (int i = 1; i < 255; i++) {
            String ip = subnetPrefix + i;
            if (ipToMacMap.containsKey(ip)) {
                JSONObject item = new JSONObject();
                item.put("ip", ip);
                item.put("manu", OuiManager.getInstance().getManufacturer(
                        context,
                        OuiManager.getInstance().normalizeMac(macByIp.get(ip)),
                        true));
                item.put("mac", macByIp.get(ip));
                deviceJson.add(item);
            }
        }
        checkResult.setBuddyList(deviceJson.toString());

        // The summary JSON is built before saving, because its helpers set the ok flags and the
        // best channel that are stored with checkResult.
        String summaryString = buildSummaryJson();

        checkResult.setJsonSummary(summaryString);

        // Saves the result locally before the upload is even started.
        reporter.saveResult(checkResult);

        JSONObject obj = buildResultJson();
        obj.put("pn", context.getPackageName());
        String report = obj.toString();
        // If compression fails, the plain JSON is kept; if encryption fails, whatever the previous
        // step produced is sent.
        try {
            report = GzipUtils.compressGzip(report);
        } catch (Exception e) {
            DebugLog.error(logTag, "failed to compress, transmit plain");
            e.printStackTrace();
        }

        try {
            report = ResultEncryptor.encrypt(report, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugLog.info(logTag, "post result");
        final String reportFinal = report;
        // The post runs asynchronously; a null or error response writes the prepared report to a
        // file through saveResultFile.
        new DialogRequestTask("wmg/cubetest/postSdkTestResult2", context,
                false) {

            @Override
            protected void onNullResponse() {
                DebugLog.debug(logTag, "dealwithResposeNull");
                saveResultFile(reportFinal);
            }

            @Override
            protected void onResponseOk(String response) {
                DebugLog.debug(logTag, "dealSuccess");

            }

            @Override
            protected void onResponseError(String response) {
                DebugLog.debug(logTag, "dealFailure");
                saveResultFile(reportFinal);
            }

        }.execute(report);

        // The SDK gets the plain, uncompressed JSON together with checkResult; stop then clears
        // running and cancels the tasks.
        WiFiMohooSDK.receiveResult(obj.toString(), checkResult);
        updateProgress("STEP_WIFI_CHECK_END");
        stop();
    }

    /**
     * Section order sets display order, except the diagnosis, which is inserted at the front. The
     * web, ping, speed, security and channel sections set flags and the best channel that
     * addDiagnosis reads, so it must stay last.
     */
    private String buildSummaryJson() {
        JSONArray items = new JSONArray();
        addBasicInfo(items);// 基本信息
        addRssiResult(items); //信号强度检测
        addInterfereResult(items);//Wi-Fi同频干扰
        addChannelAnalysis(items);//信道强度分析
        addAssociationResult(items);//关联时延
        addWebResults(items); //常见网站访问
        addPingResults(items); //公网连通性
        addSpeedResults(items); //网络速率测试
        addOnlineTerminals(items);//在线终端
        addSecurityResults(items); //安全检测
        addDiagnosis(items); //诊断建议
        return items.toJSONString();
    }

    /**
     * Builds the uploaded result. Any exception is logged and the partly filled object is still
     * returned.
     */
    private JSONObject buildResultJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("staMac", IpUtils.formatMac(new WifiInfoReader(context).getMacAddress()));
            object.put("userName", "");
            object.put("bssid", checkResult.getBssid());
            object.put("ssid", checkResult.getSsid());
            object.put("testTime", checkResult.getCheckTime());
            object.put("deviceType", checkResult.getMobileModel());
            object.put("apType", checkResult.getApOui());
            object.put("channel", Integer.valueOf(checkResult.getChannel()));
            object.put("isEncrypt", Boolean.valueOf(summary.isEncrypt()));
            object.put("isArpAttacked", Boolean.valueOf(summary.isArpAttacked()));
            object.put("isDNSAttacked", Boolean.valueOf(summary.isDnsAttacked()));

            JSONObject rssiResult = new JSONObject();
            JSONArray rssiList = new JSONArray();
            for (Integer signal : summary.getSignalList()) {
                JSONObject rssiItem = new JSONObject();
                rssiItem.put("rssi", signal);
                rssiList.add(rssiItem);
            }
            rssiResult.put("resultList", rssiList);
            object.put("rssiResult", rssiResult);

            JSONObject pingResult = new JSONObject();
            JSONArray pingList = new JSONArray();
            // Ping entries are matched by index to the configured targets, which relies on one
            // summary entry per target; a short list throws and ends the build in the catch below.
            for (int i = 0; i < config.getmTestParamPingAddr().size(); i++) {
                JSONObject pingItem = new JSONObject();
                pingItem.put("ip", config.getmTestParamPingAddr().get(i));
                pingItem.put("bytes", Integer.valueOf(config.getmTestParamPingBytes()));
                pingItem.put("sendNum", Integer.valueOf(config.getmTestParamPingTimes()));
                pingItem.put("receiveNum", summary.getPingReceiveList().get(i));
                pingItem.put("lossPercent", summary.getPingLossRateList().get(i));
                pingItem.put("min", summary.getPingMinList().get(i));
                pingItem.put("max", summary.getPingMaxList().get(i));
                pingItem.put("avg", summary.getPingDelayList().get(i));
                pingList.add(pingItem);
            }
            pingResult.put("resultList", pingList);
            object.put("pingResult", pingResult);

            JSONObject speedResult = new JSONObject();
            JSONArray speedList = new JSONArray();
            JSONObject speedItem = new JSONObject();
            speedItem.put("latency", Integer.valueOf(summary.getSpeedDelay()));
            speedItem.put("upload", summary.getUploadSpeed());
            speedItem.put("download", summary.getDownloadSpeed());
            speedList.add(speedItem);
            speedResult.put("resultList", speedList);
            object.put("speedResult", speedResult);

            JSONObject channelResult = new JSONObject();
            JSONArray channelList = new JSONArray();
            // One channel entry per scan analysis; scanChannels adds one per run.
            for (int i = 0; i < summary.getNeibFreqRssiMax().size(); i++) {
                JSONObject channelItem = new JSONObject();
                channelItem.put("sameFreq", summary.getSameFreq().get(i));
                channelItem.put("sameFreqRssi", summary.getSameFreqRssiMax().get(i));
                channelItem.put("neibFreq", summary.getNeibFreq().get(i));
                channelItem.put("neibFreqRssi", summary.getNeibFreqRssiMax().get(i));
                channelList.add(channelItem);
            }
            channelResult.put("resultList", channelList);
            // The stronger same-name AP is added only when scanChannels found one.
            if (!TextUtils.isEmpty(strongerBssid)) {
                channelResult.put("sameName10DBStronger", strongerBssid);
                channelResult.put("sameName10DBStringerLevel", Integer.valueOf(strongerLevel));
            }
            object.put("channelResult", channelResult);

            JSONObject webResult = new JSONObject();
            JSONArray webList = new JSONArray();
            // Web delays are read by the same index as the configured addresses, one recorded
            // delay per page.
            for (int i = 0; i < config.getmTestParamWebAddr().size(); i++) {
                JSONObject webItem = new JSONObject();
                webItem.put("webAddr", String.valueOf(config.getmTestParamWebAddr().get(i)));
                webItem.put("delay", summary.getWebDelay().get(i));
                webList.add(webItem);
            }
            webResult.put("resultList", webList);
            object.put("webResult", webResult);

            JSONObject assocResult = new JSONObject();
            JSONArray assocList = new JSONArray();
            for (int i = 0; i < summary.getAssocTime().size(); i++) {
                JSONObject assocItem = new JSONObject();
                assocItem.put("assocTime", summary.getAssocTime().get(i));
                assocList.add(assocItem);
            }
            // BSSIDs are appended only when reconnects landed on more than one AP.
            if (bssidSet.size() > 1) {
                for (Map.Entry<String, String> entry : bssidSet.entrySet()) {
                    Object key = entry.getKey();
                    JSONObject bssidItem = new JSONObject();
                    bssidItem.put("bssid", key);
                    assocList.add(bssidItem);
                }
            }
            assocResult.put("resultList", assocList);
            object.put("assocResult", assocResult);
            DebugLog.error(logTag, object.toString());
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.error(logTag, "jsonSummary failed " + e.getMessage());
        }
        return object;
    }

    /**
     * Builds the basic info card; the external IP row appears only once fetchSpeedServer has
     * stored it, and the second DNS row only when present.
     */
    private void addBasicInfo(JSONArray array) {
        List<ContentValues> dataList = new ArrayList<>();

        ContentValues wifiname = new ContentValues();
        wifiname.put("title", context.getString(R.string.wifi_name));
        wifiname.put("content", checkResult.getSsid());
        dataList.add(wifiname);

        ContentValues routerMaker = new ContentValues();
        routerMaker.put("title", context.getString(R.string.router_maker));
        routerMaker.put("content", checkResult.getApOui());
        dataList.add(routerMaker);

        ContentValues deviceType = new ContentValues();
        deviceType.put("title", context.getString(R.string.device_type));
        deviceType.put("content", checkResult.getMobileModel());
        dataList.add(deviceType);

        if (!TextUtils.isEmpty(checkResult.getPublicIp())) {
            ContentValues extIpAddress = new ContentValues();
            extIpAddress.put("title", context.getString(R.string.external_ip_address));
            extIpAddress.put("content", checkResult.getPublicIp());
            dataList.add(extIpAddress);
        }

        ContentValues intIpAddress = new ContentValues();
        intIpAddress.put("title", context.getString(R.string.internal_ip_address));
        intIpAddress.put("content", checkResult.getIp());
        dataList.add(intIpAddress);

        ContentValues dnsIp = new ContentValues();
        dnsIp.put("title", "DNS");
        dnsIp.put("content", checkResult.getDnsIp());
        dataList.add(dnsIp);

        if (!TextUtils.isEmpty(checkResult.getDnsIp2())) {
            ContentValues dnsIp2 = new ContentValues();
            dnsIp2.put("title", "DNS2");
            dnsIp2.put("content", checkResult.getDnsIp2());
            dataList.add(dnsIp2);
        }

        ContentValues isp = new ContentValues();
        isp.put("title", context.getString(R.string.isp));
        isp.put("content", checkResult.getIsp());
        dataList.add(isp);

        addItemWithRows(array, false, context.getString(R.string.basic_info),
                null, null, LogoType.LOGO_BASE.ordinal(), dataList);
    }

    /**
     * 添加至JSON Array
     */
    private void addItem(JSONArray array, boolean top, String subjectTitle,
                         String description, String conclusion, int logoType) {
        // top true puts the item first, as the diagnosis card does; otherwise it is appended.
        JSONObject item = buildItem(subjectTitle, description, conclusion,
                logoType);
        if (!top) {
            array.add(item);
        } else {
            array.add(0, item);
        }
    }

    /**
     * A card with subjectTitle, description, conclusion and logoId; logoId holds a LogoType
     * ordinal, so reordering LogoType changes the stored ids.
     */
    private JSONObject buildItem(String subjectTitle, String description,
                                 String conclusion, int logoType) {
        JSONObject object = new JSONObject();
        object.put("subjectTitle", subjectTitle);
        object.put("description", description);
        object.put("conclusion", conclusion);
        object.put("logoId", logoType);
        return object;
    }

    /**
     * 添加至JSON Array
     */
    private void addItemWithRows(JSONArray array, boolean top,
                                 String subjectTitle, String description, String conclusion,
                                 int logoType, List<ContentValues> rowList) {
        JSONObject item = buildItemWithRows(subjectTitle, description,
                conclusion, logoType, rowList);
        if (!top) {
            array.add(item);
        } else {
            array.add(0, item);
        }
    }

    /**
     * Like buildItem plus a 'sideBySide' array of title/content rows taken in list order from the
     * ContentValues.
     */
    private JSONObject buildItemWithRows(String subjectTitle,
                                         String description, String conclusion, int logoType,
                                         List<ContentValues> rowList) {
        JSONObject object = new JSONObject();
        object.put("subjectTitle", subjectTitle);
        object.put("description", description);
        object.put("conclusion", conclusion);
        object.put("logoId", logoType);

        JSONArray rowArray = new JSONArray();
        for (int i = 0; i < rowList.size(); i++) {
            ContentValues cv = rowList.get(i);
            JSONObject rowObject = new JSONObject();
            rowObject.put("title", cv.get("title"));
            rowObject.put("content", cv.get("content"));
            rowArray.add(rowObject);
        }
        object.put("sideBySide", rowArray);
        return object;
    }

    /**
     * The card was built earlier by evaluateRssi and is missing when no RSSI samples were taken.
     */
    private void addRssiResult(JSONArray array) {
        if (checkResult.getRssiResult() != null) {
            array.add(checkResult.getRssiResult());
        }
    }

    /**
     * Built by evaluateInterference; missing when summary held no interference entries.
     */
    private void addInterfereResult(JSONArray array) {
        if (checkResult.getInterfereResult() != null) {
            array.add(checkResult.getInterfereResult());
        }
    }

    /**
     * Scores the channels of the connected band from the stored scan list and picks the lowest
     * score as the best channel.
     */
    private void addChannelAnalysis(JSONArray array) {
        List<ScanResultInfo> srList = WifiCheckUtils
                .parseScanList(checkResult.getScanResultList());
        int band = WifiCheckUtils.classifyBand(checkResult.getFrequency());
        float[] scores = ChannelInterferenceScorer.computeChannelScores(srList,
                band, checkResult.getBssid());
        // Index 0 of scores is skipped, and index k maps to channels.get(k - 1). Example: scores
        // [x, 5, 2, 8] give min 2 and the second channel of the band.
        int max = 1;
        int min = 1;
        for (int i = 1; i < scores.length; i++) {
            if (scores[max] < scores[i]) {
                max = i;
            }
            if (scores[min] > scores[i]) {
                min = i;
            }
        }
        List<Integer> channels = ChannelUtil.getChannelsForBand(band);
        checkResult.setBestChannel(channels.get(min - 1));

        String bestChannelStr = context
                .getString(R.string.current_channel_is);

        // Channel numbers above 14 are labelled 5G, the rest 2.4G.
        bestChannelStr += (checkResult.getChannel() > 14 ? "5G " : "2.4G ")
                + checkResult.getChannel()
                + context.getString(R.string.channel);
        // Three texts: interference failed and a better channel exists (with a hint), interference
        // passed but a better channel exists, or the current channel is already the best.
        if (!checkResult.isInterfereOk()
                && checkResult.getBestChannel() != checkResult.getChannel()) {
            bestChannelStr += context.getString(R.string.comma)
                    + context.getString(R.string.best_channel_is)
                    + checkResult.getBestChannel()
                    + context.getString(R.string.tips_channel_not_best);
        } else if (checkResult.isInterfereOk()
                && checkResult.getBestChannel() != checkResult.getChannel()) {
            bestChannelStr += context.getString(R.string.comma)
                    + context.getString(R.string.best_channel_is)
                    + checkResult.getBestChannel();
        } else {
            bestChannelStr += context.getString(R.string.comma)
                    + context.getString(R.string.is_best_channel);
        }
        addItem(array, false, context.getString(R.string.channel_analysis),
                bestChannelStr, null, LogoType.LOGO_ANALYSIS.ordinal());
    }

    /**
     * Built by evaluateAssociation; missing when no association rounds were recorded.
     */
    private void addAssociationResult(JSONArray array) {
        if (checkResult.getAssociationResult() != null) {
            array.add(checkResult.getAssociationResult());
        }
    }

    /**
     * One card per recorded delay, labelled with the configured address at the same index; any
     * slow, timed-out or failed page sets webOk false.
     */
    private void addWebResults(JSONArray array) {
        checkResult.setWebOk(true);
        // Stays true only when no page produced a real delay, i.e. every entry is -1 or -2 or
        // there are none; addDiagnosis uses it to decide on an unreachable network.
        boolean webAllZero = true;
        for (int i = 0; i < summary.getWebDelay().size(); i++) {
            boolean ok = true;
            List<ContentValues> rowList = new ArrayList<>();
            String itemName = config.getmTestParamWebAddr().get(i);
            ContentValues rowName = new ContentValues();
            rowName.put("title", context.getString(R.string.web_address));
            rowName.put("content", itemName);
            rowList.add(rowName);
            String result = "";
            long delay = summary.getWebDelay().get(i);
            // With a non-negative limit the codes -1 and -2 never exceed it, so they reach their
            // own cases. Example with 3000 ms: 4200 exceeds, 900 is within.
            if (delay > config.getmTestParamWebDelay()) {
                result += delay + context.getString(R.string.exceed_target2)
                        + config.getmTestParamWebDelay() + "ms"
                        + context.getString(R.string.bracket_right);
                ok = false;
                webAllZero = false;
            } else if (delay == -1) {
                result += context.getString(R.string.load_time_out);
                ok = false;
            } else if (delay == -2) {
                result += context.getString(R.string.load_error);
                ok = false;
            } else {
                result += delay + "ms" + context.getString(R.string.bracket_left)
                        + context.getString(R.string.above_standard)
                        + config.getmTestParamWebDelay() + "ms"
                        + context.getString(R.string.bracket_right);
                webAllZero = false;
            }
            ContentValues rowResult = new ContentValues();
            rowResult.put("title", context.getString(R.string.load_time_consume));
            rowResult.put("content", result);
            rowList.add(rowResult);
            String conclusion = context.getString(R.string.tips_web_slow);
            if (!ok) {
                checkResult.setWebOk(false);
            }
            addItemWithRows(array, false, context.getString(R.string.exp_web),
                    null, conclusion, LogoType.LOGO_WEB.ordinal(), rowList);
        }
        checkResult.setWebAllZero(webAllZero);
    }

    /**
     * One card per pinged address with average delay and loss rows; gateway and DNS failures set
     * their ok and disconnected flags for addDiagnosis.
     */
    private void addPingResults(JSONArray array) {
        checkResult.setPingGatewayOk(true);
        checkResult.setPingDnsOk(true);
        for (int i = 0; i < summary.getPingAddrList().size(); i++) {
            boolean ok = true;
            List<ContentValues> rowList = new ArrayList<>();
            ContentValues rowName = new ContentValues();
            rowName.put("title", context.getString(R.string.ip_address));
            rowName.put("content", summary.getPingAddrList().get(i));
            rowList.add(rowName);
            String result = "";
            // Set when the delay or the loss is -1, the value recorded when a ping produced no
            // statistics.
            boolean discon = false;
            float delay = summary.getPingDelayList().get(i);
            // Example with a 100 ms limit: 120 exceeds, 30 is within, and -1 shows not connected.
            if (delay > config.getmTestParamPingDelay()) {
                result += delay + context.getString(R.string.exceed_target2)
                        + config.getmTestParamPingDelay() + "ms"
                        + context.getString(R.string.bracket_right);
                ok = false;
            } else if (delay != -1) {
                result += delay + "ms" + context.getString(R.string.bracket_left)
                        + context.getString(R.string.above_standard)
                        + config.getmTestParamPingDelay() + "ms"
                        + context.getString(R.string.bracket_right);
            } else {
                result += context.getString(R.string.unconnected);
                ok = false;
                discon = true;
            }
            ContentValues rowResult = new ContentValues();
            rowResult.put("title", context.getString(R.string.avg_delay));
            rowResult.put("content", result);
            rowList.add(rowResult);
            result = "";
            float loss = summary.getPingLossRateList().get(i);
            // Example with a 10% limit: 20 exceeds, 5 is within, and -1 shows 100% and marks
            // disconnected without failing ok by itself.
            if (loss > config.getmTestParamPingLossRate()) {
                result += loss + context.getString(R.string.exceed_target3)
                        + config.getmTestParamPingLossRate() + "%"
                        + context.getString(R.string.bracket_right);
                ok = false;
            } else if (loss != -1) {
                result += loss + "%" + context.getString(R.string.bracket_left)
                        + context.getString(R.string.above_standard)
                        + config.getmTestParamPingLossRate() + "%"
                        + context.getString(R.string.bracket_right);
            } else {
                result += "100%";
                discon = true;
            }
            String itemName = "";
            int logoType = 0;
            rowResult = new ContentValues();
            rowResult.put("title", context.getString(R.string.packet_loss_rate));
            rowResult.put("content", result);
            rowList.add(rowResult);
            String target = config.getmTestParamPingAddr().get(i);
            // Other targets use the gateway logo but get no conclusion text.
            if (target.equals("gateway")) {
                itemName = context.getString(R.string.connectivity)
                        + context.getString(R.string.gateway);
                logoType = LogoType.LOGO_GATEWAY.ordinal();
            } else if (target.equals("dns")) {
                itemName = context.getString(R.string.connectivity) + "DNS";
                logoType = LogoType.LOGO_DNS.ordinal();
            } else {
                itemName = context.getString(R.string.connectivity) + target;
                logoType = LogoType.LOGO_GATEWAY.ordinal();
            }
            // Only gateway and dns targets feed the flags that addDiagnosis reads.
            if (!ok) {
                if (target.equals("gateway")) {
                    checkResult.setPingGatewayOk(false);
                    checkResult.setPingGatewayDisconnected(discon);
                } else if (target.equals("dns")) {
                    checkResult.setPingDnsOk(false);
                    checkResult.setPingDnsDisconnected(discon);
                }
            }
            String conclusion = null;
            if (target.equals("gateway")) {
                conclusion = context
                        .getString(R.string.tips_ping_all_excepted_gateway);
            } else if (target.equals("dns")) {
                conclusion = context.getString(R.string.tips_ping_badly_dns);
            }
            addItemWithRows(array, false, itemName, null, conclusion, logoType,
                    rowList);
        }
    }

    /**
     * Only when speed rounds are configured: builds the speed card and sets speedOk, the speed
     * strings and speedDelay in checkResult; otherwise speedOk stays true and the speed strings
     * are not written here.
     */
    private void addSpeedResults(JSONArray array) {
        checkResult.setSpeedOk(true);
        if (config.getmTestParamSpeedTestTimes() != 0) {
            List<ContentValues> rowList = new ArrayList<>();
            if (TextUtils.isEmpty(speedServerName)) {
                speedServerName = "NA";
            }
            ContentValues rowServer = new ContentValues();
            rowServer.put("title", context.getString(R.string.speedtest_server));
            rowServer.put("content", speedServerName);
            rowList.add(rowServer);
            checkResult.setSpeedDelay(String.valueOf(summary.getSpeedDelay()));
            // Summary speeds are in the 1024-scaled unit, so dividing by 1024 gives the value
            // shown with an M suffix. Example: 20480 gives 20.00 M and 20 / 8 = 2.50 MB/s; 512
            // gives 0.5, shown as 0.5 * 1024 / 8 = 64.00 KB/s.
            double download = summary.getDownloadSpeed() / 1024.0;
            checkResult.setSpeed(String.valueOf(download));
            DecimalFormat format = new DecimalFormat("#0.00");
            String downloadText;
            if (download > 1.0) {
                downloadText = format.format(download / 8.0) + "MB/s"
                        + context.getString(R.string.bracket_left)
                        + context.getString(R.string.equal) + format.format(download) + "M"
                        + context.getString(R.string.bandwidth)
                        + context.getString(R.string.bracket_right);
            } else {
                downloadText = format.format(download * 1024.0 / 8.0) + "KB/s"
                        + context.getString(R.string.bracket_left)
                        + context.getString(R.string.equal) + format.format(download) + "M"
                        + context.getString(R.string.bandwidth)
                        + context.getString(R.string.bracket_right);
            }
            ContentValues rowDownload = new ContentValues();
            rowDownload.put("title", context.getString(R.string.speed_download));
            rowDownload.put("content", downloadText);
            rowList.add(rowDownload);
            String tips;
            if (config.ismTestParamIsUploadTest()) {
                double upload = summary.getUploadSpeed() / 1024.0;
                checkResult.setUploadSpeed(String.valueOf(upload));
                String uploadText = upload > 1.0 ? format.format(upload / 8.0) + "MB/s"
                        : format.format(upload * 1024.0 / 8.0) + "KB/s";
                ContentValues rowUpload = new ContentValues();
                rowUpload.put("title", context.getString(R.string.speed_upload));
                rowUpload.put("content", uploadText);
                rowList.add(rowUpload);
                // speedOk fails when a server is set and either speed is below its threshold, or
                // when no server is set, which also adds the server-not-found tip.
                if (!TextUtils.isEmpty(speedServerUrl)
                        && (summary.getDownloadSpeed() < config.getmTestParamSpeedTestDownloadThr()
                        || summary.getUploadSpeed() < config.getmTestParamSpeedTestUploadThr())) {
                    checkResult.setSpeedOk(false);
                    tips = "";
                } else if (TextUtils.isEmpty(speedServerUrl)) {
                    tips = context.getString(R.string.tips_speed_server_not_found) + "\n";
                    checkResult.setSpeedOk(false);
                } else {
                    tips = "";
                }
            } else if (!TextUtils.isEmpty(speedServerUrl)
                    && summary.getDownloadSpeed() < config.getmTestParamSpeedTestDownloadThr()) {
                checkResult.setSpeedOk(false);
                tips = "";
            } else if (TextUtils.isEmpty(speedServerUrl)) {
                tips = context.getString(R.string.tips_speed_server_not_found) + "\n";
                checkResult.setSpeedOk(false);
            } else {
                tips = "";
            }
            String conclusion = tips + context.getString(R.string.tips_speed_slow);
            addItemWithRows(array, false, context.getString(R.string.exp_speed),
                    null, conclusion, LogoType.LOGO_SPEED.ordinal(), rowList);
        }
    }

    /**
     * Counts the IPs in ipToMacMap; above IMPACT_USER_NUMBER a too-many-terminals tip is added.
     */
    private void addOnlineTerminals(JSONArray array) {
        String description = ipToMacMap.size() + context.getString(R.string.ge);
        String conclusion = ipToMacMap.size() > WifiCheckConfig.IMPACT_USER_NUMBER
                ? context.getString(R.string.tips_online_terminals_too_many) : null;
        addItem(array, false, context.getString(R.string.online_terminal_num),
                description, conclusion, LogoType.LOGO_TERMINALS.ordinal());
    }

    /**
     * Builds the encryption card and a security card with ARP, DNS and phishing rows, and sets the
     * encrypted, ARP and DNS ok flags that addDiagnosis reads.
     */
    private void addSecurityResults(JSONArray array) {
        checkResult.setEncrypted(true);
        checkResult.setSecurityArpOk(true);
        checkResult.setSecurityDnsOk(true);
        String encryptTips = null;
        String encryptDesc;
        // The description names the security type from the stored capabilities and encryption
        // type.
        if (summary.isEncrypt()) {
            encryptDesc = ChannelUtil.securityName(checkResult.getCapabilities(),
                    checkResult.getEncryptType()) + context.getString(R.string.encrypt);
        } else {
            encryptDesc = context.getString(R.string.net_is_not_encrypted);
            encryptTips = context.getString(R.string.tips_not_encrypted);
            checkResult.setEncrypted(false);
        }
        addItem(array, false, context.getString(R.string.encrypt), encryptDesc,
                encryptTips, LogoType.LOGO_ENCRYPTION.ordinal());

        List<ContentValues> rowList = new ArrayList<>();
        String conclusion = "";
        String conflicts = "";
        String arpResult;
        if (!summary.isArpAttacked()) {
            arpResult = context.getString(R.string.not_found);
        } else {
            // Lists each IP with several MACs, then each MAC with several IPs, one per line, e.g.
            // 'x: a b' for IP x seen with MACs a and b.
            for (Map.Entry<String, Map<String, Object>> entry : arpMacMap.entrySet()) {
                if (entry.getValue().size() > 1) {
                    String line = conflicts + entry.getKey() + ":";
                    for (String mac : entry.getValue().keySet()) {
                        line = line + " " + mac;
                    }
                    conflicts = line + "\r\n";
                }
            }
            for (Map.Entry<String, Map<String, Object>> entry : arpIpMap.entrySet()) {
                if (entry.getValue().size() > 1) {
                    String line = conflicts + entry.getKey() + ":";
                    for (String ip : entry.getValue().keySet()) {
                        line = line + " " + ip;
                    }
                    conflicts = line + "\r\n";
                }
            }
            arpResult = conflicts + context.getString(R.string.arp_detected);
            conclusion = context.getString(R.string.tips_arp_attacked);
            checkResult.setSecurityArpOk(false);
        }
        ContentValues rowArp = new ContentValues();
        rowArp.put("title", context.getString(R.string.safety_arp));
        rowArp.put("content", arpResult);
        rowList.add(rowArp);

        String dnsResult;
        if (!summary.isDnsAttacked()) {
            dnsResult = context.getString(R.string.not_found);
        } else {
            dnsResult = "wis.vendor.example " + context.getString(R.string.dns_result)
                    + summary.getDnsParseIp1();
            conclusion = conclusion + "\n" + context.getString(R.string.tips_dns_hacked);
            checkResult.setSecurityDnsOk(false);
        }
        ContentValues rowDns = new ContentValues();
        rowDns.put("title", context.getString(R.string.safety_dns));
        rowDns.put("content", dnsResult);
        rowList.add(rowDns);

        // The phishing row always reads not found.
        ContentValues rowFish = new ContentValues();
        rowFish.put("title", context.getString(R.string.safety_fish));
        rowFish.put("content", context.getString(R.string.not_found));
        rowList.add(rowFish);

        addItemWithRows(array, false, context.getString(R.string.test_security), "",
                conclusion, LogoType.LOGO_SECURITY.ordinal(), rowList);
    }

    /**
     * Ping工具
     */
    class PingStreamReader extends Thread {
        /**
         * The stream to read and its label; only the label "OUTPUT" sets pingDone when the stream
         * ends.
         */
        InputStream stream;
        String streamName;

        PingStreamReader(InputStream stream, String streamName) {
            this.stream = stream;
            this.streamName = streamName;
        }

        /**
         * Reads lines until the stream ends or running is cleared; lines mentioning transmitted,
         * unknown host, unreachable or statistics set pingReplied. The OUTPUT reader sets pingDone
         * after the loop, also when running was cleared.
         */
        @Override
        public void run() {
            try {
                InputStreamReader streamReader = new InputStreamReader(stream);
                BufferedReader reader = new BufferedReader(streamReader);
                String line;
                while (running) {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    DebugLog.debug(logTag, "line " + line);
                    if (line.contains("transmitted")
                            || line.contains("unknown host")
                            || line.contains("unreachable")
                            || line.contains("statistics")) {
                        pingReplied = true;
                    }
                    pingOutput.append(line + "\r\n");
                }
                if (streamName == "OUTPUT") {
                    pingDone = true;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads up to 1024 lines of /proc/net/arp and reports an attack when an IP maps to more than
     * one MAC or a MAC to more than one IP.
     */
    private boolean readArpTable() {
        BufferedReader reader = null;
        boolean isAttacked = false;
        try {
            int index = 0;
            File arpFile = new File("/proc/net/arp");
            reader = new BufferedReader(new FileReader(arpFile));
            String line;
            String[] parts;
            while ((line = reader.readLine()) != null && index < 1024) {
                index++;
                // Columns are split on runs of spaces; column 0 is the IP and column 3 the
                // hardware address, and the header line, whose first column is 'IP', is skipped.
                parts = line.split("[ ]+");
                if (parts[0].matches("IP")) {// title line
                } else {
                    String ip = parts[0];
                    String mac = parts[3];
                    DebugLog.debug(logTag, "read ip [" + ip + "], mac [" + mac + "]");
                    // Entries with an all-zero hardware address are skipped, so they never take
                    // part in a conflict.
                    if (mac.equals("00:00:00:00:00:00")) {
                        continue;// filter
                    }
                    // Example: IP x read first with MAC a and later with MAC b gives two MACs for
                    // one IP and sets isAttacked; the same check runs the other way in arpIpMap.
                    if (!arpMacMap.containsKey(ip)) {
                        Map<String, Object> macs = new HashMap<String, Object>();
                        macs.put(mac, "");
                        arpMacMap.put(ip, macs);
                    } else {
                        Map<String, Object> macs = arpMacMap.get(ip);
                        if (!macs.containsKey(mac)) {
                            macs.put(mac, "");
                            arpMacMap.put(ip, macs);
                            isAttacked = true;
                        }
                    }
                    if (!arpIpMap.containsKey(mac)) {
                        Map<String, Object> ips = new HashMap<String, Object>();
                        ips.put(ip, "");
                        arpIpMap.put(mac, ips);
                    } else {
                        Map<String, Object> ips = arpIpMap.get(mac);
                        if (!ips.containsKey(ip)) {
                            ips.put(ip, "");
                            arpIpMap.put(mac, ips);
                            isAttacked = true;
                        }
                    }

                }
            }
        } catch (Exception e) {
            // A read or parse error ends the scan and keeps the conflicts found so far.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    DebugLog.error(logTag, e.getMessage());
                }
            }
        }
        return isAttacked;
    }

    /**
     * Picks one diagnosis from the flags set by the other card builders: col1 the finding, col2 an
     * optional reason, col3 the solution. Roaming, ARP and DNS findings follow, and the card goes
     * to the front only when there is at least one row.
     */
    private void addDiagnosis(JSONArray array) {
        boolean speedWebOk = checkResult.isSpeedOk() && checkResult.isWebOk();
        boolean pingOk = checkResult.isPingGatewayOk()
                && checkResult.isPingDNSOk();
        boolean interfereOk = checkResult.isInterfereOk() && checkResult.isRssiOk();
        String col1 = "";
        String col2 = "";
        String col3 = "";
        // Branches: all ok gives no finding; speed and web ok points at coverage or interference;
        // ping ok blames speed or web and the radio if needed; otherwise reachability or link
        // stability is judged.
        if (speedWebOk && interfereOk) {
            // 各项正常,无诊断结果
        } else if (speedWebOk) {
            // Coverage is blamed when interference passed but RSSI failed; a different best
            // channel blames interference and names that channel; otherwise RSSI decides between
            // the two.
            if (checkResult.isInterfereOk() && !checkResult.isRssiOk()) {
                col1 = context.getString(R.string.wifi_cover_poor);
                col3 = context.getString(R.string.solution_wifi_cover_poor);
            } else if (checkResult.getBestChannel() != checkResult.getChannel()) {
                col1 = context.getString(R.string.interfere_strong);
                col3 = context.getString(R.string.solution_interfere_strong)
                        + checkResult.getBestChannel()
                        + context.getString(R.string.solution_interfere_strong_suffix);
            } else {
                if (!checkResult.isRssiOk()) {
                    col1 = context.getString(R.string.wifi_cover_poor);
                    col3 = context.getString(R.string.solution_wifi_cover_poor);
                } else {
                    col1 = context.getString(R.string.interfere_strong);
                    col3 = context
                            .getString(R.string.solution_interfere_strong_best_channel);
                }
            }
        } else if (pingOk) {
            // With the radio ok, the speed and web flags pick the finding; otherwise speed or web
            // is the finding and the radio reason is chosen as in the branch above.
            if (interfereOk) {
                if (!checkResult.isSpeedOk() && checkResult.isWebOk()) {
                    col1 = context.getString(R.string.speed_low);
                    col2 = context.getString(R.string.reason_speed_low);
                    col3 = context.getString(R.string.solution_speed_low);
                } else if (checkResult.isSpeedOk() && !checkResult.isWebOk()) {
                    col1 = context.getString(R.string.web_slow);
                    col2 = context.getString(R.string.reason_web_slow);
                    col3 = context.getString(R.string.solution_web_slow);
                } else {
                    col1 = context.getString(R.string.speed_low);
                    col2 = context.getString(R.string.reason_speed_low_and_web_slow);
                    col3 = context
                            .getString(R.string.solution_speed_low_and_web_slow);
                }
            } else {
                if (!checkResult.isSpeedOk()) {
                    col1 = context.getString(R.string.speed_low);
                } else {
                    col1 = context.getString(R.string.web_slow);
                }
                if (checkResult.isInterfereOk() && !checkResult.isRssiOk()) {
                    col2 = context.getString(R.string.wifi_cover_poor);
                    col3 = context.getString(R.string.solution_wifi_cover_poor);
                } else if (checkResult.getBestChannel() != checkResult.getChannel()) {
                    col2 = context.getString(R.string.interfere_strong);
                    col3 = context
                            .getString(R.string.solution_interfere_strong)
                            + checkResult.getBestChannel()
                            + context
                            .getString(R.string.solution_interfere_strong_suffix);
                } else {
                    if (!checkResult.isRssiOk()) {
                        col2 = context.getString(R.string.wifi_cover_poor);
                        col3 = context.getString(R.string.solution_wifi_cover_poor);
                    } else {
                        col2 = context.getString(R.string.interfere_strong);
                        col3 = context
                                .getString(R.string.solution_interfere_strong_best_channel);
                    }
                }
            }
        } else {
            // Ping failed too. With the radio ok, speeds and page results decide between
            // unreachable, a speed or web finding, and an unstable link; otherwise the radio
            // reason is given as above.
            if (interfereOk) {
                // These strings are set by addSpeedResults; a speed that wasn't measured is 0.
                double download = Double.parseDouble(checkResult.getSpeed());
                double upload = Double.parseDouble(checkResult.getUploadSpeed());
                // No speed and no loaded page means unreachable; both gateway and DNS disconnected
                // selects the link-down reason, otherwise the other unreachable reason.
                if (download == 0 && upload == 0 && checkResult.isWebAllZero()) {
                    col1 = context.getString(R.string.network_unreachable);
                    if (checkResult.isPingDnsDisconnected()
                            && checkResult.isPingGatewayDisconnected()) {
                        col2 = context
                                .getString(R.string.reason_network_unreachable_linkdown);
                        col3 = context
                                .getString(R.string.solution_network_unreachable_linkdown);
                    } else {
                        col2 = context
                                .getString(R.string.reason_network_unreachable_no_money);
                        col3 = context
                                .getString(R.string.solution_network_unreachable_no_money);
                    }
                } else {
                    if (checkResult.isPingDnsDisconnected()
                            && checkResult.isPingGatewayDisconnected()) {
                        if (!checkResult.isSpeedOk() && checkResult.isWebOk()) {
                            col1 = context.getString(R.string.speed_low);
                            col2 = context.getString(R.string.reason_speed_low);
                            col3 = context.getString(R.string.solution_speed_low);
                        } else if (checkResult.isSpeedOk()
                                && !checkResult.isWebOk()) {
                            col1 = context.getString(R.string.web_slow);
                            col2 = context.getString(R.string.reason_web_slow);
                            col3 = context.getString(R.string.solution_web_slow);
                        } else {
                            col1 = context.getString(R.string.speed_low);
                            col2 = context
                                    .getString(R.string.reason_speed_low_and_web_slow);
                            col3 = context
                                    .getString(R.string.solution_speed_low_and_web_slow);
                        }
                    } else {
                        // Pings got some answers: an unstable link, with the solution chosen by
                        // which of gateway and DNS failed.
                        col1 = context.getString(R.string.link_no_stable);
                        if (!checkResult.isPingGatewayOk()
                                && !checkResult.isPingDNSOk()) {
                            col3 = context.getString(R.string.solution_link_no_stable);
                        } else if (!checkResult.isPingGatewayOk()) {
                            col3 = context
                                    .getString(R.string.solution_link_no_stable_gateway);
                        } else if (!checkResult.isPingDNSOk()) {
                            col3 = context
                                    .getString(R.string.solution_link_no_stable_dns);
                        } else {
                            col3 = context
                                    .getString(R.string.solution_link_no_stable_others);
                        }
                    }
                }
            } else {
                if (!checkResult.isSpeedOk()) {
                    col1 = context.getString(R.string.speed_low);
                } else {
                    col1 = context.getString(R.string.web_slow);
                }
                if (checkResult.isInterfereOk() && !checkResult.isRssiOk()) {
                    col2 = context.getString(R.string.wifi_cover_poor);
                    col3 = context.getString(R.string.solution_wifi_cover_poor);
                } else if (checkResult.getBestChannel() != checkResult.getChannel()) {
                    col2 = context.getString(R.string.interfere_strong);
                    col3 = context
                            .getString(R.string.solution_interfere_strong)
                            + checkResult.getBestChannel()
                            + context
                            .getString(R.string.solution_interfere_strong_suffix);
                } else {
                    if (!checkResult.isRssiOk()) {
                        col2 = context.getString(R.string.wifi_cover_poor);
                        col3 = context.getString(R.string.solution_wifi_cover_poor);
                    } else {
                        col2 = context.getString(R.string.interfere_strong);
                        col3 = context
                                .getString(R.string.solution_interfere_strong_best_channel);
                    }
                }
            }
        }
        List<ContentValues> dataList = new ArrayList<>();
        if (!TextUtils.isEmpty(col1)) {
            ContentValues dia = new ContentValues();
            dia.put("title", context.getString(R.string.diagnostic_result));
            dia.put("content", col1);
            dataList.add(dia);

            if (!TextUtils.isEmpty(col2)) {
                ContentValues reason2 = new ContentValues();
                reason2.put("title", context.getString(R.string.possible_reason));
                reason2.put("content", col2);
                dataList.add(reason2);
            }

            ContentValues sol = new ContentValues();
            sol.put("title", context.getString(R.string.solution));
            sol.put("content", col3);
            dataList.add(sol);
        }
        // More than one BSSID after reconnects adds a roaming finding.
        if (bssidSet.size() > 1) {
            ContentValues roa = new ContentValues();
            roa.put("title", context.getString(R.string.diagnostic_result));
            roa.put("content", context.getString(R.string.frequent_roam_may_occur));
            dataList.add(roa);

            ContentValues sol2 = new ContentValues();
            sol2.put("title", context.getString(R.string.solution));
            sol2.put("content", context.getString(R.string.solution_frequent_roam_may_occur));
            dataList.add(sol2);
        }
        // ARP and DNS findings come from the flags set in addSecurityResults.
        if (!checkResult.isSecurityArpOk()) {
            ContentValues arpb = new ContentValues();
            arpb.put("title", context.getString(R.string.diagnostic_result));
            arpb.put("content", context.getString(R.string.arp_abnormal));
            dataList.add(arpb);

            ContentValues solr = new ContentValues();
            solr.put("title", context.getString(R.string.solution));
            solr.put("content", context.getString(R.string.solution_arp_abnormal));
            dataList.add(solr);
        }
        if (!checkResult.isSecurityDNSOk()) {
            ContentValues solr = new ContentValues();
            solr.put("title", context.getString(R.string.diagnostic_result));
            solr.put("content", context.getString(R.string.dns_hijacking));
            dataList.add(solr);

            ContentValues sol = new ContentValues();
            sol.put("title", context.getString(R.string.solution));
            sol.put("content", context.getString(R.string.solution_dns_hijacking));
            dataList.add(sol);
        }
        if (!dataList.isEmpty()) {
            addItemWithRows(array, true,
                    context.getString(R.string.diagnose), null, null,
                    LogoType.LOGO_DIAG.ordinal(), dataList);
        }
    }

    /**
     * Averages the RSSI samples and grades them: at or above the configured threshold gives 40,
     * above WEAK_RSSI gives 30 and stays ok, else 20 with rssiOk false. With no samples it returns
     * 40 and builds no card.
     */
    private int evaluateRssi() {
        int signalScore;
        checkResult.setRssiOk(true);
        if (summary.getSignalList().size() != 0) {
            int signalAvg = 0;
            for (Integer integer : summary.getSignalList()) {
                signalAvg += integer;
            }
            // Integer division truncates toward zero: -60, -62 and -65 sum to -187, and -187 / 3
            // gives -62.
            signalAvg /= summary.getSignalList().size();
            checkResult.setSignalValue(signalAvg); // 平均信号
            String des;
            String signalDetail;
            String signalValue = signalAvg + "dBm";
            if (signalAvg >= config.getmTestParamSignalThr()) {
                des = context.getString(R.string.rssi_strong);
                signalDetail = signalValue + context.getString(R.string.bracket_left)
                        + context.getString(R.string.above_standard)
                        + config.getmTestParamSignalThr() + "dBm"
                        + context.getString(R.string.bracket_right);
                signalScore = 40;
            } else {
                if (signalAvg > WifiCheckConfig.WEAK_RSSI) {                                            // 弱信号阈值-80
                    des = context.getString(R.string.rssi_intermediate);
                    signalDetail = signalValue + context.getString(R.string.bracket_left)
                            + context.getString(R.string.below_standard)
                            + config.getmTestParamSignalThr() + "dBm"
                            + context.getString(R.string.bracket_right);
                    signalScore = 30;
                } else {
                    des = context.getString(R.string.rssi_weak);
                    signalDetail = signalValue + context.getString(R.string.bracket_left)
                            + context.getString(R.string.below_standard)
                            + config.getmTestParamSignalThr() + "dBm"
                            + context.getString(R.string.bracket_right);
                    checkResult.setRssiOk(false);
                    signalScore = 20;
                }
            }

            String sol = context.getString(R.string.tips_low_rssi);

            List<ContentValues> dataList = new ArrayList<>();
            ContentValues row1 = new ContentValues();
            row1.put("title", context.getString(R.string.ave_signal_strength));
            row1.put("content", signalDetail);
            dataList.add(row1);
            JSONObject rssi = buildItemWithRows(context.getString(R.string.rssi), des,
                    sol, LogoType.LOGO_SIGNAL.ordinal(), dataList);

            checkResult.setRssiResult(rssi);
        } else {
            signalScore = 40;
        }
        return signalScore;
    }

    /**
     * Takes up to RSSI_TEST_TIMES samples one second apart, stopping early when running is
     * cleared, then grades whatever was collected.
     */
    private int sampleSignal() {
        int i = 0;
        int signalScore = 0;
        while (running && i < WifiCheckConfig.RSSI_TEST_TIMES) {
            if (!running) {
                return signalScore;
            }
            i++;
            // A missing connection info records -1, which counts in the average like a real
            // sample.
            if (wifiManager.getConnectionInfo() != null) {
                summary.addSignal(wifiManager.getConnectionInfo().getRssi());
            } else {
                summary.addSignal(-1);
            }

            SystemClock.sleep(1000);
        }
        signalScore = evaluateRssi();
        return signalScore;
    }

    /**
     * Reduces the interference entries to their maxima and runs the co- and adjacent-channel
     * checks. Scores 40 when both pass and WifiCheckUtils finds no interference, 30 when both pass
     * otherwise, 40 when no scan data could be judged, else 10 with interfereOk false.
     */
    private int evaluateInterference() {
        int signalScore = 0;
        checkResult.setInterfereOk(true);
        summary.setInterfereOk(true);
        if (summary.getSameFreq().size() != 0) {
            int maxSameSsid15DB = 0;
            int ssidMax = 0;
            boolean unDect = false;
            boolean isPermitted = ChannelUtil.hasLocationPermission(context);
            int neib = 0;
            int maxCoRssi = -255;
            int maxSameFreq = 0;
            int maxNeibRssi = -255;
            // -1 entries come from a scan with no results; they set unDect and are left out of the
            // maxima.
            for (int i = 0; i < summary.getSameFreq().size(); i++) {
                int same = summary.getSameFreq().get(i);
                if (same == -1) {
                    unDect = true;
                    continue;
                }
                // ssidMax is the same-SSID count taken from the entry with the most co-channel
                // APs.
                if (maxSameFreq < same) {
                    ssidMax = summary.getSameFreqSameSsid().get(i);
                    maxSameFreq = same;
                }
                if (maxSameSsid15DB < summary.getSameSsid15DB().get(i)) {
                    maxSameSsid15DB = summary.getSameSsid15DB().get(i);
                }
                if (neib < summary.getNeibFreq().get(i)) {
                    neib = summary.getNeibFreq().get(i);
                }
                if (maxCoRssi < summary.getSameFreqRssiMax().get(i)) {
                    maxCoRssi = summary.getSameFreqRssiMax().get(i);
                }
                if (maxNeibRssi < summary.getNeibFreqRssiMax().get(i)) {
                    maxNeibRssi = summary.getNeibFreqRssiMax().get(i);
                }
            }
            StringBuilder result = new StringBuilder();
            // 判断同频
            boolean coChannelOk = checkCoChannel(isPermitted, unDect, maxSameFreq,
                    maxCoRssi, maxSameSsid15DB, ssidMax, result);
            // 判断邻频
            boolean adjChannelOk = checkAdjacentChannel(isPermitted, unDect,
                    neib, maxNeibRssi, result);
            String conclusionString = "";
            if (!TextUtils.isEmpty(result.toString())) {
                conclusionString = result.toString();
                // Makes the check text end with a newline before the fixed interference tip is
                // appended.
                if (conclusionString.charAt(conclusionString.length() - 1) != '\n') {
                    conclusionString += "\n";
                }
            }

            // Without any interference entries the method returns 40 and builds no card.
            String des = "";
            if (coChannelOk && adjChannelOk) {
                if (WifiCheckUtils.hasNoInterference(checkResult)) {
                    des = context.getString(R.string.interference_not_found);
                    signalScore = 40;
                } else {
                    des = context.getString(R.string.interference_ok);
                    signalScore = 30;
                }
            } else if (noScanResult) {
                des = context.getString(R.string.no_scan_result);
                signalScore = 40;
            } else {
                checkResult.setInterfereOk(false);
                summary.setInterfereOk(false);
                des = context.getString(R.string.interference_terrible);
                signalScore = 10;
            }
            conclusionString += context.getString(R.string.tips_interfere);
            JSONObject object = buildItem(
                    context.getString(R.string.Wi_Fi_interfere), des,
                    conclusionString, LogoType.LOGO_INTERFERE.ordinal());
            checkResult.setInterfereResult(object);
        } else {
            signalScore = 40;
        }
        return signalScore;
    }

    /**
     * Merges five scans, drops duplicate APs per channel, counts co-channel and adjacent
     * interferers against the connection, adds one entry to each interference list in summary, and
     * returns evaluateInterference's score.
     */
    private int scanChannels() {
        Map<String, ScanResult> scanMap = new HashMap<String, ScanResult>();
        int i;
        // Each round reads the current results before calling startScan, so the first read uses
        // results the system already had; a stop returns 0.
        for (i = 0; running && i < 5; ) {
            i++;
            SystemClock.sleep(1000);
            if (!running) {
                return 0;
            }
            List<ScanResult> result = ChannelUtil.getScanResults(context, wifiManager);
            if (result != null) {
                for (ScanResult sr : result) {
                    if (scanMap.containsKey(sr.BSSID)) {
                        ScanResult cur = scanMap.get(sr.BSSID);
                        if (cur.level < sr.level) {
                            scanMap.put(sr.BSSID, sr);
                        }
                    } else {
                        scanMap.put(sr.BSSID, sr);
                    }
                }
            }
            wifiManager.startScan();
        }
        if (!running) {
            return 0;
        }
        // Grouping by channel means duplicate APs are looked for only among APs on the same
        // channel.
        SparseArray<List<ScanResult>> apsByChannel = new SparseArray<List<ScanResult>>();
        for (String bssid : scanMap.keySet()) {
            ScanResult sr = scanMap.get(bssid);
            // apChannel holds the channel number, so apsByChannel groups APs by channel.
            int apChannel = ChannelUtil.channelFromFrequency(sr.frequency);
            // Within a channel, an AP that WifiCheckUtils.isSameAp matches with one already kept
            // is dropped, except the connected BSSID, which is always kept.
            if (apsByChannel.get(apChannel) != null) {
                List<ScanResult> existedList = apsByChannel.get(apChannel);
                boolean toAdd = true;
                for (ScanResult sre : existedList) {
                    if (WifiCheckUtils.isSameAp(context, sre.BSSID, sr.BSSID, sre.level, sr.level)
                            && !sr.BSSID.equals(checkResult.getBssid())) {
                        DebugLog.debug(logTag, sre.SSID + "@" + sre.BSSID
                                + " is same as " + sr.SSID + "@"
                                + sr.BSSID + " on channel " + apChannel);
                        toAdd = false;
                        break;
                    }
                }
                if (toAdd) {
                    existedList.add(sr);
                }
            } else {
                List<ScanResult> newList = new ArrayList<ScanResult>();
                newList.add(sr);
                apsByChannel.put(apChannel, newList);
            }
        }
        // Flattens the groups back into one list in SparseArray key order, i.e. ascending channel.
        List<ScanResult> srList = new ArrayList<ScanResult>();
        for (int fi = 0; fi < apsByChannel.size(); fi++) {
            List<ScanResult> sList = apsByChannel.valueAt(fi);
            if (sList != null) {
                srList.addAll(sList);
            }
        }
        apsByChannel.clear();
        // No results: -1 goes into every list, which evaluateInterference treats as undetected.
        if (srList.isEmpty()) {
            DebugLog.error(logTag, "no srList!");
            summary.addSameFreq(-1);
            summary.addSameFreqRssi(-1);
            summary.addSameFreqDiffSsid(-1);
            summary.addSameFreqSameSsid(-1);
            summary.addSameSsid15DB(-1);
            summary.addNeibFreq(-1);
            summary.addNeibFreqRssi(-1);
        } else {
            // The connection's current RSSI, channel and BSSID are the reference for every
            // comparison below.
            int rssi = wifiManager.getConnectionInfo().getRssi();
            int channel = checkResult.getChannel();
            String bssid = checkResult.getBssid();
            int sameSsid = 0;
            int sameSsid15DB = 0;
            int sameFreq = 0;
            int oth = 0;
            int maxCoRssi = -255;
            int neib = 0;
            int maxNeibRssi = -255;
            for (ScanResult sr : srList) {
                int apChannel = ChannelUtil.channelFromFrequency(sr.frequency);
                boolean sameAp = WifiCheckUtils.isSameAp(context, bssid, sr.BSSID, rssi, sr.level);
                // Stronger same-name AP: only when the own RSSI is below -70, same SSID, at least
                // 10 dB stronger and a different BSSID; the strongest wins. Example: own -78, an
                // AP at -66 qualifies since -66 >= -68.
                if (rssi < -70
                        && checkResult.getSsid()
                        .equals(ChannelUtil.stripQuotes(sr.SSID))
                        && sr.level >= rssi + 10 && !sr.BSSID.equals(bssid)
                        && sr.level > strongerLevel) {
                    strongerLevel = sr.level;
                    strongerBssid = sr.BSSID;
                }
                // Co-channel means same channel, above INTERFERE_THRESHOLD and not the same AP.
                // Co-channel is tested first, so an AP counts for at most one of co-channel and
                // adjacent.
                boolean coChanel = (apChannel == channel
                        && sr.level > WifiCheckConfig.INTERFERE_THRESHOLD && !sameAp);
                boolean nebi = ChannelUtil.isAdjacentChannel(channel,
                        apChannel);
                if (coChanel) {
                    sameFreq++;
                    coChannelBssids.add(sr.BSSID);

                    if (sameFreqLevels.containsKey(sr.BSSID)) {
                        if (sameFreqLevels.get(sr.BSSID) < sr.level) {
                            sameFreqLevels.put(sr.BSSID, sr.level);
                            sameFreqSsids.put(sr.BSSID, ChannelUtil.stripQuotes(sr.SSID));
                        }
                    } else {
                        sameFreqLevels.put(sr.BSSID, sr.level);
                        sameFreqSsids.put(sr.BSSID, ChannelUtil.stripQuotes(sr.SSID));
                    }
                    if (checkResult.getSsid().equals(
                            ChannelUtil.stripQuotes(sr.SSID))) {
                        sameSsid++;
                        // Same SSID within 15 dB of the own signal counts as strong: with own -60,
                        // an AP at -70 counts, since -70 > -75.
                        if (sr.level > rssi - 15) {
                            sameSsid15DB++;
                        }
                    } else {
                        oth++;
                    }
                    if (sr.level > maxCoRssi) {
                        maxCoRssi = sr.level;
                    }
                } else if (nebi) {
                    neib++;
                    neighbourBssids.add(sr.BSSID);

                    if (neibFreqLevels.containsKey(sr.BSSID)) {
                        if (neibFreqLevels.get(sr.BSSID) < sr.level) {
                            neibFreqLevels.put(sr.BSSID, sr.level);
                            neibFreqSsids.put(sr.BSSID, ChannelUtil.stripQuotes(sr.SSID));
                        }
                    } else {
                        neibFreqLevels.put(sr.BSSID, sr.level);
                        neibFreqSsids.put(sr.BSSID, ChannelUtil.stripQuotes(sr.SSID));
                    }
                    if (sr.level > maxNeibRssi) {
                        maxNeibRssi = sr.level;
                    }
                } else {
                    // An AP counted as neither has its BSSID removed from both lists, which drops
                    // the first matching entry added earlier in this run.
                    coChannelBssids.remove(sr.BSSID);
                    neighbourBssids.remove(sr.BSSID);
                }

                // Kept for the stored scan list: co-channel, adjacent, non-adjacent other
                // channels, and the own BSSID; a same-channel AP that failed the co-channel test
                // and is not counted as adjacent is left out.
                boolean containBssid = (coChanel || nebi || apChannel != channel
                        && !ChannelUtil.isAdjacentChannel(channel, apChannel) || sr.BSSID
                        .equals(bssid));
                if (containBssid) {
                    if (scanResultByBssid.containsKey(sr.BSSID)) {
                        ScanResult cur = scanResultByBssid.get(sr.BSSID);
                        if (cur.level < sr.level) {
                            scanResultByBssid.put(sr.BSSID, sr);
                        }
                    } else {
                        scanResultByBssid.put(sr.BSSID, sr);
                    }
                }
            }
            DebugLog.debug(logTag, "same " + sameFreq + " sameFreqSameSsid " + sameSsid
                    + " sameFreqDiffSsid " + oth + " sameSsid15DB "
                    + sameSsid15DB + " samerssi " + maxCoRssi + " neib "
                    + neib + " neibrssi " + maxNeibRssi);
            summary.addSameFreq(sameFreq);
            summary.addSameFreqRssi(maxCoRssi);
            summary.addSameFreqDiffSsid(oth);
            summary.addSameFreqSameSsid(sameSsid);
            summary.addSameSsid15DB(sameSsid15DB);
            summary.addNeibFreq(neib);
            summary.addNeibFreqRssi(maxNeibRssi);
        }
        return evaluateInterference();
    }

    /**
     * Appends co-channel findings to result and returns whether the co-channel test passed.
     */
    private boolean checkCoChannel(boolean isPermitted,
                                   boolean unDect, int maxSameFreq, int maxCoRssi,
                                   int maxSameSsid15DB, int ssidMax,
                                   StringBuilder result) {
        boolean coChannelOk;
        // Judged when location permission was granted and every entry had scan data, or whenever
        // co-channel APs were counted; otherwise noScanResult is set and the test fails.
        if ((isPermitted && !unDect) || maxSameFreq != 0) {
            // Example with a count threshold of 3: 4 co-channel APs fail; 2 pass and add an
            // informational line naming how many share the SSID.
            if (maxSameFreq > config.getmTestParamSameFreqThr()) {
                result.append(context
                        .getString(R.string.co_channel_interfere_count)
                        + maxSameFreq
                        + context.getString(R.string.exceed_standard_number)
                        + config.getmTestParamSameFreqThr()
                        + context.getString(R.string.ge)
                        + context.getString(R.string.bracket_right)
                        + context.getString(R.string.comma)
                        + context.getString(R.string.same_name_among_them)
                        + ssidMax
                        + context.getString(R.string.ge)
                        + "\n");
                coChannelOk = false;
            } else if (maxSameSsid15DB > WifiCheckConfig.STRONG_SAME_NAME_SAME_CHANNEL_INTERFERE) {
                result.append(context
                        .getString(R.string.strong_same_name_interference_count)
                        + maxSameSsid15DB
                        + context.getString(R.string.exceed_standard_number)
                        + "2"
                        + context.getString(R.string.ge)
                        + ")\n");
                coChannelOk = false;
            } else {
                if (maxSameFreq > 0) {
                    result.append(context
                            .getString(R.string.co_channel_interfere_count) + maxSameFreq
                            + context.getString(R.string.ge)
                            + context.getString(R.string.bracket_left)
                            + context.getString(R.string.above_standard)
                            + config.getmTestParamSameFreqThr()
                            + context.getString(R.string.ge)
                            + context.getString(R.string.bracket_right));
                    result.append(context.getString(R.string.comma)
                            + context.getString(R.string.same_name_among_them)
                            + ssidMax
                            + context.getString(R.string.ge) + "\n");
                }
                coChannelOk = true;
            }
        } else {
            noScanResult = true;
            result.append(context.getString(R.string.scan_information) + "\n");
            coChannelOk = false;
        }

        // Builds the listing from every BSSID recorded in sameFreqLevels, sorted by comparator.
        String coChannelLevelInfo = "";
        List<Map<String, Object>> coChannelLevels = new ArrayList<Map<String, Object>>();
        for (String bssid : sameFreqLevels.keySet()) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put(keyBssid, IpUtils.formatMac(bssid));
            item.put(keySignal, sameFreqLevels.get(bssid));
            item.put(keySsid, sameFreqSsids.get(bssid));
            coChannelLevels.add(item);
        }
        Collections.sort(coChannelLevels, comparator);
        // coPosition counts the APs over the RSSI threshold. For example, with a count threshold
        // of 3, four such APs give 4 > 3 and fail. Only the first two in comparator order are named.
        int coPosition = 0;
        for (Map<String, Object> entry : coChannelLevels) {
            int level = (Integer) entry.get(keySignal);
            if (level > config.getmTestParamSameFreqRssiThr()) {
                coPosition++;
                if (coPosition == 1) {
                    coChannelLevelInfo += context.getString(R.string.strongest_co)
                            + entry.get(keySsid) + " " + entry.get(keyBssid)
                            + " " + level + "dBm" + "\n";
                } else if (coPosition == 2) {
                    coChannelLevelInfo += context.getString(R.string.second_co)
                            + entry.get(keySsid) + " " + entry.get(keyBssid)
                            + " " + level + "dBm" + "\n";
                }
            }
        }
        if (coPosition > config.getmTestParamSameFreqThr()) {
            coChannelOk = false;
            result.append(context.getString(R.string.over)
                    + config.getmTestParamSameFreqRssiThr()
                    + context.getString(R.string.overThrInterfereNumber)
                    + coPosition + context.getString(R.string.ge)
                    + context.getString(R.string.bracket_left)
                    + context.getString(R.string.worse_than_standard)
                    + config.getmTestParamSameFreqThr()
                    + context.getString(R.string.ge) + ")\n");
            result.append(coChannelLevelInfo);
        } else if (maxCoRssi != -255) {
            result.append(context.getString(R.string.over)
                    + config.getmTestParamSameFreqRssiThr()
                    + context.getString(R.string.overThrInterfereNumber)
                    + coPosition + context.getString(R.string.ge)
                    + context.getString(R.string.bracket_left)
                    + context.getString(R.string.above_standard)
                    + config.getmTestParamSameFreqThr()
                    + context.getString(R.string.ge) + ")\n");
        }
        return coChannelOk;
    }

    /**
     * Same structure for adjacent channels, except that missing scan data leaves the test passing;
     * it also reports the stronger same-name AP found by scanChannels.
     */
    private boolean checkAdjacentChannel(boolean isPermitted, boolean unDect,
                                         int neib, int maxNeibRssi, StringBuilder result) {
        boolean adjChannelOk;
        // Example with a threshold of 4: 5 adjacent APs fail, 3 pass with a line.
        if ((isPermitted && !unDect) || neib != 0) {
            if (neib > config.getmTestParamNeibFreqThr()) {
                result.append(context.getString(R.string.adjacent_channel1)
                        + neib
                        + context.getString(R.string.exceed_standard_number)
                        + config.getmTestParamNeibFreqThr()
                        + context.getString(R.string.ge) + ")\n");
                adjChannelOk = false;
            } else {
                if (neib > 0) {
                    result.append(context.getString(R.string.adjacent_channel1)
                            + neib + context.getString(R.string.ge)
                            + context.getString(R.string.bracket_left)
                            + context.getString(R.string.above_standard)
                            + config.getmTestParamNeibFreqThr()
                            + context.getString(R.string.ge) + ")\n");
                }
                adjChannelOk = true;
            }
        } else {
            adjChannelOk = true;
        }
        // The stronger same-name AP line is added whenever one was found, whatever the adjacent
        // result.
        if (!TextUtils.isEmpty(strongerBssid)) {
            result.append(context.getString(R.string.weak_signal) + strongerBssid
                    + context.getString(R.string.bracket_left) + strongerLevel + "dBm)\n");
        }

        // Lists adjacent APs from every BSSID in neibFreqLevels, sorted by comparator; the first
        // two over the RSSI threshold are named.
        List<Map<String, Object>> adjChannelLevels = new ArrayList<Map<String, Object>>();
        for (String bssid : neibFreqLevels.keySet()) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put(keyBssid, IpUtils.formatMac(bssid));
            item.put(keySignal, neibFreqLevels.get(bssid));
            item.put(keySsid, neibFreqSsids.get(bssid));
            adjChannelLevels.add(item);
        }
        Collections.sort(adjChannelLevels, comparator);
        String adjChannelLevelInfo = "";
        int adjPosition = 0;
        for (Map<String, Object> entry : adjChannelLevels) {
            if ((Integer) entry.get(keySignal) > config.getmTestParamNeibFreqRssiThr()) {
                adjPosition++;
                if (adjPosition == 1) {
                    adjChannelLevelInfo += context.getString(R.string.strongest_adjacent)
                            + entry.get(keySsid) + " " + entry.get(keyBssid) + " "
                            + entry.get(keySignal) + "dBm\n";
                } else if (adjPosition == 2) {
                    adjChannelLevelInfo += context.getString(R.string.second_adjacent)
                            + entry.get(keySsid) + " " + entry.get(keyBssid) + " "
                            + entry.get(keySignal) + "dBm\n";
                }
            }
        }
        // adjPosition counts the adjacent APs over the RSSI threshold; more than two fail.
        if (adjPosition > WifiCheckConfig.ADJACENT_CHANNEL_STRONG_INTERFERE_NUM) {
            result.append(context.getString(R.string.over)
                    + config.getmTestParamNeibFreqRssiThr()
                    + context.getString(R.string.overThrAdjInterfereNumber)
                    + adjPosition + context.getString(R.string.ge)
                    + context.getString(R.string.bracket_left)
                    + context.getString(R.string.worse_than_standard) + "2"
                    + context.getString(R.string.ge) + ")\n");
            result.append(adjChannelLevelInfo);
            adjChannelOk = false;
        } else if (maxNeibRssi != -255) {
            result.append(context.getString(R.string.over)
                    + config.getmTestParamNeibFreqRssiThr()
                    + context.getString(R.string.overThrAdjInterfereNumber)
                    + adjPosition + context.getString(R.string.ge)
                    + context.getString(R.string.bracket_left)
                    + context.getString(R.string.above_standard) + "2"
                    + context.getString(R.string.ge) + ")\n");
        }
        return adjChannelOk;
    }

    /**
     * Measures reconnect time over getmTestParamAssocTimes rounds: disconnect, wait until down,
     * re-enable the network or reconnect, and time until connected. Each round adds one time, or
     * -1 for a disconnect timeout, no reconnect or another SSID.
     */
    private int testAssociation() {
        int retScore = 0;
        int i = 0;
        // pollCount is reset per round, so one budget of timeout / 200 polls of 200 ms is shared by
        // the disconnect and reconnect waits of that round. For example, 5000 ms allows 25 polls
        // per round.
        int pollCount = 0;
        while (running && i < config.getmTestParamAssocTimes()) {
            i++;
            if (!running) {
                return retScore;
            }
            pollCount = 0;
            wifiManager.disconnect();
            while (running && ChannelUtil.isWifiConnected(context)
                    && pollCount < config.getmTestParamAssocTimeout() / 200) {
                DebugLog.debug(logTag, "waiting for disconnected");
                pollCount++;
                SystemClock.sleep(200);
            }
            if (!running) {
                return retScore;
            }
            // The disconnect wait used the whole budget, so no reconnect is requested and -1 is
            // recorded.
            if (pollCount >= config.getmTestParamAssocTimeout() / 200) {
                DebugLog.debug(logTag, "disconnect timeout");
                summary.addAssocTime(-1L);
                continue;
            }
            // Timing starts when reconnection is requested, so the disconnect wait is not
            // included.
            long startTime = System.currentTimeMillis();
            // The network id is read after the disconnect; -1 falls back to reconnect.
            int networkID = wifiManager.getConnectionInfo().getNetworkId();
            if (networkID != -1) {
                wifiManager.enableNetwork(networkID, true);
            } else {
                wifiManager.reconnect();
            }
            while (running && !ChannelUtil.isWifiConnected(context)
                    && pollCount < config.getmTestParamAssocTimeout() / 200) {
                DebugLog.debug(logTag, "waiting for reconnected");
                pollCount++;
                SystemClock.sleep(200);
            }
            long endTime = System.currentTimeMillis();
            if (!running) {
                return retScore;
            }
            // A reconnect to another SSID counts as a failure and records no BSSID.
            if (ChannelUtil.isWifiConnected(context)) {
                if (checkResult.getSsid().equals(
                        ChannelUtil.stripQuotes(wifiManager.getConnectionInfo().getSSID()))) {
                    long assocTime = endTime - startTime;
                    summary.addAssocTime(assocTime);
                    DebugLog.debug(logTag, "assocTime " + assocTime);
                } else {
                    DebugLog.debug(logTag,
                            "mSSID not equal " + wifiManager.getConnectionInfo().getSSID());
                    summary.addAssocTime(-1L);
                    continue;
                }
            } else {
                summary.addAssocTime(-1L);
                continue;
            }
            // New BSSIDs after a reconnect go into bssidSet, where more than one means roaming.
            String bssid = wifiManager.getConnectionInfo().getBSSID();
            if (bssid != null && !bssid.equals("00:00:00:00:00:00")
                    && !bssidSet.containsKey(bssid)) {
                bssidSet.put(bssid, bssid);
            }
        }
        // Requests a reconnect if Wi-Fi is still down after the last round.
        if (!ChannelUtil.isWifiConnected(context)) {
            DebugLog.debug(logTag, "try to reconnect");
            if (wifiManager.getConnectionInfo() != null) {
                int networkID = wifiManager.getConnectionInfo().getNetworkId();
                if (networkID != -1) {
                    wifiManager.enableNetwork(networkID, true);
                } else {
                    wifiManager.reconnect();
                }
            }
        }
        retScore = evaluateAssociation();
        return retScore;
    }

    /**
     * Averages successful times, builds the association card and returns the fixed
     * ASSOCIATION_SCORE_TOTAL whatever the times were. Example: 800, -1 and 1200 give two
     * successes and 2000 / 2 = 1000 ms.
     */
    private int evaluateAssociation() {
        boolean assocOk = false;
        if (summary.getAssocTime().size() != 0) {
            List<ContentValues> dataList = new ArrayList<>();

            ContentValues row1 = new ContentValues();
            row1.put("title", context.getString(R.string.device_type));
            row1.put("content", checkResult.getMobileModel());
            dataList.add(row1);
            int failCount = 0;
            int successCount = 0;
            long totalAssocTime = 0L;
            for (int j = 0; j < summary.getAssocTime().size(); j++) {
                long assocTime = summary.getAssocTime().get(j);
                if (assocTime != -1) {
                    totalAssocTime += assocTime;
                    successCount += 1;
                } else {
                    failCount += 1;
                }
            }
            if (successCount > 0) {
                totalAssocTime /= successCount;
            }
            String des = "";
            // When every round failed, the timeout text replaces the average.
            if (failCount == summary.getAssocTime().size()) {
                des += context.getString(R.string.time_out)
                        + context.getString(R.string.bracket_left)
                        + context.getString(R.string.worse_than_standard)
                        + config.getmTestParamAssocTimeThr() + "ms"
                        + context.getString(R.string.bracket_right);
            } else if (totalAssocTime > config.getmTestParamAssocTimeThr()) {
                des += totalAssocTime + "ms" + context.getString(R.string.bracket_left)
                        + context.getString(R.string.worse_than_standard)
                        + config.getmTestParamAssocTimeThr() + "ms"
                        + context.getString(R.string.bracket_right);
            } else {
                des += totalAssocTime + "ms" + context.getString(R.string.bracket_left)
                        + context.getString(R.string.above_standard)
                        + config.getmTestParamAssocTimeThr() + "ms"
                        + context.getString(R.string.bracket_right);
                assocOk = true;
            }

            ContentValues row2 = new ContentValues();
            row2.put("title", context.getString(R.string.associated_ave));
            row2.put("content", des);
            dataList.add(row2);

            String sol = "";
            if (!assocOk) {
                sol += context.getString(R.string.tips_assoc_slow);
            }
            sol += context.getString(R.string.tips_assoc);

            checkResult
                    .setAssociationResult(buildItemWithRows(
                            context.getString(R.string.associate), null, sol,
                            LogoType.LOGO_ASSOCIATION.ordinal(), dataList));
        }
        return WifiCheckConfig.ASSOCIATION_SCORE_TOTAL;
    }
}

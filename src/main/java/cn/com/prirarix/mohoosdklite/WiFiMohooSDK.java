/*
 * Static entry point that hosts call to set up and run the Wi-Fi check. init stores the context,
 * creates the data directories and starts the device-info and saved-report uploads, then starts
 * the OUI data load and a speed test on worker threads. startCheckWifi checks the location
 * permission off the caller's thread and starts WifiCheckManager. Results and progress flow back
 * through receiveResult and syncProgress to the single registered listener. The context, listener
 * and request code are shared static state, so init must run before any method that reads
 * mContext, including the config and history calls.
 */
package cn.com.prirarix.mohoosdklite;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;

import cn.com.prirarix.mohoosdklite.common.WifiCheckConfig;
import cn.com.prirarix.mohoosdklite.common.WifiCheckManager;
import cn.com.prirarix.mohoosdklite.common.WifiCheckResult;
import cn.com.prirarix.mohoosdklite.common.WifiCheckSummary;
import cn.com.prirarix.mohoosdklite.db.WifiCheckResultDao;
import cn.com.prirarix.mohoosdklite.device.ChannelUtil;
import cn.com.prirarix.mohoosdklite.device.DebugLog;
import cn.com.prirarix.mohoosdklite.device.OuiManager;
import cn.com.prirarix.mohoosdklite.device.SpeedTestManager;

import java.io.File;
import java.util.List;

/**
 * SDK Manager
 */
public class WiFiMohooSDK {
    /**
     * Only one listener is held: registering again replaces it, and null silences both
     * receiveResult and syncProgress.
     */
    private static WiFiMohooSDKListener mListener = null;
    private static String mToken, mPn, mMd5;
    private static Context mContext;
    /**
     * Request code passed to requestPermissions, which the host activity gets back in its
     * permission result callback.
     */
    private static int REQUEST_PERMISSION = 7;

    public static void init(final Context context) {
        mContext = context;
        // Order matters: the data directories are created and the device info upload runs before
        // the upload of saved reports.
        initEnvi(mContext);
        ChannelUtil.uploadCheckResults(mContext);

    }

    /**
     * The OUI load and the speed test each start on a new thread only when their manager reports
     * the job is needed or idle, so a repeated init call skips whichever job is already loaded or
     * busy.
     */
    private static void initEnvi(final Context context) {
        createDir();
        // channel
        ChannelUtil.uploadDeviceInfo(mContext);
        // load oui data
        if(OuiManager.getInstance().needsLoad()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OuiManager.getInstance().loadOuiData(context);
                }
            }).start();
        }
        if(SpeedTestManager.getInstance().isIdle()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SpeedTestManager.getInstance().start3(context);
                }
            }).start();
        }
    }


    private static void createDir(){
        String dir = mContext.getFilesDir() + "/wifimohoo/speedtest_data";
        createFileDir(dir, "SPEEDTEST_DATA_DIR");
        String dir2 = mContext.getFilesDir() + "/wifimohoo/oui_data";
        createFileDir(dir2, "OUI_DATA_DIR");

    }

    /**
     * A failed mkdirs is only logged, and init carries on.
     */
    private static void createFileDir(String dir, String tag) {
        File path = new File(dir);
        if(!path.exists()) {
            if(!path.mkdirs()) {
                DebugLog.log("Mohoo", tag + " create fail! " + dir);
            }
        }
    }

    public static void registerListener(WiFiMohooSDKListener listener) {
        mListener = listener;
    }

    public static void receiveResult(String totalScore, WifiCheckResult result) {
        if (mListener != null) {
            mListener.onReceiveResult(totalScore, result);
        }
    }

    public static void syncProgress(String status, WifiCheckSummary summary) {
        if (mListener != null) {
            mListener.onSyncProgress(status, summary);
        }
    }

    /**
     * 启动检测
     */
    public static void startCheckWifi(final Activity context, final WebView webView) {
        // The whole start sequence runs on a new thread, so the listener's syncProgress callbacks
        // arrive off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 确保初始化
                if(OuiManager.getInstance().needsLoad()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            OuiManager.getInstance().loadOuiData(mContext);
                        }
                    }).start();
                }

                String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION};
                // Without the coarse location grant the check is not started in this call; the
                // permission dialog is requested and the listener gets REQUEST_PERMISSIONS.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context, perms, REQUEST_PERMISSION);
                    syncProgress("REQUEST_PERMISSIONS", null);
                } else {
                    syncProgress("PERMISSIONS_GRANTED", null);
                    // A check that is already running is stopped first, so a new start replaces
                    // the earlier run rather than running alongside it.
                    if (WifiCheckManager.getInstance().isRunning()) {
                        WifiCheckManager.getInstance().stop();
                    }
                    WifiCheckManager.getInstance().start2(context, webView);
                }
            }
        }).start();

    }

    public static void setWifiCheckConifg(WifiCheckConfig config) {
        WifiCheckConfig.writeConfig(mContext, config);
    }

    public static WifiCheckConfig readWifiCheckConifg() {
        return WifiCheckConfig.readConfig(mContext);
    }

    /**
     * 中止检测
     */
    public static void stopCheckWifi() {
        WifiCheckManager.getInstance().stop();
    }

    /**
     * 获取历史记录
     */
    public static List<WifiCheckResult> getAllCheckHistory(){
        // Each call builds a new DAO, which shares the one WifiCheckDbHelper instance.
        WifiCheckResultDao wifiCheckResultDao = new WifiCheckResultDao(mContext);
        return wifiCheckResultDao.queryAll();
    }

    /**
     * 删除所有历史记录
     */
    public static void deleteAllCheckHistory() {
        WifiCheckResultDao wifiCheckResultDao = new WifiCheckResultDao(mContext);
        wifiCheckResultDao.deleteAll();
    }
}

package cn.com.prirarix.mohoosdklite;

import cn.com.prirarix.mohoosdklite.common.WifiCheckResult;
import cn.com.prirarix.mohoosdklite.common.WifiCheckSummary;

/**
 * 检测回调: the plain report and the stored record when a check ends, and each progress step
 * with the measurements so far (summary is null for the permission steps). Progress may arrive on
 * a background thread.
 */
public interface WiFiMohooSDKListener {
    void onReceiveResult(String result, WifiCheckResult wifiCheckResult);

    void onSyncProgress(String progress, WifiCheckSummary summary);
}

/*
 * Static helpers that query Android networking: the active network type, the current Wi-Fi SSID
 * and BSSID, the DHCP gateway address, a hostname lookup, and whether access-point mode is on. One
 * process-wide Wi-Fi multicast lock is also kept here; openMulticastLock creates and acquires it
 * once, and releaseMulticastLock frees and clears it. A null context or unavailable data yields a
 * fixed default: -1, "<unknown ssid>", "", null or false.
 */
package com.galdarix.library.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.galdarix.library.common.log.Logger;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * network utils
 */

public class NetworkUtil {

    /**
     * Null means no lock exists; open creates one only then, and release sets it back to null so
     * the next open starts fresh.
     */
    private static WifiManager.MulticastLock multicastLock;

    /**
     * get network type
     *
     * @return -1 : unknow , 0 : mobile , 1 : wifi
     */
    public static int getNetworkType(Context context) {
        int netType = -1;
        if (context != null) {
            ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            if (info != null) {
                // The active network's type constant is returned unchanged, so values other than 0
                // and 1, such as the Ethernet type, can appear; -1 means no context or no active
                // network.
                netType = info.getType();
            }
        }
        return netType;
    }

    public static String getWifiSsid(Context context) {
        String result = "<unknown ssid>";
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String ssid = wifiInfo.getSSID();
                    if (!TextUtils.isEmpty(ssid)) {
                        // Android reports SSIDs wrapped in double quotes; they are stripped so
                        // "\"Home\"" becomes Home, while a value of two characters or fewer is
                        // returned as given.
                        if (ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                            result = ssid.substring(1, ssid.length() - 1);
                        } else {
                            result = ssid;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取ap address,路由器 的ip地址
     */
    public static String getRouterIp(Context context) {
        if (context == null) {
            Logger.warning("getRouterIp with a null context");
            return null;
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo.gateway == 0) {
                return null;
            }
            // formatIpAddress reads the int in little-endian byte order, so 0x0101A8C0 becomes
            // 192.168.1.1.
            return Formatter.formatIpAddress(dhcpInfo.gateway);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取当前局域网的bssid
     */
    public static String getBssid(Context context) {
        if (context == null) {
            Logger.warning("getBSSID with a null context");
            return "";
        }
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return "";
        }
        WifiInfo info = wifi.getConnectionInfo();
        if (info == null) {
            return "";
        }
        String bssid = info.getBSSID();
        if (bssid == null) {
            return "";
        }
        // Colons are removed and letters lowered, so AA:BB:CC:DD:EE:FF becomes aabbccddeeff; every
        // early exit returns "".
        return bssid.replace(":", "").toLowerCase();
    }

    public static void openMulticastLock(Context ctx) {
        if (ctx == null) {
            Logger.info("uSDK start opened multicast fail!context is null");
            return;
        }
        WifiManager manager =
                (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // A lock is created and acquired only when none exists, so a second call before release
        // does nothing and acquisitions do not stack.
        if (multicastLock == null) {
            multicastLock = manager.createMulticastLock("multicast.test");
            multicastLock.acquire();

            Logger.debug("uSDK start opened multicast!");
        }
    }

    public static void releaseMulticastLock() {
        if (multicastLock != null) {
            // Releasing only when isHeld is true avoids releasing a lock that is no longer held;
            // the reference is dropped either way.
            if (multicastLock.isHeld()) {
                multicastLock.release();
            }
            multicastLock = null;
        }
    }

    /**
     * 域名转ip
     * dns转换
     */
    public static String resolveIpByName(String hostname) {

        Logger.debug("resolveIpByName " + hostname);
        if (hostname == null || hostname.length() == 0) {
            Logger.debug("resolveIpByName hostname is null or length is 0");
            return null;
        }
        InetAddress ip = null;
        try {

            // A literal IP string is parsed without a lookup; a hostname triggers a DNS query that
            // blocks the calling thread until it ends.
            ip = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            return null;
        } finally {
            Logger.info("resolveIpByName " + ip);
        }

        if (ip == null) {
            return null;
        }
        return ip.getHostAddress();
    }

    /**
     * 检查当前手机的wifi ap 是否可用
     */
    public static boolean isWifiApEnabled(Context context) {
        if (context == null) {
            Logger.info("uSDK checkWifiApEnabled fail!context is null");
            return false;
        }
        boolean isWifiAp = false;
        WifiManager wifiService =
                (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
        Method isWifiApEnabledMethod;
        try {
            // isWifiApEnabled is not part of the public WifiManager API, so it is looked up by
            // reflection; a missing method, denied access or null service ends in false.
            isWifiApEnabledMethod =
                    wifiService.getClass().getMethod("isWifiApEnabled");
            isWifiAp = (Boolean) isWifiApEnabledMethod.invoke(wifiService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isWifiAp;
    }

}

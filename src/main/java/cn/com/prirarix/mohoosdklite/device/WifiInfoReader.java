/*
 * Wraps the system WifiManager and a WifiInfo snapshot taken once at construction. getMacAddress
 * and getIpAddress answer from that snapshot, except that on API 23 and up the MAC comes from the
 * wlan0 network interface through the static getWifiMacAddress.
 */
package cn.com.prirarix.mohoosdklite.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiInfoReader {
    public int level = -1;// 信号强度
    private int channel = -1;
    private int frequency = -1;
    private int width = -1;
    private Context context;
    private String ssid = "";

    private Map<String, Integer> ssidCounts;
    private Map<String, Integer> bssidCounts;
    private WifiManager wifiManager;
    private int counter;
    private WifiInfo wifiInfo;
    private boolean scanned = false;
    private StringBuilder buffer = new StringBuilder();

    public WifiInfoReader(Context context) {
        this.context = context;
        this.ssidCounts = new HashMap<>();
        this.bssidCounts = new HashMap<>();

        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Captured once, so later connection changes are not reflected in getIpAddress.
        this.wifiInfo = this.wifiManager.getConnectionInfo();
        this.counter = 0;
    }

    /**
     * Finds the interface named wlan0, ignoring case, and prints each hardware-address byte as two
     * uppercase hex digits joined by colons, so bytes 0x0A and 0xFF give "0A:FF". A wlan0 without
     * a hardware address returns one fixed string; no wlan0, or any exception, returns another.
     */
    public static String getWifiMacAddress() {

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes != null) {
                        StringBuilder builder = new StringBuilder();
                        for (byte mac : macBytes) {
                            builder.append(String.format("%02X:", mac));
                        }

                        if (builder.length() > 0) {
                            builder.deleteCharAt(builder.length() - 1);
                        }

                        return builder.toString();
                    } else {
                        return "02:06:20:00:00:00";
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.debug("QQ", "getWifiMacAddressM failed");
        }
        return "02:00:00:00:00:00";
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public String getMacAddress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getWifiMacAddress();
        }

        // Below API 23, a missing snapshot yields the literal "NULL".
        if (wifiInfo == null)
            return "NULL";
        else
            return wifiInfo.getMacAddress();
    }

    public int getIpAddress() {
        if (wifiInfo == null)
            return 0;
        else
            return wifiInfo.getIpAddress();
    }
}

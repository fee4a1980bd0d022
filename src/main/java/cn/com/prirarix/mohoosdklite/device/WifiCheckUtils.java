/*
 * Static helpers for a WiFi check of the current connection: they classify a frequency into a band
 * number and fill WifiCheckResult and WifiCheckSummary from WifiManager connection and DHCP data.
 * They also parse a JSON scan list into ScanResultInfo objects, decide whether two BSSIDs belong
 * to the same access point, and check whether the neighbour and co-channel lists are empty. The
 * methods are independent and share no state beyond the date format.
 */
package cn.com.prirarix.mohoosdklite.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import cn.com.prirarix.mohoosdklite.common.ScanResultInfo;
import cn.com.prirarix.mohoosdklite.common.WifiCheckResult;
import cn.com.prirarix.mohoosdklite.common.WifiCheckSummary;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jaredrummler.android.device.DeviceName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WifiCheckUtils {

    /**
     * Pattern for the check time stamped in buildCheckResult.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The thresholds are frequencies in MHz: 2412 → 1, 5180 → 2, 5500 → 3, 5745 → 4. Exactly 2500
     * falls through to 1.
     */
    public static int classifyBand(int frequency) {

        if (frequency < 2500) {
            return 1;
        } else if ((frequency > 2500 && frequency <= 5000)) {
            return 1;
        } else if (frequency > 5000 && frequency <= 5320) {
            return 2;
        } else if (frequency > 5320 && frequency < 5745) {
            return 3;
        } else if (frequency >= 5745) {
            return 4;
        }
        return 1;
    }

    /**
     * Reads the live connection and DHCP info on each call; dns1 is always set, dns2 only when
     * nonzero.
     */
    public static WifiCheckResult buildCheckResult(Context mContext, WifiManager mWifiManager) {
        WifiCheckResult wifiCheckResult = new WifiCheckResult();
        wifiCheckResult.setSsid(ChannelUtil.stripQuotes(mWifiManager.getConnectionInfo().getSSID()));
        wifiCheckResult.setIp(ChannelUtil.intToIp(mWifiManager.getDhcpInfo().ipAddress));
        wifiCheckResult.setBssid(mWifiManager.getConnectionInfo().getBSSID());
        wifiCheckResult.setCheckTime(dateFormat.format(new Date()));
        // Must follow setBssid, since the manufacturer lookup reads the BSSID back from the
        // result.
        wifiCheckResult.setApOui(OuiManager.getInstance().getManufacturer(mContext, wifiCheckResult.getBssid(), false));
        wifiCheckResult.setMobileModel(DeviceName.getDeviceName());
        wifiCheckResult.setDnsIp(ChannelUtil.intToIp(mWifiManager.getDhcpInfo().dns1));
        if (mWifiManager.getDhcpInfo().dns2 != 0) {
            wifiCheckResult.setDnsIp2(ChannelUtil.intToIp(mWifiManager.getDhcpInfo().dns2));
        }
        return wifiCheckResult;
    }

    /**
     * Expects a JSON array of objects with ssid, bssid, frequency, channelWidth and level; the
     * frequency value is what goes to setChannel, and getIntValue gives 0 where a numeric key is
     * absent.
     */
    public static List<ScanResultInfo> parseScanList(String scanListStr) {
        JSONArray jsonarray = JSONArray.parseArray(scanListStr);

        List<ScanResultInfo> apList = new ArrayList<>();

        for (int i = 0; i < jsonarray.size(); i++) {
            JSONObject jsonobject = jsonarray.getJSONObject(i);
            ScanResultInfo scanResult = new ScanResultInfo();
            scanResult.ssid = jsonobject.getString("ssid");
            scanResult.bssid = jsonobject.getString("bssid");
            scanResult.setChannel(jsonobject.getIntValue("frequency"));
            scanResult.setWidth(jsonobject.getIntValue("channelWidth"));
            scanResult.setRssi(jsonobject.getIntValue("level"));
            apList.add(scanResult);
        }

        return apList;
    }

    /**
     * Empty or null BSSIDs never match, and equal non-empty strings always do. For two
     * 17-character BSSIDs the text between the first and last octets is also compared, so
     * "aa:11:22:33:44:bb" gives "11:22:33:44". A match there counts only if the channels differ by
     * at most 5, so 36 and 40 pass but 36 and 44 do not.
     */
    public static boolean isSameAp(Context mContext, String prevBssid, String currentBssid, int prevChannel, int currentChannel) {
        boolean isSameMac = false;
        if (TextUtils.isEmpty(prevBssid)
                || TextUtils.isEmpty(currentBssid)) {
            return false;
        }
        if (prevBssid.length() == "xx:xx:xx:xx:xx:xx".length()
                && currentBssid.length() == prevBssid.length()) {
            String mac1 = prevBssid.substring(3,
                    prevBssid.length() - 3);
            String mac2 = currentBssid.substring(3,
                    currentBssid.length() - 3);
            if (mac1.equals(mac2)) {
                // 判断当前信道和连接信道是否在5个信道范围内
                if (currentChannel <= (prevChannel + 5) && currentChannel >= (prevChannel - 5)) {
                    isSameMac = true;
                }
            }
            if (prevBssid.equals(currentBssid)) {
                isSameMac = true;
            }
        } else {
            if (prevBssid.equals(currentBssid)) {
                isSameMac = true;
            }
        }

        return isSameMac;
    }

    /**
     * Only the emptiness of each list matters: the result is true when both are null or empty. A
     * list made only of dashes, such as "--", splits into no parts and also counts as empty.
     */
    public static boolean hasNoInterference(WifiCheckResult wifiCheckResult) {
        int neighborSize = 0;
        int coChannelSize = 0;

        String neighbour = wifiCheckResult.getNeighbourList();
        if (!TextUtils.isEmpty(neighbour)) {
            neighborSize = neighbour.split("-").length;
        }

        String cochannel = wifiCheckResult.getCoChannelList();
        if (!TextUtils.isEmpty(cochannel)) {
            coChannelSize = cochannel.split("-").length;
        }

        if (neighborSize == 0 && coChannelSize == 0) {
            return true;
        } else {
            return false;
        }
    }

    public enum LogoType {
        LOGO_BASE, LOGO_SIGNAL, LOGO_INTERFERE, LOGO_ANALYSIS, LOGO_ASSOCIATION, LOGO_WEB, LOGO_GATEWAY, LOGO_DNS, LOGO_SPEED, LOGO_TERMINALS, LOGO_ENCRYPTION, LOGO_SECURITY, LOGO_DIAG
    }

    /**
     * Fills the same connection fields as buildCheckResult, but without the check time or DNS
     * addresses.
     */
    public static WifiCheckSummary buildCheckSummary(Context mContext, WifiManager mWifiManager) {
        WifiCheckSummary wifiCheckSummary = new WifiCheckSummary();
        wifiCheckSummary.setSsid(ChannelUtil.stripQuotes(mWifiManager.getConnectionInfo().getSSID()));
        wifiCheckSummary.setIp(ChannelUtil.intToIp(mWifiManager.getDhcpInfo().ipAddress));
        wifiCheckSummary.setBssid(mWifiManager.getConnectionInfo().getBSSID());
        wifiCheckSummary.setApOui(OuiManager.getInstance().getManufacturer(mContext, wifiCheckSummary.getBssid(), false));
        wifiCheckSummary.setMobileModel(DeviceName.getDeviceName());
        return wifiCheckSummary;
    }
}

/*
 * Holds the thresholds, counts, timeouts and target address lists for a set of Wi-Fi checks, and
 * keeps them in the private SharedPreferences file "WifiCheckConfig". readConfig builds an
 * instance by reading each field from a key named exactly like the field, falling back to a
 * built-in default when the key is absent. writeConfig writes every field back under the same
 * keys. The constructor is private, so instances come from readConfig; callers adjust them through
 * the setters and then pass them to writeConfig.
 */
package cn.com.prirarix.mohoosdklite.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiCheckConfig {
    /**
     * These public constants are fixed values for other code to read; they are never written to or
     * read from preferences.
     */
    public static final int ADJACENT_CHANNEL_STRONG_INTERFERE_NUM = 2;
    public static final int ASSOCIATION_SCORE_TOTAL = 20;
    /**
     * Each private value in this block equals the literal default that readConfig passes for the
     * matching key, for example SIGNAL_THR -70 for mTestParamSignalThr. readConfig uses the
     * literals, so changing a default means editing both places.
     */
    private static final int ASSOC_THR = 5000;

    private static final int ASSOC_TIMEOUT = 7000;
    private static final int ASSOC_TIMES = 2;
    public static final String DNS_TEST_IP = "203.0.113.17";
    public static final String DNS_TEST_WEB = "dnstest.example";
    public static final int IMPACT_USER_NUMBER = 128;
    public static final int INTERFERE_SCORE_TOTAL = 40;
    public static final int INTERFERE_THRESHOLD = -82;
    private static final boolean IS_UPLOAD_TEST = true;
    private static final int NEIB_FREQ_RSSI_THR = -55;
    private static final int NEIB_FREQ_THR = 10;
    private static final int PING_BYTES = 64;
    private static final float PING_DELAY = 80.0f;
    private static final float PING_LOSS = 3.0f;
    private static final int PING_TIMES = 5;
    public static final int RSSI_SCORE_TOTAL = 40;
    public static final int RSSI_TEST_TIMES = 5;
    private static final int SAME_FREQ_RSSI_THR = -50;
    private static final int SAME_FREQ_THR = 5;
    private static final int SIGNAL_THR = -70;
    private static final float SPEED_DOWNLOAD_THR = 3072.0f;
    private static final int SPEED_DURATION = 6;
    private static final int SPEED_TIMES = 1;
    private static final float SPEED_UPLOAD_THR = 384.0f;
    public static final int STRONG_SAME_NAME_SAME_CHANNEL_INTERFERE = 2;
    public static final int WEAK_RSSI = -80;
    private static final int WEB_DELAY = 6000;
    private static final int WEB_TIMEOUT = 15000;
    /**
     * Same text as the file name that readConfig and writeConfig pass as a literal.
     */
    private static final String WIFI_CHECK_CONFIG = "WifiCheckConfig";
    /**
     * One field per preference key; the key string is the field name itself.
     */
    private int mTestParamAssocTimeThr;
    private int mTestParamAssocTimeout;
    private int mTestParamAssocTimes;
    private boolean mTestParamIsUploadTest;
    private int mTestParamNeibFreqRssiThr;
    private int mTestParamNeibFreqThr;
    /**
     * The ping and web address lists are stored as string sets, so they come back without their
     * order and with duplicates removed.
     */
    private List<String> mTestParamPingAddr;
    private int mTestParamPingBytes;
    private float mTestParamPingDelay;
    private float mTestParamPingLossRate;
    private int mTestParamPingTimes;
    private int mTestParamSameFreqRssiThr;
    private int mTestParamSameFreqThr;
    private int mTestParamSignalThr;
    private float mTestParamSpeedTestDownloadThr;
    private int mTestParamSpeedTestDuration;
    private int mTestParamSpeedTestTimes;
    private float mTestParamSpeedTestUploadThr;
    private List<String> mTestParamWebAddr;
    private int mTestParamWebDelay;
    private int mTestParamWebTimeout;

    /**
     * Fields stay at Java defaults until readConfig assigns them.
     */
    private WifiCheckConfig() {
    }

    /**
     * SharedPreferences.apply updates the in-memory preferences at once, so a readConfig right
     * after writeConfig in the same process sees the new values.
     */
    public static WifiCheckConfig readConfig(Context context) {
        // The default ping targets are the two entries "gateway" and "dns"; the default web list
        // holds a single host.
        Set<String> defaultAddr = new HashSet();
        defaultAddr.add("gateway");
        defaultAddr.add("dns");
        Set<String> web_addr = new HashSet();
        web_addr.add("www.baidu.com");
        WifiCheckConfig config = new WifiCheckConfig();
        SharedPreferences pref = context.getSharedPreferences("WifiCheckConfig", Context.MODE_PRIVATE);
        config.setmTestParamSignalThr(pref.getInt("mTestParamSignalThr", -70));
        // The set from getStringSet is copied into an ArrayList. This keeps later list changes
        // away from the set the preferences returned, which Android says must not be modified. The
        // list order follows the set's iteration order.
        config.setmTestParamPingAddr(new ArrayList(pref.getStringSet("mTestParamPingAddr", defaultAddr)));
        config.setmTestParamPingBytes(pref.getInt("mTestParamPingBytes", 64));
        config.setmTestParamPingTimes(pref.getInt("mTestParamPingTimes", 5));
        config.setmTestParamPingDelay(pref.getFloat("mTestParamPingDelay", 80.0f));
        config.setmTestParamPingLossRate(pref.getFloat("mTestParamPingLossRate", 3.0f));
        config.setmTestParamWebAddr(new ArrayList(pref.getStringSet("mTestParamWebAddr", web_addr)));
        config.setmTestParamWebTimeout(pref.getInt("mTestParamWebTimeout", 15000));
        config.setmTestParamWebDelay(pref.getInt("mTestParamWebDelay", 6000));
        config.setmTestParamIsUploadTest(pref.getBoolean("mTestParamIsUploadTest", true));
        config.setmTestParamSpeedTestTimes(pref.getInt("mTestParamSpeedTestTimes", 1));
        config.setmTestParamSpeedTestDuration(pref.getInt("mTestParamSpeedTestDuration", 6));
        config.setmTestParamSpeedTestUploadThr(pref.getFloat("mTestParamSpeedTestUploadThr", 384.0f));
        config.setmTestParamSpeedTestDownloadThr(pref.getFloat("mTestParamSpeedTestDownloadThr", 3072.0f));
        config.setmTestParamSameFreqThr(pref.getInt("mTestParamSameFreqThr", 5));
        config.setmTestParamSameFreqRssiThr(pref.getInt("mTestParamSameFreqRssiThr", -50));
        config.setmTestParamNeibFreqThr(pref.getInt("mTestParamNeibFreqThr", 10));
        config.setmTestParamNeibFreqRssiThr(pref.getInt("mTestParamNeibFreqRssiThr", -55));
        config.setmTestParamAssocTimes(pref.getInt("mTestParamAssocTimes", 2));
        config.setmTestParamAssocTimeout(pref.getInt("mTestParamAssocTimeout", 7000));
        config.setmTestParamAssocTimeThr(pref.getInt("mTestParamAssocTimeThr", 5000));
        return config;
    }

    /**
     * All fields go through one editor; apply writes to disk asynchronously and returns no result,
     * so a failed disk write is not reported to the caller.
     */
    public static void writeConfig(Context context, WifiCheckConfig config) {
        SharedPreferences.Editor editor = context.getSharedPreferences("WifiCheckConfig", Context.MODE_PRIVATE).edit();
        editor.putInt("mTestParamSignalThr", config.mTestParamSignalThr);
        // Passing null to putStringSet removes the key, so the next readConfig falls back to the
        // default set.
        if (config.mTestParamPingAddr == null) {
            editor.putStringSet("mTestParamPingAddr", null);
        } else {
            // Converted to a HashSet because preferences store string sets; duplicate addresses
            // collapse and the order is lost.
            editor.putStringSet("mTestParamPingAddr", new HashSet(config.mTestParamPingAddr));
        }
        editor.putInt("mTestParamPingBytes", config.mTestParamPingBytes);
        editor.putInt("mTestParamPingTimes", config.mTestParamPingTimes);
        editor.putFloat("mTestParamPingDelay", config.mTestParamPingDelay);
        editor.putFloat("mTestParamPingLossRate", config.mTestParamPingLossRate);
        if (config.mTestParamWebAddr == null) {
            editor.putStringSet("mTestParamWebAddr", null);
        } else {
            editor.putStringSet("mTestParamWebAddr", new HashSet(config.mTestParamWebAddr));
        }
        editor.putInt("mTestParamWebTimeout", config.mTestParamWebTimeout);
        editor.putInt("mTestParamWebDelay", config.mTestParamWebDelay);
        editor.putBoolean("mTestParamIsUploadTest", config.mTestParamIsUploadTest);
        editor.putInt("mTestParamSpeedTestTimes", config.mTestParamSpeedTestTimes);
        editor.putInt("mTestParamSpeedTestDuration", config.mTestParamSpeedTestDuration);
        editor.putFloat("mTestParamSpeedTestUploadThr", config.mTestParamSpeedTestUploadThr);
        editor.putFloat("mTestParamSpeedTestDownloadThr", config.mTestParamSpeedTestDownloadThr);
        editor.putInt("mTestParamSameFreqThr", config.mTestParamSameFreqThr);
        editor.putInt("mTestParamSameFreqRssiThr", config.mTestParamSameFreqRssiThr);
        editor.putInt("mTestParamNeibFreqThr", config.mTestParamNeibFreqThr);
        editor.putInt("mTestParamNeibFreqRssiThr", config.mTestParamNeibFreqRssiThr);
        editor.putInt("mTestParamAssocTimes", config.mTestParamAssocTimes);
        editor.putInt("mTestParamAssocTimeout", config.mTestParamAssocTimeout);
        editor.putInt("mTestParamAssocTimeThr", config.mTestParamAssocTimeThr);
        editor.apply();
    }

    public int getmTestParamAssocTimeThr() {
        return this.mTestParamAssocTimeThr;
    }

    public int getmTestParamAssocTimeout() {
        return this.mTestParamAssocTimeout;
    }

    public int getmTestParamAssocTimes() {
        return this.mTestParamAssocTimes;
    }

    public int getmTestParamNeibFreqRssiThr() {
        return this.mTestParamNeibFreqRssiThr;
    }

    public int getmTestParamNeibFreqThr() {
        return this.mTestParamNeibFreqThr;
    }

    /**
     * Returns this instance's own list, so changes made through it alter the config that a later
     * writeConfig saves.
     */
    public List<String> getmTestParamPingAddr() {
        return this.mTestParamPingAddr;
    }

    public int getmTestParamPingBytes() {
        return this.mTestParamPingBytes;
    }

    public float getmTestParamPingDelay() {
        return this.mTestParamPingDelay;
    }

    public float getmTestParamPingLossRate() {
        return this.mTestParamPingLossRate;
    }

    public int getmTestParamPingTimes() {
        return this.mTestParamPingTimes;
    }

    public int getmTestParamSameFreqRssiThr() {
        return this.mTestParamSameFreqRssiThr;
    }

    public int getmTestParamSameFreqThr() {
        return this.mTestParamSameFreqThr;
    }

    public int getmTestParamSignalThr() {
        return this.mTestParamSignalThr;
    }

    public float getmTestParamSpeedTestDownloadThr() {
        return this.mTestParamSpeedTestDownloadThr;
    }

    public int getmTestParamSpeedTestDuration() {
        return this.mTestParamSpeedTestDuration;
    }

    public int getmTestParamSpeedTestTimes() {
        return this.mTestParamSpeedTestTimes;
    }

    public float getmTestParamSpeedTestUploadThr() {
        return this.mTestParamSpeedTestUploadThr;
    }

    public List<String> getmTestParamWebAddr() {
        return this.mTestParamWebAddr;
    }

    public int getmTestParamWebDelay() {
        return this.mTestParamWebDelay;
    }

    public int getmTestParamWebTimeout() {
        return this.mTestParamWebTimeout;
    }

    public boolean ismTestParamIsUploadTest() {
        return this.mTestParamIsUploadTest;
    }

    public void setmTestParamAssocTimeThr(int assocThr) {
        this.mTestParamAssocTimeThr = assocThr;
    }

    public void setmTestParamAssocTimeout(int assocTimeout) {
        this.mTestParamAssocTimeout = assocTimeout;
    }

    public void setmTestParamAssocTimes(int assocTimes) {
        this.mTestParamAssocTimes = assocTimes;
    }

    public void setmTestParamIsUploadTest(boolean isUploadTest) {
        this.mTestParamIsUploadTest = isUploadTest;
    }

    public void setmTestParamNeibFreqRssiThr(int neibFreqRssiThr) {
        this.mTestParamNeibFreqRssiThr = neibFreqRssiThr;
    }

    public void setmTestParamNeibFreqThr(int neibFreqThr) {
        this.mTestParamNeibFreqThr = neibFreqThr;
    }

    /**
     * Keeps the caller's list reference rather than a copy; a null list makes writeConfig remove
     * the key.
     */
    public void setmTestParamPingAddr(List<String> pingAddr) {
        this.mTestParamPingAddr = pingAddr;
    }

    public void setmTestParamPingBytes(int pingBytes) {
        this.mTestParamPingBytes = pingBytes;
    }

    public void setmTestParamPingDelay(float pingDelay) {
        this.mTestParamPingDelay = pingDelay;
    }

    public void setmTestParamPingLossRate(float pingLossRate) {
        this.mTestParamPingLossRate = pingLossRate;
    }

    public void setmTestParamPingTimes(int pingTimes) {
        this.mTestParamPingTimes = pingTimes;
    }

    public void setmTestParamSameFreqRssiThr(int sameFreqRssiThr) {
        this.mTestParamSameFreqRssiThr = sameFreqRssiThr;
    }

    public void setmTestParamSameFreqThr(int sameFreqThr) {
        this.mTestParamSameFreqThr = sameFreqThr;
    }

    public void setmTestParamSignalThr(int signalThr) {
        this.mTestParamSignalThr = signalThr;
    }

    public void setmTestParamSpeedTestDownloadThr(float speedTestDownloadThr) {
        this.mTestParamSpeedTestDownloadThr = speedTestDownloadThr;
    }

    public void setmTestParamSpeedTestDuration(int speedTestDuration) {
        this.mTestParamSpeedTestDuration = speedTestDuration;
    }

    public void setmTestParamSpeedTestTimes(int speedTestTimes) {
        this.mTestParamSpeedTestTimes = speedTestTimes;
    }

    public void setmTestParamSpeedTestUploadThr(float speedTestUploadThr) {
        this.mTestParamSpeedTestUploadThr = speedTestUploadThr;
    }

    /**
     * As with the ping list, the reference is kept, and a null list makes writeConfig remove the
     * key.
     */
    public void setmTestParamWebAddr(List<String> webAddr) {
        this.mTestParamWebAddr = webAddr;
    }

    public void setmTestParamWebDelay(int webDelay) {
        this.mTestParamWebDelay = webDelay;
    }

    public void setmTestParamWebTimeout(int webTimeout) {
        this.mTestParamWebTimeout = webTimeout;
    }
}

/*
 * Accumulates the running check's measurements in final ArrayLists and plain scalar fields. Each
 * add method appends one boxed value, so list order is insertion order. The list getters return
 * the live list, not a copy, so a listener that keeps a list sees later additions, and one that
 * edits it changes the summary. None of the lists is synchronized, so iterating one on another
 * thread while values are still being added can miss entries or throw
 * ConcurrentModificationException.
 */
package cn.com.prirarix.mohoosdklite.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The running check's measurements, handed to the listener with each progress step. The lists
 * grow in the order the measurements are taken; each scan round adds one entry to every channel
 * list, and each ping one entry to every ping list.
 */
public class WifiCheckSummary {
    /**
     * All lists are created with the object and never replaced, so getters never return null; a
     * measurement that has not run shows as an empty list.
     */
    private final List<Long> webDelay = new ArrayList<>();
    private final List<Float> pingDelayList = new ArrayList<>();
    private final List<Float> pingMaxList = new ArrayList<>();
    private final List<Float> pingMinList = new ArrayList<>();
    private final List<Integer> pingReceiveList = new ArrayList<>();
    private final List<Float> pingLossRateList = new ArrayList<>();
    /**
     * Has no add method; entries go in through the list that getPingAddrList returns, which is the
     * field itself.
     */
    private final List<String> pingAddrList = new ArrayList<>();
    private final List<Integer> signalList = new ArrayList<>();
    private final List<Integer> sameFreq = new ArrayList<>();
    private final List<Integer> sameFreqRssi = new ArrayList<>();
    private final List<Integer> sameFreqDiffSsid = new ArrayList<>();
    private final List<Integer> sameFreqSameSsid = new ArrayList<>();
    private final List<Integer> sameSsid15DB = new ArrayList<>();
    private final List<Integer> neibFreq = new ArrayList<>();
    private final List<Integer> neibFreqRssi = new ArrayList<>();
    private final List<Long> assocTime = new ArrayList<>();
    /**
     * Flags start false, so a summary sent before the security steps ran reports no attack and no
     * encryption.
     */
    private boolean encrypt;
    private boolean arpAttacked;
    private boolean dnsAttacked;
    private boolean interfereOk;
    /**
     * Text fields stay null until set; a progress step sent early can carry null for any of them.
     */
    private String dnsParseIp1;
    private String progress;
    private String buddyList;
    private String apOui;
    private String ssid;
    private String ip;
    private String bssid;
    private String mobileModel;
    /**
     * Speeds are doubles starting at 0.0, unlike the String speeds of WifiCheckResult, so moving a
     * value there needs a conversion.
     */
    private double downloadSpeed;
    private double uploadSpeed;
    private int speedDelay;
    /**
     * Scores start at 0 and only have setters here; no range is checked.
     */
    private int expScore;
    private int safetyScore;
    private int signalScore;

    /**
     * Each call appends one value; calling twice for the same step records it twice, since nothing
     * removes duplicates.
     */
    public void addWebDelay(long value) {
        webDelay.add(value);
    }

    public List<Long> getWebDelay() {
        return webDelay;
    }

    public void addPingDelay(float value) {
        pingDelayList.add(value);
    }

    public List<Float> getPingDelayList() {
        return pingDelayList;
    }

    public void addPingMax(float value) {
        pingMaxList.add(value);
    }

    public List<Float> getPingMaxList() {
        return pingMaxList;
    }

    public void addPingMin(float value) {
        pingMinList.add(value);
    }

    public List<Float> getPingMinList() {
        return pingMinList;
    }

    public void addPingReceive(int value) {
        pingReceiveList.add(value);
    }

    public List<Integer> getPingReceiveList() {
        return pingReceiveList;
    }

    public void addPingLossRate(float value) {
        pingLossRateList.add(value);
    }

    public List<Float> getPingLossRateList() {
        return pingLossRateList;
    }

    public List<String> getPingAddrList() {
        return pingAddrList;
    }

    public void addSignal(int value) {
        signalList.add(value);
    }

    public List<Integer> getSignalList() {
        return signalList;
    }

    public void addSameFreq(int value) {
        sameFreq.add(value);
    }

    public List<Integer> getSameFreq() {
        return sameFreq;
    }

    public void addSameFreqRssi(int value) {
        sameFreqRssi.add(value);
    }

    /**
     * Returns the whole list built by addSameFreqRssi, not one maximum value; picking the largest
     * is left to the reader.
     */
    public List<Integer> getSameFreqRssiMax() {
        return sameFreqRssi;
    }

    public void addSameFreqDiffSsid(int value) {
        sameFreqDiffSsid.add(value);
    }

    public void addSameFreqSameSsid(int value) {
        sameFreqSameSsid.add(value);
    }

    public List<Integer> getSameFreqSameSsid() {
        return sameFreqSameSsid;
    }

    public void addSameSsid15DB(int value) {
        sameSsid15DB.add(value);
    }

    public List<Integer> getSameSsid15DB() {
        return sameSsid15DB;
    }

    public void addNeibFreq(int value) {
        neibFreq.add(value);
    }

    public List<Integer> getNeibFreq() {
        return neibFreq;
    }

    public void addNeibFreqRssi(int value) {
        neibFreqRssi.add(value);
    }

    /**
     * Same as getSameFreqRssiMax: the full list from addNeibFreqRssi.
     */
    public List<Integer> getNeibFreqRssiMax() {
        return neibFreqRssi;
    }

    /**
     * Takes a long, so association times are kept without truncation; the unit is whatever the
     * caller measures in.
     */
    public void addAssocTime(long value) {
        assocTime.add(value);
    }

    public List<Long> getAssocTime() {
        return assocTime;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public boolean isArpAttacked() {
        return arpAttacked;
    }

    public void setArpAttacked(boolean arpAttacked) {
        this.arpAttacked = arpAttacked;
    }

    public boolean isDnsAttacked() {
        return dnsAttacked;
    }

    public void setDnsAttacked(boolean dnsAttacked) {
        this.dnsAttacked = dnsAttacked;
    }

    public void setInterfereOk(boolean interfereOk) {
        this.interfereOk = interfereOk;
    }

    public String getDnsParseIp1() {
        return dnsParseIp1;
    }

    public void setDnsParseIp1(String dnsParseIp1) {
        this.dnsParseIp1 = dnsParseIp1;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public void setBuddyList(String buddyList) {
        this.buddyList = buddyList;
    }

    public String getApOui() {
        return apOui;
    }

    public void setApOui(String apOui) {
        this.apOui = apOui;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setMobileModel(String mobileModel) {
        this.mobileModel = mobileModel;
    }

    public double getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(double downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public double getUploadSpeed() {
        return uploadSpeed;
    }

    public void setUploadSpeed(double uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    public int getSpeedDelay() {
        return speedDelay;
    }

    public void setSpeedDelay(int speedDelay) {
        this.speedDelay = speedDelay;
    }

    public void setExpScore(int expScore) {
        this.expScore = expScore;
    }

    public void setSafetyScore(int safetyScore) {
        this.safetyScore = safetyScore;
    }

    public void setSignalScore(int signalScore) {
        this.signalScore = signalScore;
    }
}

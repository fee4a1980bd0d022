/*
 * Holds one check's values in plain mutable fields behind getters and setters; no method
 * validates, converts, derives or copies anything, so each setter stores exactly the value or
 * reference it is given and each getter returns it unchanged. Text fields start as null, numbers
 * as 0 and primitive flags as false, with two exceptions: the speed strings start as "0", and
 * interfereOk is a boxed Boolean that starts as false. No method is synchronized, so a record
 * filled on one thread and read on another needs the caller's own ordering.
 */
package cn.com.prirarix.mohoosdklite.common;

import com.alibaba.fastjson.JSONObject;

/**
 * One check's record: the row kept in WifiCheckNew.db (see WifiCheckDbHelper) and the flags and
 * report items that WifiCheckManager sets while it builds the report.
 */
public class WifiCheckResult {
    /**
     * Row key of the stored record; a long field starts at 0, so a record that was never given an
     * id carries 0.
     */
    private long id;
    /**
     * Network names and addresses are stored in whatever form the caller passes; nothing here
     * applies IpUtils.formatMac, so a BSSID keeps its dashes or lower case unless it is formatted
     * before setBssid is called.
     */
    private String ssid;
    private String bssid;
    private String ip;
    /**
     * Kept as text, so its format is the caller's choice; sorting records by this string orders
     * them by time only when that format sorts lexically, such as year first with zero-padded
     * parts.
     */
    private String checkTime;
    private String apOui;
    private String mobileModel;
    /**
     * Two independent DNS fields; either can remain null if never set, and neither setter looks at
     * the other.
     */
    private String dnsIp;
    private String dnsIp2;
    private String publicIp;
    private String isp;
    /**
     * Summary strings of the report; they stay null until set, so code that prints them must
     * handle null.
     */
    private String overall;
    private String totalRate;
    /**
     * The summary is held as text rather than as a WifiCheckSummary; changes made to a summary
     * object after this string was produced do not appear here.
     */
    private String jsonSummary;
    /**
     * List-like data is stored as single strings, not collections; any splitting or parsing is up
     * to the code that reads them.
     */
    private String buddyList;
    private String neighbourList;
    private String coChannelList;
    private String scanResultList;
    private String capabilities;
    private String location;
    private String locAddress;
    /**
     * Per-area verdict texts, kept apart from the integer scores below; setting a score does not
     * touch its text, or the reverse.
     */
    private String safety;
    private String signalResult;
    private String expResult;
    private String safetyResult;
    private String result;
    /**
     * Starts as "0" rather than null, so a record whose speed test never ran still gives a
     * parsable number: Double.parseDouble(getSpeed()) yields 0.0 instead of throwing.
     */
    private String speed = "0";
    private String uploadSpeed = "0";
    /**
     * Unlike the integer speedDelay in WifiCheckSummary, this is text; copying between the two
     * needs an explicit conversion such as String.valueOf.
     */
    private String speedDelay;
    /**
     * Scores default to 0 and no range is enforced here, so any int, negative included, is stored
     * as given.
     */
    private int signalScore;
    private int expScore;
    private int safetyScore;
    private int signalValue;
    /**
     * Channel and frequency are independent ints starting at 0; setting one does not update the
     * other, so a caller must set both.
     */
    private int channel;
    private int frequency;
    private int encryptType;
    private int bestChannel;
    /**
     * fastjson objects are stored by reference: a caller that keeps and edits the object it passed
     * to a setter changes this record too, and the getters return that same object.
     */
    private JSONObject rssiResult;
    private JSONObject interfereResult;
    private JSONObject associationResult;
    /**
     * Boxed, unlike the other flags: setInterfereOk(null) is accepted, after which isInterfereOk
     * returns null, and a caller that unboxes it into a boolean gets a NullPointerException.
     */
    private Boolean interfereOk = false;
    /**
     * Primitive flags start false, so a step whose flag was never set reads as not OK.
     */
    private boolean rssiOk;
    private boolean webOk;
    private boolean webAllZero;
    /**
     * The OK and disconnected flags are separate fields and nothing keeps them consistent; both
     * being false is also what a ping that never ran leaves behind.
     */
    private boolean pingGatewayOk;
    private boolean pingGatewayDisconnected;
    private boolean pingDnsDisconnected;
    private boolean speedOk;
    private boolean securityArpOk;
    private boolean encrypted;
    private boolean pingDnsOk;
    private boolean securityDnsOk;

    public void setId(long id) {
        this.id = id;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(String checkTime) {
        this.checkTime = checkTime;
    }

    public String getApOui() {
        return apOui;
    }

    public void setApOui(String apOui) {
        this.apOui = apOui;
    }

    public String getMobileModel() {
        return mobileModel;
    }

    public void setMobileModel(String mobileModel) {
        this.mobileModel = mobileModel;
    }

    public String getDnsIp() {
        return dnsIp;
    }

    public void setDnsIp(String dnsIp) {
        this.dnsIp = dnsIp;
    }

    public String getDnsIp2() {
        return dnsIp2;
    }

    public void setDnsIp2(String dnsIp2) {
        this.dnsIp2 = dnsIp2;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getOverall() {
        return overall;
    }

    public void setOverall(String overall) {
        this.overall = overall;
    }

    public String getTotalRate() {
        return totalRate;
    }

    public void setTotalRate(String totalRate) {
        this.totalRate = totalRate;
    }

    public String getJsonSummary() {
        return jsonSummary;
    }

    public void setJsonSummary(String jsonSummary) {
        this.jsonSummary = jsonSummary;
    }

    public String getBuddyList() {
        return buddyList;
    }

    public void setBuddyList(String buddyList) {
        this.buddyList = buddyList;
    }

    public String getNeighbourList() {
        return neighbourList;
    }

    public void setNeighbourList(String neighbourList) {
        this.neighbourList = neighbourList;
    }

    public String getCoChannelList() {
        return coChannelList;
    }

    public void setCoChannelList(String coChannelList) {
        this.coChannelList = coChannelList;
    }

    public String getScanResultList() {
        return scanResultList;
    }

    public void setScanResultList(String scanResultList) {
        this.scanResultList = scanResultList;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocAddress() {
        return locAddress;
    }

    public void setLocAddress(String locAddress) {
        this.locAddress = locAddress;
    }

    public String getSafety() {
        return safety;
    }

    public void setSafety(String safety) {
        this.safety = safety;
    }

    public String getSignalResult() {
        return signalResult;
    }

    public void setSignalResult(String signalResult) {
        this.signalResult = signalResult;
    }

    public String getExpResult() {
        return expResult;
    }

    public void setExpResult(String expResult) {
        this.expResult = expResult;
    }

    public String getSafetyResult() {
        return safetyResult;
    }

    public void setSafetyResult(String safetyResult) {
        this.safetyResult = safetyResult;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getUploadSpeed() {
        return uploadSpeed;
    }

    public void setUploadSpeed(String uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    public void setSpeedDelay(String speedDelay) {
        this.speedDelay = speedDelay;
    }

    public int getSignalScore() {
        return signalScore;
    }

    public void setSignalScore(int signalScore) {
        this.signalScore = signalScore;
    }

    public int getExpScore() {
        return expScore;
    }

    public void setExpScore(int expScore) {
        this.expScore = expScore;
    }

    public int getSafetyScore() {
        return safetyScore;
    }

    public void setSafetyScore(int safetyScore) {
        this.safetyScore = safetyScore;
    }

    public int getSignalValue() {
        return signalValue;
    }

    public void setSignalValue(int signalValue) {
        this.signalValue = signalValue;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public int getBestChannel() {
        return bestChannel;
    }

    public void setBestChannel(int bestChannel) {
        this.bestChannel = bestChannel;
    }

    public JSONObject getRssiResult() {
        return rssiResult;
    }

    public void setRssiResult(JSONObject rssiResult) {
        this.rssiResult = rssiResult;
    }

    public JSONObject getInterfereResult() {
        return interfereResult;
    }

    public void setInterfereResult(JSONObject interfereResult) {
        this.interfereResult = interfereResult;
    }

    public JSONObject getAssociationResult() {
        return associationResult;
    }

    public void setAssociationResult(JSONObject associationResult) {
        this.associationResult = associationResult;
    }

    public Boolean isInterfereOk() {
        return interfereOk;
    }

    public void setInterfereOk(Boolean interfereOk) {
        this.interfereOk = interfereOk;
    }

    public boolean isRssiOk() {
        return rssiOk;
    }

    public void setRssiOk(boolean rssiOk) {
        this.rssiOk = rssiOk;
    }

    public boolean isWebOk() {
        return webOk;
    }

    public void setWebOk(boolean webOk) {
        this.webOk = webOk;
    }

    public boolean isWebAllZero() {
        return webAllZero;
    }

    public void setWebAllZero(boolean webAllZero) {
        this.webAllZero = webAllZero;
    }

    public boolean isPingGatewayOk() {
        return pingGatewayOk;
    }

    public void setPingGatewayOk(boolean pingGatewayOk) {
        this.pingGatewayOk = pingGatewayOk;
    }

    public boolean isPingGatewayDisconnected() {
        return pingGatewayDisconnected;
    }

    public void setPingGatewayDisconnected(boolean pingGatewayDisconnected) {
        this.pingGatewayDisconnected = pingGatewayDisconnected;
    }

    public boolean isPingDnsDisconnected() {
        return pingDnsDisconnected;
    }

    public void setPingDnsDisconnected(boolean pingDnsDisconnected) {
        this.pingDnsDisconnected = pingDnsDisconnected;
    }

    public boolean isSpeedOk() {
        return speedOk;
    }

    public void setSpeedOk(boolean speedOk) {
        this.speedOk = speedOk;
    }

    public boolean isSecurityArpOk() {
        return securityArpOk;
    }

    public void setSecurityArpOk(boolean securityArpOk) {
        this.securityArpOk = securityArpOk;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Spelled isPingDNSOk while the setter is setPingDnsOk; both work on the same pingDnsOk field.
     */
    public boolean isPingDNSOk() {
        return pingDnsOk;
    }

    public void setPingDnsOk(boolean pingDnsOk) {
        this.pingDnsOk = pingDnsOk;
    }

    /**
     * Reads securityDnsOk, which setSecurityDnsOk writes despite the different capitalization.
     */
    public boolean isSecurityDNSOk() {
        return securityDnsOk;
    }

    public void setSecurityDnsOk(boolean securityDnsOk) {
        this.securityDnsOk = securityDnsOk;
    }
}

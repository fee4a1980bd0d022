/*
 * Holds one scanned access point: its BSSID, SSID, signal level, width code, and a channel field
 * that the scorer converts through channelFromFrequency.
 */
package cn.com.prirarix.mohoosdklite.common;

public class ScanResultInfo {
    public String bssid;
    public int channel;
    public int rssi;
    public String ssid;
    public int width;

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}

package cn.com.prirarix.mohoosdklite.common;

/**
 * Fields are public and read directly by ChannelInterferenceScorer; only channel, rssi and width
 * have setters.
 */
public class ScanResultInfo {
    public String bssid;
    public int channel;
    public int rssi;
    public String ssid;
    /**
     * Selects the neighbour spread in ChannelInterferenceScorer.
     */
    public int width;

    public void setChannel(int channel2) {
        this.channel = channel2;
    }

    public void setRssi(int rssi2) {
        this.rssi = rssi2;
    }

    public void setWidth(int width2) {
        this.width = width2;
    }
}

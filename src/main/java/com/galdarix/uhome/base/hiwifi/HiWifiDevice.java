package com.galdarix.uhome.base.hiwifi;

/**
 * A device that the router sees on a soft AP: its id and the AP's SSID.
 */
public class HiWifiDevice {
    private final String devId;
    private final String ssid;

    public HiWifiDevice(String devId, String ssid) {
        this.devId = devId;
        this.ssid = ssid;
    }

    public String getDevId() {
        return devId;
    }

    public String getSsid() {
        return ssid;
    }
}

/*
 * Immutable value for one access point the device reports: its SSID, power reading and
 * ApEncryptionType, set once in the constructor and only read after.
 */
package com.galdarix.uhome.config.entity;

/**
 * An access point that the device sees.
 */
public class AccessPoint {
    private final String ssid;
    private final int power;
    private final ApEncryptionType encryptionType;

    public AccessPoint(String ssid, int power, ApEncryptionType encryptionType) {
        this.ssid = ssid;
        this.power = power;
        this.encryptionType = encryptionType;
    }

    public String getSsid() {
        return ssid;
    }

    public int getPower() {
        return power;
    }

    public ApEncryptionType getEncryptionType() {
        return encryptionType;
    }

    @Override
    public String toString() {
        // Prints, for example, "Home(60,WPA2)" for SSID Home, power 60 and WPA2.
        return ssid + "(" + power + "," + encryptionType + ")";
    }
}

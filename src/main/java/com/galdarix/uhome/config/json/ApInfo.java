/*
 * JSON form of one access point in a SoftAP list answer, filled through its setters from the ssid,
 * power and encryptionType keys.
 */
package com.galdarix.uhome.config.json;

import com.galdarix.library.json.annotation.JsonField;

/**
 * An access point that the device sees.
 */
public class ApInfo {
    @JsonField(name = "ssid")
    private String ssid;
    @JsonField(name = "power")
    private int power;
    /**
     * Raw code; ApEncryptionType.fromValue turns 2 into WPA and any unlisted code into UNKNOWN.
     */
    @JsonField(name = "encryptionType")
    private int encryptionType;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(int encryptionType) {
        this.encryptionType = encryptionType;
    }
}

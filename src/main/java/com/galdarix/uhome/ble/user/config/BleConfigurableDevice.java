/*
 * Holds what is known about one BLE device found while searching: its MAC, name, device id, two
 * type codes, three status flags and a creation time in milliseconds. Every field has a plain
 * getter and setter. Only setBleMac logs, and only the constructor and setTimestamp set the time.
 */
package com.galdarix.uhome.ble.user.config;

import com.galdarix.library.common.log.Logger;

public class BleConfigurableDevice {

    private String bleMac;
    private String bleName;
    private String devId;
    private int typeMain;
    private int typeMinor;

    private boolean configurable;
    private boolean apConnected;
    private boolean selfBound;

    /**
     * Set from System.currentTimeMillis in the constructor. Changing names or flags leaves it at
     * that value, because only setTimestamp replaces it.
     */
    private long timestamp;

    public BleConfigurableDevice(String bleMac, String bleName, String devId, int typeMain, int typeMinor,
                                 boolean isConfigurable, boolean isApConnected, boolean isSelfBound) {
        this.bleMac = bleMac;
        this.bleName = bleName;
        this.devId = devId;
        this.typeMain = typeMain;
        this.typeMinor = typeMinor;
        this.configurable = isConfigurable;
        this.apConnected = isApConnected;
        this.selfBound = isSelfBound;
        timestamp = System.currentTimeMillis();
    }

    public String getBleMac() {
        return bleMac;
    }

    /**
     * The debug line is written before the assignment, so this.bleMac still holds the old value
     * that it reports.
     */
    public void setBleMac(String bleMac) {
        Logger.debug("BleConfigurableDevice update bleMac from %s to %s", this.bleMac, bleMac);
        this.bleMac = bleMac;
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public int getTypeMain() {
        return typeMain;
    }

    public void setTypeMain(int typeMain) {
        this.typeMain = typeMain;
    }

    public int getTypeMinor() {
        return typeMinor;
    }

    public void setTypeMinor(int typeMinor) {
        this.typeMinor = typeMinor;
    }

    public boolean isConfigurable() {
        return configurable;
    }

    public void setConfigurable(boolean configurable) {
        this.configurable = configurable;
    }

    public boolean isApConnected() {
        return apConnected;
    }

    public void setApConnected(boolean apConnected) {
        this.apConnected = apConnected;
    }

    public boolean isSelfBound() {
        return selfBound;
    }

    public void setSelfBound(boolean selfBound) {
        this.selfBound = selfBound;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Labels the three booleans with their is-prefixed names, which match the constructor
        // parameters rather than the field names.
        return "BleConfigurableDevice{" + "bleMac=" + bleMac + ", bleName=" + bleName + ", devId=" + devId +
                ", typeMain=" + typeMain + ", typeMinor=" + typeMinor + ", isConfigurable=" + configurable +
                ", isApConnected=" + apConnected + ", isSelfBound=" + selfBound + ", timestamp=" + timestamp + '}';

    }
}

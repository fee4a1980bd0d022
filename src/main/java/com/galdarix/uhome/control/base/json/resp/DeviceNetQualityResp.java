/*
 * Is the class a device_netquality_resp package is read into; level fits a DeviceNetQuality while
 * signal stays a separate int, the two values NetQualityCallback takes.
 */
package com.galdarix.uhome.control.base.json.resp;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicResp;

/**
 * A device's link quality level and signal strength.
 */
public class DeviceNetQualityResp extends BasicResp {
    @JsonField(name = "level")
    private int level;
    @JsonField(name = "signal")
    private int signal;

    public int getLevel() {
        return level;
    }

    public int getSignal() {
        return signal;
    }
}

/*
 * Holds one device alarm as a name-value pair, read from and written to JSON under the keys name
 * and value; toString prints it as name=value.
 */
package com.galdarix.uhome.control.base.device;

import com.galdarix.library.json.annotation.JsonField;

/**
 * One alarm that a device reports: its name and value.
 */
public class DeviceAlarm {
    @JsonField(name = "name")
    private String name;
    @JsonField(name = "value")
    private String value;

    /**
     * Private, so code outside this class builds an alarm only by giving both the name and the
     * value.
     */
    private DeviceAlarm() {
    }

    public DeviceAlarm(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}

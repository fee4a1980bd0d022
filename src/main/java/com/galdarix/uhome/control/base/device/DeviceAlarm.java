package com.galdarix.uhome.control.base.device;

/**
 * One alarm that a device reports: its name and value.
 */
public class DeviceAlarm {
    private final String name;
    private final String value;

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

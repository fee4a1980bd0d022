package com.galdarix.uhome.control.base.device;

/**
 * One attribute of a device: its name and current value.
 */
public class DeviceAttribute {
    private final String name;
    private String value;

    public DeviceAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}

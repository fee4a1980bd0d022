/*
 * Holds one named argument of a device operation; the name is fixed at construction while the
 * value can be replaced through setValue, and toString prints name=value.
 */
package com.galdarix.uhome.control.base.device;

/**
 * One named argument of a device operation.
 */
public class DeviceArgument {
    private final String name;
    private String value;

    public DeviceArgument(String name, String value) {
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

/*
 * Holds one device attribute as a name-value pair mapped to the JSON keys name and value; unlike
 * DeviceAlarm its value can be replaced through setValue, and toString prints name=value.
 */
package com.galdarix.uhome.control.base.device;

import com.galdarix.library.json.annotation.JsonField;

/**
 * One attribute of a device: its name and current value.
 */
public class DeviceAttribute {
    @JsonField(name = "name")
    private String name;
    @JsonField(name = "value")
    private String value;

    /**
     * Private, so other code creates an attribute only with both a name and a value.
     */
    private DeviceAttribute() {
    }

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

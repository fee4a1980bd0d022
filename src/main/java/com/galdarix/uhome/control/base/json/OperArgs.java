/*
 * Carries one operation argument as the JSON object {name, value} that DeviceOperReq lists under
 * args; the public no-argument constructor and setters let it be filled field by field as well as
 * built in one step.
 */
package com.galdarix.uhome.control.base.json;

import com.galdarix.library.json.annotation.JsonField;

/**
 * One argument of a device operation as the native core takes it.
 */
public class OperArgs {
    @JsonField(name = "name")
    private String name;
    @JsonField(name = "value")
    private String value;

    public OperArgs() {
    }

    public OperArgs(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

package com.galdarix.uhome.account.model.uacmodel;

/**
 * One key and value of a device module (a Gson model).
 */
public class UacModulesInfoItem {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

package com.galdarix.uhome.smart.device;

/**
 * One name and value of a smart device's status, alarm or operation.
 */
public class DataPair {
    private final String name;
    private final String value;

    public DataPair(String name, String value) {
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

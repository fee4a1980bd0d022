package com.galdarix.uhome.smart.internal;

/**
 * A name and value as the native smart service hands them up.
 */
public class PairArg {
    private final String name;
    private final String value;

    public PairArg(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

package com.galdarix.uhome.base.api;

/**
 * One step of a device configuration: the native core's state number.
 */
public class ConfigProgress {
    private final int state;

    public ConfigProgress(int state) {
        this.state = state;
    }

    public int getProgress() {
        return state;
    }

    public String getStageName() {
        return "state " + state;
    }

    @Override
    public String toString() {
        return "ConfigProgress{state=" + state + "}";
    }
}

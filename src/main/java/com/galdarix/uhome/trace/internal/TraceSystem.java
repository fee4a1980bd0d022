package com.galdarix.uhome.trace.internal;

/**
 * The side a trace node belongs to.
 */
public enum TraceSystem {
    APP, USDK, MODULE;

    /**
     * Null for a name that is no system.
     */
    public static TraceSystem fromName(String name) {
        for (TraceSystem s : values()) {
            if (s.name().equals(name)) {
                return s;
            }
        }
        return null;
    }
}

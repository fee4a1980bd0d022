package com.galdarix.uhome.trace.util;

import java.util.UUID;

public class TraceIdGenerator {

    /**
     * A new trace id: 32 lower-case hex digits.
     */
    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

/*
 * Maps the integer encryption codes the device reports to named types.
 */
package com.galdarix.uhome.config.entity;

/**
 * An access point's encryption, by the number the device reports.
 */
public enum ApEncryptionType {
    NONE(0), WEP(1), WPA(2), WPA2(3), UNKNOWN(-1);

    private final int value;

    ApEncryptionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant for a matching code, so 3 gives WPA2 while 7, or any other code not
     * listed, gives UNKNOWN; -1 also gives UNKNOWN.
     */
    public static ApEncryptionType fromValue(int value) {
        for (ApEncryptionType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return UNKNOWN;
    }
}

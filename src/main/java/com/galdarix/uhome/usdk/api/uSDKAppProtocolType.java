package com.galdarix.uhome.usdk.api;

/**
 * A device's application protocol as the app sees it (AppProtocolType).
 */
public enum uSDKAppProtocolType {
    APP_PROT_STD, APP_PROT_EPP;

    /**
     * Null for a name of no protocol.
     */
    public static uSDKAppProtocolType fromName(String name) {
        for (uSDKAppProtocolType t : values()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        return null;
    }
}

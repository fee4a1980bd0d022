/*
 * Records whether a searched device was reported by the phone or by the device itself.
 */
package com.galdarix.uhome.usdk.discovery;

public enum SourceType {
    PHONE,
    DEVICE;

    private SourceType() {
    }
}

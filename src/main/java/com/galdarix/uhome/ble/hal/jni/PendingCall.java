/*
 * Holds the respFunc and ctx values that are passed back unchanged in each native response.
 */
package com.galdarix.uhome.ble.hal.jni;

public final class PendingCall {
    public long respFunc;
    long ctx;

    PendingCall(long respFunc, long ctx) {
        this.respFunc = respFunc;
        this.ctx = ctx;
    }
}

package com.galdarix.uhome.usdk.api;

/**
 * The switchable features of the SDK, one bit each.
 */
public enum uSDKFeature {
    DEFAULT(1), TRACE(1 << 1), TRACE_DNS(1 << 2), SAFE_DNS(1 << 3), TRACE_NET_SITUATION(1 << 4);

    public final int mask;

    uSDKFeature(int mask) {
        this.mask = mask;
    }
}

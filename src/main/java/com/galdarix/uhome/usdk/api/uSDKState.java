package com.galdarix.uhome.usdk.api;

/**
 * The SDK's lifecycle state.
 */
public enum uSDKState {
    STATE_UNSTART, STATE_STARTING, STATE_STARTED
}

package com.galdarix.uhome.smart.device;

/**
 * The state of the phone's smart-device service.
 */
public enum DeviceState {
    STATE_UNSTART, STATE_STARTING, STATE_STARTED
}

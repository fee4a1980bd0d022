package com.galdarix.uhome.base.api;

/**
 * The protocol a device speaks on the local network.
 */
public enum DeviceProtocolType {
    DEV_PROT_STD, DEV_PROT_EPP
}

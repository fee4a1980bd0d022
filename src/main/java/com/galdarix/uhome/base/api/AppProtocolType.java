package com.galdarix.uhome.base.api;

/**
 * The application protocol of a device type: the standard one (coap) or the older one.
 */
public enum AppProtocolType {
    APP_PROT_STD, APP_PROT_EPP
}

package com.galdarix.uhome.control.cloud.service;

import com.galdarix.uhome.base.service.BaseNative;

/**
 * JNI bridge of the cloud control module (pipe 1).
 */
public class CloudControlNative extends BaseNative {

    @Override
    protected int getTo() {
        return 1;
    }
}

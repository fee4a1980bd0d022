package com.galdarix.uhome.control.base.service;

import com.galdarix.uhome.control.cloud.service.CloudControlNative;

/**
 * The native objects that the pipes share: the cloud control module, which the local module is
 * created with.
 */
public class NativeHolder {
    public static CloudControlNative cloudControlNative;
}

package com.galdarix.uhome.usdk.api;

/**
 * The device module: the SDK's device discovery, configuration and control, registered while the
 * SDK runs.
 */
public class DeviceModule {
}

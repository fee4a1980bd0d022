package com.galdarix.uhome.smart.internal;

import com.galdarix.uhome.smart.service.NativeService;

/**
 * Brings up the smart side: its native service.
 */
public class SdkInitializer {

    public static void init() {
        NativeService.getInstance();
    }
}

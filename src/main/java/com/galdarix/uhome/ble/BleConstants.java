package com.galdarix.uhome.ble;

import java.util.UUID;

public class BleConstants {
    /** The Client Characteristic Configuration descriptor, written to switch notifications on. */
    public static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}

package com.galdarix.uhome.usdk.api;

import com.galdarix.uhome.base.api.DeviceType;

/**
 * A device's category as the app sees it: DeviceType's, under the same names and codes.
 */
public enum uSDKDeviceTypeConst {
    ALL_TYPE, UNKNOWN, AIR_CONDITION, REFRIGERATOR, WASHING_MACHINE, WATER_HEATER, COMMERCIAL_AIRCONDITION;

    public int getTypeCode() {
        return DeviceType.valueOf(name()).getTypeCode();
    }

    public static uSDKDeviceTypeConst getInstance(int typeCode) {
        return valueOf(DeviceType.fromTypeCode(typeCode).name());
    }

    /**
     * UNKNOWN for a name of no category.
     */
    public static uSDKDeviceTypeConst getInstance(String name) {
        for (uSDKDeviceTypeConst t : values()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        return UNKNOWN;
    }
}

package com.galdarix.uhome.base.util;

import com.galdarix.uhome.base.api.DeviceType;

public class ComplexDeviceUtil {

    /**
     * A complex device (one that carries sub-devices) is a commercial air conditioner.
     */
    public static boolean isComplexDevice(int typeId, int middleType) {
        return typeId == DeviceType.COMMERCIAL_AIRCONDITION.getTypeId();
    }
}

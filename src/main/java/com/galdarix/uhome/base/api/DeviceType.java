package com.galdarix.uhome.base.api;

/**
 * A device's category, by the code that its type id carries.
 */
public enum DeviceType {
    ALL_TYPE(0), UNKNOWN(-1), AIR_CONDITION(1), REFRIGERATOR(2), WASHING_MACHINE(3), WATER_HEATER(4),
    COMMERCIAL_AIRCONDITION(5);

    private final int typeCode;

    DeviceType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public int getTypeId() {
        return typeCode;
    }

    /**
     * UNKNOWN for a code of no category.
     */
    public static DeviceType fromTypeCode(int typeCode) {
        for (DeviceType t : values()) {
            if (t.typeCode == typeCode && t != ALL_TYPE) {
                return t;
            }
        }
        return UNKNOWN;
    }
}

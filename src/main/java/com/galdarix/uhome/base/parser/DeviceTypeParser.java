package com.galdarix.uhome.base.parser;

import com.galdarix.uhome.base.api.AppProtocolType;
import com.galdarix.uhome.base.api.DeviceType;

/**
 * What a type id (uplusId) tells: its first two hex digits are the category code, the next two the
 * middle type, the rest its special id; type ids of 32 digits or more are of the standard
 * application protocol.
 */
public class DeviceTypeParser {

    public static class TypeInfo {
        public String typeId;
        public DeviceType deviceType = DeviceType.UNKNOWN;
        public AppProtocolType appProtocolType = AppProtocolType.APP_PROT_EPP;
        public int middleType;
        public String specialId = "";

        public String getTypeId() {
            return typeId;
        }
    }

    public static TypeInfo parse(String uplusId) {
        TypeInfo info = new TypeInfo();
        info.typeId = uplusId;
        if (uplusId != null && uplusId.length() >= 2) {
            try {
                info.deviceType = DeviceType.fromTypeCode(Integer.parseInt(uplusId.substring(0, 2), 16));
            } catch (NumberFormatException e) {
                info.deviceType = DeviceType.UNKNOWN;
            }
            if (uplusId.length() >= 4) {
                try {
                    info.middleType = Integer.parseInt(uplusId.substring(2, 4), 16);
                } catch (NumberFormatException e) {
                    info.middleType = 0;
                }
                info.specialId = uplusId.substring(4);
            }
            if (uplusId.length() >= 32) {
                info.appProtocolType = AppProtocolType.APP_PROT_STD;
            }
        }
        return info;
    }
}

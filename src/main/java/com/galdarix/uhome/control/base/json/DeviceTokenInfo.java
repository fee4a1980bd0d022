package com.galdarix.uhome.control.base.json;

import com.galdarix.library.json.annotation.JsonField;

/**
 * A device's token as the user's gateway holds it.
 */
public class DeviceTokenInfo {
    @JsonField(name = "deviceId")
    private String deviceId;
    @JsonField(name = "token")
    private String token;

    public String getDeviceId() {
        return deviceId;
    }

    public String getToken() {
        return token;
    }
}

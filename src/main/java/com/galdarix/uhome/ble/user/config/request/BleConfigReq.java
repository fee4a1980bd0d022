/*
 * Holds the parameters of one BLE network-configuration request and checks them as they are set.
 * The setters normalise or reject input: the MAC is upper-cased, the ssid must be 1 to 32
 * characters, and a null password becomes empty but may not exceed 64 characters. buildJson nests
 * the JsonField-annotated fields under a single ble_config_req key, and toString masks the
 * password.
 */
package com.galdarix.uhome.ble.user.config.request;

import android.text.TextUtils;

import com.galdarix.library.json.JsonObject;
import com.galdarix.library.json.JsonConverter;
import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicReq;

public class BleConfigReq extends BasicReq {
    @JsonField(name = "bleMac")
    private String bleMac;
    @JsonField(name = "ssid")
    private String ssid;
    @JsonField(name = "bssid")
    private String bssid;
    @JsonField(name = "password")
    private String password;
    @JsonField(name = "token")
    private String token;
    @JsonField(name = "traceId")
    private String traceId;

    @Override
    public String buildJson() {

        JsonObject jsonObject = new JsonObject();
        // The converted fields become the value of one key, so the output is an object whose only
        // member is ble_config_req rather than a flat map of fields.
        jsonObject.put("ble_config_req", JsonConverter.toJson(this));

        return jsonObject.toJsonString();
    }

    public String getBleMac() {
        return bleMac;
    }

    public void setBleMac(String bleMac) {
        if (bleMac == null) {
            throw new IllegalArgumentException("BleConfigReq bleMac is null");
        }
        // Null is rejected first because toUpperCase would otherwise throw a NullPointerException;
        // a lower-case MAC is stored and later sent in upper case.
        this.bleMac = bleMac.toUpperCase();
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            throw new IllegalArgumentException("ssid should not be null");
        }
        // Length counts Java chars, not encoded bytes: a 32-char ssid passes and a 33-char one
        // throws.
        if (ssid.length() > 32) {
            throw new IllegalArgumentException("ssid length Illegal : " + ssid);
        }
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        if (password == null) {
            // A missing password is stored as an empty string rather than null, so the length
            // check below and every later reader see a non-null value.
            password = "";
        }
        if (password.length() > 64) {
            // Only the length goes into the message, unlike the ssid check, so the password text
            // is not echoed.
            throw new IllegalArgumentException("password length Illegal : " + password.length());
        }
        this.password = password;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public String toString() {
        return "BleConfigReq{" +
                "bleMac=" + bleMac +
                ", ssid=" + ssid +
                ", password=" + (password == null ? "null" : "******") +
                '}';
    }
}

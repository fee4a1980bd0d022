/*
 * Records one device-interaction step. The business id and name, the device id and the result code
 * are fixed at construction. Extra info collects in a map that starts with the client id under
 * cId. add turns null into an empty string, so no value stored through it is null. getVersion
 * reads the SDK version each time it is called rather than keeping it.
 */
package com.galdarix.uhome.trace.api;

import com.galdarix.uhome.base.api.SdkInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * A device-interaction step (an operation and its answer) of a DI trace.
 */
public class DITraceNode {
    private final String businessId;
    private final String businessName;
    private final String deviceId;
    private final String code;
    private final Map<String, String> extendInfo = new HashMap<String, String>();

    public DITraceNode(String businessId, String businessName, String deviceId, String code, String clientId) {
        this.businessId = businessId;
        this.businessName = businessName;
        this.deviceId = deviceId;
        this.code = code;
        add("cId", clientId);
    }

    public void add(String key, String value) {
        extendInfo.put(key, value == null ? "" : value);
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCode() {
        return code;
    }

    public String getVersion() {
        return SdkInfo.getInstance().getVersion();
    }

    /**
     * Returns the live map itself, so changes the caller makes show up in the node.
     */
    public Map<String, String> getExtendInfo() {
        return extendInfo;
    }

    @Override
    public String toString() {
        return "DITraceNode{" + businessId + "," + businessName + ",dId=" + deviceId + ",code=" + code + "}";
    }
}

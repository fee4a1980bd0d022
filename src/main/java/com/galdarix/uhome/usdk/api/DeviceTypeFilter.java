package com.galdarix.uhome.usdk.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices of the given categories; no categories, or ALL_TYPE among them, means all.
 */
public class DeviceTypeFilter {

    public static ArrayList<uSDKDevice> filter(List<uSDKDevice> devices, List<uSDKDeviceTypeConst> types) {
        ArrayList<uSDKDevice> result = new ArrayList<uSDKDevice>();
        for (uSDKDevice d : devices) {
            if (types == null || types.isEmpty() || types.contains(uSDKDeviceTypeConst.ALL_TYPE) || types.contains(d.getType())) {
                result.add(d);
            }
        }
        return result;
    }
}

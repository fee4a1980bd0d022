package com.galdarix.uhome.control.base.info;

import com.galdarix.uhome.control.base.device.AbsControlDevice;

import java.util.ArrayList;

/**
 * What makes a device complex: a main device's list of sub-devices, or a sub-device's id.
 */
public class ComplexDeviceInfo {
    private int subId;
    private ArrayList<AbsControlDevice> subDevices;

    public void initSubDeviceList() {
        subDevices = new ArrayList<AbsControlDevice>();
    }

    public void addSubDevice(AbsControlDevice device) {
        subDevices.add(device);
    }

    public ArrayList<AbsControlDevice> getSubDevices() {
        return subDevices;
    }

    public int getSubId() {
        return subId;
    }

    public void setSubId(int subId) {
        this.subId = subId;
    }
}

package com.galdarix.uhome.usdk.api;

import com.galdarix.uhome.control.base.device.AbsControlDevice;
import com.galdarix.uhome.control.cloud.device.CloudDevice;
import com.galdarix.uhome.control.noumenon.device.NoumenonDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Which of a device's pipes to use: the local one first, then the in-process one, then the cloud.
 * The one in use stays connected, and local pipes also while the app keeps them online.
 */
public class DeviceStrategy {

    private static int rank(AbsControlDevice device) {
        if (device instanceof CloudDevice) {
            return 2;
        }
        return device instanceof NoumenonDevice ? 1 : 0;
    }

    public ArrayList<AbsControlDevice> choosePriorityOrder(uSDKDevice device, ArrayList<AbsControlDevice> devices) {
        ArrayList<AbsControlDevice> order = new ArrayList<AbsControlDevice>(devices);
        Collections.sort(order, new Comparator<AbsControlDevice>() {
            @Override
            public int compare(AbsControlDevice a, AbsControlDevice b) {
                return rank(a) - rank(b);
            }
        });
        return order;
    }

    public ArrayList<AbsControlDevice> chooseConnectList(uSDKDevice device, ArrayList<AbsControlDevice> devices,
                                                         AbsControlDevice current) {
        ArrayList<AbsControlDevice> connect = new ArrayList<AbsControlDevice>();
        for (AbsControlDevice d : devices) {
            if (d == current || (rank(d) == 0 && uSDKDeviceManager.getSingleInstance().isKeepLocalOnline())) {
                connect.add(d);
            }
        }
        return connect;
    }
}

package com.galdarix.uhome.smart.device.listener;

import com.galdarix.uhome.smart.device.DataPair;
import com.galdarix.uhome.smart.device.OpResponse;
import com.galdarix.uhome.smart.device.ReadResponse;
import com.galdarix.uhome.smart.device.WriteResponse;

import java.util.List;

/**
 * The app's side of a smart device: it answers reads, writes and operations, and takes business
 * data and cloud messages.
 */
public interface SmartDeviceListener {
    ReadResponse onRead(String devId, int sn, String name);

    WriteResponse onWrite(String devId, int sn, String name, String value);

    OpResponse onOp(String devId, int sn, String op, List<DataPair> pairs);

    void onBusinessDown(String devId, String type, byte[] data);

    void onCloudMsg(String devId, int err, int sn);
}

package com.galdarix.uhome.smart.service;

import com.galdarix.uhome.smart.device.DataPair;
import com.galdarix.uhome.smart.device.OpResponse;
import com.galdarix.uhome.smart.device.ReadResponse;
import com.galdarix.uhome.smart.device.WriteResponse;

import java.util.List;

/**
 * Answers the requests that reach the phone's smart devices from the in-process (noumenon) pipe,
 * and reports their data to it. That pipe is not joined yet: each call is refused.
 */
public class DeviceReporter {

    public static DeviceReporter getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final DeviceReporter instance = new DeviceReporter();
    }

    private static UnsupportedOperationException refused() {
        return new UnsupportedOperationException("the noumenon pipe is not joined to the smart devices");
    }

    public void reportStatus(String devId, List<DataPair> pairs) {
        throw refused();
    }

    public void reportAlarm(String devId, List<DataPair> pairs) {
        throw refused();
    }

    public void reportBigData(String devId, String typeId, String data) {
        throw refused();
    }

    public void handleReadResponse(String devId, String name, ReadResponse response) {
        throw refused();
    }

    public void handleWriteResponse(String devId, WriteResponse response) {
        throw refused();
    }

    public void handleOpResponse(String devId, String op, OpResponse response) {
        throw refused();
    }

    public void reportDeviceEvent(String devId, String shortDevId, int sn, int type) {
        throw refused();
    }
}

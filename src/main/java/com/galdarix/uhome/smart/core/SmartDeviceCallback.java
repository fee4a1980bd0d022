package com.galdarix.uhome.smart.core;

import com.galdarix.uhome.smart.internal.PairArg;

import java.util.ArrayList;

/**
 * What the smart core hands up: requests to the phone's smart devices and the service's events;
 * from is the pipe the request came by.
 */
public interface SmartDeviceCallback {
    void onDeviceRead(String devId, int sn, String name, int from);

    void onDeviceWrite(String devId, int sn, String name, String value, int from);

    void onDeviceOp(String devId, int sn, String op, ArrayList<PairArg> pairs, int from);

    void onCloudState(int cloudState, int from);

    void onBusinessDown(String devId, String type, byte[] data, int from);

    void onKeyReport(String devId, String key, int len, int err, int sn, int from);

    void onCloudMsg(String devId, int err, int sn, int from);

    void onStarting(int count, int from);

    void onStarted(int from);

    void onBindWindow(String devId, String sn, int err, int from);

    void onDeviceEvent(String devId, int sn, int type, int from);

    void onAuthToken(int authType, String authToken, int from);
}

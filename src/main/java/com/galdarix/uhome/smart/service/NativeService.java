/*
 * Exposes the native smart-device service through one lazily created instance. Its calls start and
 * stop the service, add and remove devices, report status, alarms and big data, and reply to
 * reads, writes and operations by the sn of each request. The constructor registers
 * ResponseDispatcher through setUserPackageReceive, so that receiver is set before getInstance
 * returns.
 */
package com.galdarix.uhome.smart.service;

import com.galdarix.uhome.base.request.ResponseDispatcher;
import com.galdarix.uhome.base.service.BaseNative;

/**
 * JNI bridge of the smart-device service (the phone acting as a device).
 */
public class NativeService extends BaseNative {

    public static NativeService getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final NativeService instance = new NativeService();
    }

    /**
     * The constructor is private, so the holder's instance is the only one. It is built once, on
     * the first getInstance call, under the JVM's class initialization.
     */
    private NativeService() {
        setUserPackageReceive(ResponseDispatcher.getInstance());
    }

    @Override
    protected int getTo() {
        return 8;
    }

    public native int startService(String domain, int port, String path, String devIdPrefix);

    public native int stopService();

    /**
     * Unlike the other native calls, this one returns a String rather than an int.
     */
    public native String addDevice(String devId, String mac, String softwareVersion, String hardwareVersion, String key,
                                   boolean driver);

    public native int delDevice(String devId);

    public native int reportStatus(String devId, String json);

    public native int reportAlarm(String devId, String json);

    public native int reportBigData(String devId, String typeId, String data, int length);

    public native int bindWindow(String devId, String sn);

    public native int businessUp(String devId, String cmdName, byte[] data, int length);

    public native int refreshMdns();

    public native int restartDevGW();

    public native int replyRead(String devId, int sn, String value, int err);

    public native int replyWrite(String devId, int sn, int err);

    /**
     * An operation's result pairs go down as a single string, not as a list.
     */
    public native int replyOp(String devId, int sn, String pairs, int err);
}

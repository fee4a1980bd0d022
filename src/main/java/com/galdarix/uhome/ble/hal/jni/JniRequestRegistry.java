/*
 * Keeps the native callback handles of each outstanding BLE request and routes results back
 * through BleHalJNI. A request method stores a PendingCall under a key hashed from the operation
 * name and its identifying arguments, then starts the work on BleManager; the matching on...Result
 * method rebuilds the same key, looks up the handles and calls the native response. An entry is
 * replaced by a later request with the same key and, except for search, never removed, so one
 * registration serves every later result for that key.
 */
package com.galdarix.uhome.ble.hal.jni;

import android.util.SparseArray;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.ble.hal.facade.BleManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class JniRequestRegistry {
    /**
     * Maps key hash to the handles of the most recent request with that key.
     */
    private SparseArray<PendingCall> pendingCalls;
    private AtomicBoolean initialized;

    private JniRequestRegistry() {
        this.pendingCalls = new SparseArray<>();
        this.initialized = new AtomicBoolean(false);
    }

    public static JniRequestRegistry getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Double-checked so BleHalJNI.init runs once even when several threads call this together; the
     * flag is set before the native call.
     */
    public void init() {
        if (!initialized.get()) {
            synchronized (this) {
                if (!initialized.get()) {
                    initialized.set(true);
                    BleHalJNI.init();
                }
            }
        }
    }

    public void startSearch(int durationMs, int onceScanBLECount, long respFunc, long ctx) {
        // Fixed key, so only one search is tracked; a new search replaces the handles of the
        // previous one.
        int id = buildKey("search");
        pendingCalls.put(id, new PendingCall(respFunc, ctx));
        BleManager.getInstance().startTimer(durationMs, onceScanBLECount);
    }

    public void stopSearch() {
        BleManager.getInstance().stopTimer();
        int id = buildKey("search");
        // After removal, search results that still arrive are dropped because onSearchResult finds
        // no entry.
        pendingCalls.remove(id);
    }

    public void onSearchResult(int code, String mac, String name, byte[] scanRecord) {
        int id = buildKey("search");
        PendingCall pending = pendingCalls.get(id);
        if (pending != null) {
            BleHalJNI.searchResp(code, mac, name, scanRecord, pending.respFunc, pending.ctx);
        }
    }

    public void connect(String mac, long respFunc, long ctx) {
        // The key includes the MAC, so connects to different devices are tracked separately, while
        // a second connect to the same MAC replaces the first one's handles.
        int id = buildKey("connect", mac);
        Logger.debug("connect %d-%d", respFunc, ctx);
        pendingCalls.put(id, new PendingCall(respFunc, ctx));
        BleManager.getInstance().connect(mac);
    }

    public void onConnectResult(int code, String mac, String json) {
        int id = buildKey("connect", mac);
        PendingCall pending = pendingCalls.get(id);
        if (pending != null) {
            Logger.debug("connect %d-%d", pending.respFunc, pending.ctx);
            BleHalJNI.connectResp(code, mac, json, pending.respFunc, pending.ctx);
        }
    }

    public void disconnect(String mac, long respFunc, long ctx) {
        int id = buildKey("disconnect", mac);
        pendingCalls.put(id, new PendingCall(respFunc, ctx));
        BleManager.getInstance().disconnect(mac);
    }

    public void onDisconnectResult(int code, String mac) {
        int id = buildKey("disconnect", mac);
        PendingCall pending = pendingCalls.get(id);
        if (pending != null) {
            BleHalJNI.disconnectResp(code, mac, pending.respFunc, pending.ctx);
        }
    }

    public void gattRead(String mac, String service, String character, long respFunc, long ctx) {
        int id = buildKey("gattRead", mac, service, character);
        pendingCalls.put(id, new PendingCall(respFunc, ctx));
        BleManager.getInstance().readCharacteristic(mac, service, character);
    }

    public void onReadResult(int code, String mac, String service, String character, byte[] datas) {
        int id = buildKey("gattRead", mac, service, character);
        PendingCall pending = pendingCalls.get(id);
        if (pending != null) {
            BleHalJNI.readResp(code, mac, service, character, datas, pending.respFunc, pending.ctx);
        }
    }

    public void gattWrite(String mac, String service, String character, byte[] datas,
                          long respFunc, long ctx) {
        int id = buildKey("gattWrite", mac, service, character);
        pendingCalls.put(id, new PendingCall(respFunc, ctx));
        BleManager.getInstance().writeCharacteristic(mac, service, character, datas);
    }

    public void onWriteResult(int code, String mac, String service, String character) {
        int id = buildKey("gattWrite", mac, service, character);
        PendingCall pending = pendingCalls.get(id);
        if (pending != null) {
            BleHalJNI.writeResp(code, mac, service, character, pending.respFunc, pending.ctx);
        }
    }

    public int setDevConnectStatusListener(String mac, long respFunc, long ctx) {
        int id = buildKey("setDevConnectStatusListener", mac);
        Logger.debug("setDevConnectStatusListener %d-%d", respFunc,
                ctx);
        pendingCalls.put(id, new PendingCall(respFunc, ctx));
        // Registers the handles before asking BleManager, so a status reported later for this MAC
        // finds them; checkDevice's return value goes straight back to the caller.
        return BleManager.getInstance().checkDevice(mac);
    }

    public void onDevConnectStatusResult(int status, String mac) {
        int id = buildKey("setDevConnectStatusListener", mac);
        PendingCall pending = pendingCalls.get(id);
        if (pending != null) {
            Logger.debug("setDevConnectStatusListener %d-%d",
                    pending.respFunc, pending.ctx);
            BleHalJNI.devConnectStatusResp(status, mac, pending.respFunc, pending.ctx);
        }
    }

    public void enableNotification(String mac, String service, String character, long respFunc,
                                   long ctx) {
        int id = buildKey("enableCharacteristicNotification", mac, service, character);
        pendingCalls.put(id, new PendingCall(respFunc, ctx));
        BleManager.getInstance().enableNotification(mac, service, character);
    }

    public void onNotifyResult(String mac, String service, String character, byte[] data) {
        // Same key as enableNotification, so each notification for this characteristic is sent
        // with the handles stored when it was enabled.
        int id = buildKey("enableCharacteristicNotification", mac, service, character);
        PendingCall pending = pendingCalls.get(id);
        if (pending != null) {
            BleHalJNI.notifyCharacteristicResp(mac, service, character, data, pending.respFunc,
                    pending.ctx);
        }
    }

    // key of a pending call: hash of the concatenated arguments
    private int buildKey(String... args) {
        // Example: buildKey("gattRead", "AA:BB", "180F", "2A19") hashes the string
        // "gattReadAA:BB180F2A19". No separator is added, and a null argument is appended as the
        // text "null".
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            sb.append(arg);
        }
        return sb.toString().hashCode();
    }

    private static class SingletonHolder {
        /**
         * Created on the first getInstance call, when the holder class is initialized; the JVM
         * runs that initialization once.
         */
        private static JniRequestRegistry INSTANCE = new JniRequestRegistry();
    }

}

/*
 * Java side of the BLE JNI bridge. Each request method logs its arguments and forwards them, with
 * the respFunc and ctx handles, to the JniRequestRegistry singleton, which starts the work through
 * BleManager and later reports the outcome through one of the native methods here, passing the
 * same two handles back.
 */
package com.galdarix.uhome.ble.hal.jni;

import com.galdarix.library.common.log.Logger;

import java.util.Arrays;

public final class BleHalJNI {

    /**
     * onceScanBLECount is logged with %s; both values go to the registry, which starts
     * BleManager's timer with them.
     */
    public static void onSearch(int durationMs, int onceScanBLECount, long respFunc, long ctx) {
        Logger.info("BLE", "HAL", "durationMs = %d,times = %s",
                durationMs, onceScanBLECount);
        JniRequestRegistry.getInstance().startSearch(durationMs, onceScanBLECount, respFunc, ctx);
    }

    public static void onStopSearch() {
        Logger.info("BLE", "HAL", "");
        JniRequestRegistry.getInstance().stopSearch();
    }

    public static void onConnect(String mac, long respFunc, long ctx) {
        Logger.info("BLE", "HAL", "mac = %s", mac);
        JniRequestRegistry.getInstance().connect(mac, respFunc, ctx);
    }

    public static void onDisconnect(String mac, long respFunc, long ctx) {
        Logger.info("BLE", "HAL", "mac = %s", mac);
        JniRequestRegistry.getInstance().disconnect(mac, respFunc, ctx);
    }

    public static void onGattRead(String mac, String service, String character, long respFunc,
                                  long ctx) {
        Logger.info("BLE", "HAL",
                "mac = %s,service = %s,character = %s",
                mac, service, character);
        JniRequestRegistry.getInstance().gattRead(mac, service, character, respFunc, ctx);
    }

    public static void onGattWrite(String mac, String service, String character, byte[] data,
                                   long respFunc, long ctx) {
        Logger.info("BLE", "HAL",
                "mac = %s,service = %s,character = %s,data = %s",
                mac, service, character, Arrays.toString(data));
        JniRequestRegistry.getInstance()
                .gattWrite(mac, service, character, data, respFunc, ctx);
    }

    /**
     * The only request method with a return value: the result of BleManager.checkDevice comes back
     * at once, while status changes for this MAC arrive later through devConnectStatusResp.
     */
    public static int onSetDevConnectStatusListener(String mac, long respFunc, long ctx) {
        Logger.info("BLE", "HAL", "mac = %s", mac);
        int ret =
                JniRequestRegistry.getInstance().setDevConnectStatusListener(mac, respFunc, ctx);
        Logger.info("BLE", "HAL", "mac = %s,ret = %d", mac,
                ret);
        return ret;
    }

    /**
     * Named without the on prefix; forwards to the registry's enableNotification, whose
     * notifications come back through notifyCharacteristicResp.
     */
    public static void enableCharacteristicNotification(String mac, String service,
                                                        String character,
                                                        long respFunc, long ctx) {
        Logger.info("BLE", "HAL",
                "mac = %s,service = %s,character = %s",
                mac, service,
                character);
        JniRequestRegistry.getInstance().enableNotification(mac, service, character, respFunc, ctx);
    }

    /**
     * Called once through JniRequestRegistry.init, which guards it with a flag.
     */
    public static native void init();

    /**
     * code is one of BleScanner's status codes 1 to 5; as BleScanner reports them, mac, name and
     * scanRecord are null for every code except the scan-result code 4.
     */
    public static native void searchResp(int code, String mac, String name, byte[] scanRecord,
                                         long respFunc, long ctx);

    public static native void connectResp(int code, String mac, String json, long respFunc,
                                          long ctx);

    public static native void disconnectResp(int code, String mac, long respFunc, long ctx);

    public static native void readResp(int code, String mac, String service, String character,
                                       byte[] datas, long respFunc, long ctx);

    public static native void writeResp(int code, String mac, String service, String character,
                                        long respFunc, long ctx);

    /**
     * ret carries the status given to onDevConnectStatusResult.
     */
    public static native void devConnectStatusResp(int ret, String mac, long respFunc, long ctx);

    /**
     * Has no result code; it is called once per incoming notification with the handles stored when
     * notification was enabled.
     */
    public static native void notifyCharacteristicResp(String mac, String service,
                                                       String character, byte[] datas,
                                                       long respFunc, long ctx);
}

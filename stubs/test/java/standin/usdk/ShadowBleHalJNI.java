/*
 * Part of the native-core stand-in (see NativeCore): the native side of the app's BLE HAL, where
 * the core's BLE module (BleCore) hears the results of the scans, connections, writes and
 * notifications that it asked the HAL for. The appliance's BLE side (BlePeer) is up once the HAL is.
 */
package standin.usdk;

import com.galdarix.uhome.ble.hal.jni.BleHalJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BleHalJNI.class)
public class ShadowBleHalJNI {
    @Implementation
    protected static void init() {
        BlePeer.start();
    }

    @Implementation
    protected static void searchResp(int code, String mac, String name, byte[] scanRecord, long respFunc, long ctx) {
        BleCore.searched(code, mac, name, scanRecord, respFunc);
    }

    @Implementation
    protected static void connectResp(int code, String mac, String json, long respFunc, long ctx) {
        BleCore.connected(code, mac, json, respFunc);
    }

    @Implementation
    protected static void disconnectResp(int code, String mac, long respFunc, long ctx) {
        BleCore.disconnected(code, mac);
    }

    @Implementation
    protected static void readResp(int code, String mac, String service, String character, byte[] datas, long respFunc,
                                   long ctx) {
        BleCore.read(code, mac, character);
    }

    @Implementation
    protected static void writeResp(int code, String mac, String service, String character, long respFunc, long ctx) {
        BleCore.written(code, mac, character, respFunc);
    }

    @Implementation
    protected static void devConnectStatusResp(int ret, String mac, long respFunc, long ctx) {
        throw NativeCore.notSimulated("devConnectStatusResp");
    }

    @Implementation
    protected static void notifyCharacteristicResp(String mac, String service, String character, byte[] datas,
                                                   long respFunc, long ctx) {
        BleCore.notified(mac, datas, respFunc);
    }
}

/*
 * Part of the native-core stand-in (see NativeCore): the core's BLE module (BleCore), which the
 * BLE search and configuration call.
 */
package standin.usdk;

import com.galdarix.uhome.ble.user.service.BleUserNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BleUserNative.class)
public class ShadowBleUserNative {
    @RealObject
    private BleUserNative realObject;

    @Implementation
    protected void init() {
        BleCore.init(realObject);
    }

    @Implementation
    protected int startSearch() {
        return BleCore.startSearch();
    }

    @Implementation
    protected int stopSearch() {
        return BleCore.stopSearch();
    }

    @Implementation
    protected int startConfig(int sn, String bleMac, String ssid, String bssid, String pwd, String wakeupId, String ext) {
        return BleCore.startConfig(sn, bleMac, ssid, pwd, wakeupId);
    }

    @Implementation
    protected void stopConfig(String bleMac) {
        throw NativeCore.notSimulated("stopConfig");
    }

    @Implementation
    protected void stopAllConfig() {
        BleCore.stopAllConfig();
    }

    @Implementation
    protected int getLastErrorInfo(int sn, String bleMac) {
        throw NativeCore.notSimulated("getLastErrorInfo");
    }

    @Implementation
    protected void stopGetLastErrorInfo(String bleMac) {
        throw NativeCore.notSimulated("stopGetLastErrorInfo");
    }

    @Implementation
    protected void setBindResult(String bleMac, int result) {
        BleCore.setBindResult(bleMac, result);
    }
}

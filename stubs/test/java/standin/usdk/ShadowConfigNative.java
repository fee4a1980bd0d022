/*
 * Part of the native-core stand-in (see NativeCore): the configuration module (SmartLink, SoftAP).
 */
package standin.usdk;

import com.galdarix.uhome.config.service.ConfigNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ConfigNative.class)
public class ShadowConfigNative {

    @Implementation
    protected void softAPInit() {
        NativeCore.setSoftApInited(true);
    }

    @Implementation
    protected int softAPUninit() {
        NativeCore.setSoftApInited(false);
        return 0;
    }

    @Implementation
    protected int startConfig(int sn, String ssid, String bssid, String passwd, String devId, String localIp,
                              Object[] typeIds, int security, int seedId, int timeout, int txTime) {
        throw NativeCore.notSimulated("startConfig");
    }

    @Implementation
    protected int stopConfig() {
        throw NativeCore.notSimulated("stopConfig");
    }

    @Implementation
    protected int softAPConfig(String json) {
        throw NativeCore.notSimulated("softAPConfig");
    }
}

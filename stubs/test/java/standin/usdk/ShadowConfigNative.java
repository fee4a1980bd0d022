/*
 * Part of the native-core stand-in (see NativeCore): the configuration module (SmartLink, SoftAP,
 * no-password).
 */
package standin.usdk;

import com.galdarix.uhome.config.service.ConfigNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ConfigNative.class)
public class ShadowConfigNative {
    @RealObject
    private ConfigNative realObject;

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
        return NativeCore.smartLink(realObject, sn, ssid, passwd, devId, typeIds);
    }

    @Implementation
    protected int stopConfig() {
        return NativeCore.stopSmartLink();
    }

    @Implementation
    protected int softAPConfig(String json) {
        return NativeCore.configRequest(realObject, json);
    }
}

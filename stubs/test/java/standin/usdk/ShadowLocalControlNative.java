/*
 * Part of the native-core stand-in (see NativeCore): the local control module, which each device
 * found on the network creates, and its control of the appliance (DeviceControl).
 */
package standin.usdk;

import com.galdarix.uhome.control.local.service.LocalControlNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(LocalControlNative.class)
public class ShadowLocalControlNative {
    @RealObject
    private LocalControlNative realObject;

    @Implementation
    protected int localCreate(long userHandler, Object cloudControl) {
        return 0;
    }

    @Implementation
    protected void localDelete() {
        DeviceControl.disconnect(realObject, NativeCore.APPLIANCE.id);
    }

    @Implementation
    protected int devControl(String jsonString) {
        return DeviceControl.control(realObject, jsonString);
    }

    @Implementation
    protected void remoteUpdateUser(long userHandler, String localKeyPath) {
        throw NativeCore.notSimulated("remoteUpdateUser");
    }

    @Implementation
    protected int devLogin(String devId, String uplusId, String ip, int port, int sharedPort, String protocolType,
                           String token, int securityVer) {
        return DeviceControl.connect(realObject, devId);
    }

    @Implementation
    protected int devLogout(String devId) {
        return DeviceControl.disconnect(realObject, devId);
    }
}

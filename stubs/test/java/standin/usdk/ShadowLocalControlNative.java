/*
 * Part of the native-core stand-in (see NativeCore): the local control module, which each device
 * found on the network creates. Only its creation and deletion are simulated yet.
 */
package standin.usdk;

import com.galdarix.uhome.control.local.service.LocalControlNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalControlNative.class)
public class ShadowLocalControlNative {

    @Implementation
    protected int localCreate(long userHandler, Object cloudControl) {
        return 0;
    }

    @Implementation
    protected void localDelete() {
    }

    @Implementation
    protected int devControl(String jsonString) {
        throw NativeCore.notSimulated("devControl");
    }

    @Implementation
    protected void remoteUpdateUser(long userHandler, String localKeyPath) {
        throw NativeCore.notSimulated("remoteUpdateUser");
    }

    @Implementation
    protected int devLogin(String devId, String uplusId, String ip, int port, int sharedPort, String protocolType,
                           String token, int securityVer) {
        throw NativeCore.notSimulated("devLogin");
    }

    @Implementation
    protected int devLogout(String devId) {
        throw NativeCore.notSimulated("devLogout");
    }
}

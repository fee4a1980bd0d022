/*
 * Part of the native-core stand-in (see NativeCore): the cloud control module, the user's
 * connection to the cloud gateway (GatewayCloud) and the control of its devices through it.
 */
package standin.usdk;

import com.galdarix.uhome.control.cloud.service.CloudControlNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(CloudControlNative.class)
public class ShadowCloudControlNative {
    @RealObject
    private CloudControlNative realObject;
    private String domain;
    private int port;

    @Implementation
    protected int cloudCreate(String clientId, String token, String domain, int port) {
        this.domain = domain;
        this.port = port;
        return GatewayCloud.create(realObject, token, domain, port);
    }

    @Implementation
    protected void cloudDelete() {
    }

    @Implementation
    protected int cloudStart() {
        return GatewayCloud.start(domain, port);
    }

    @Implementation
    protected int cloudStop() {
        return GatewayCloud.stop();
    }

    @Implementation
    protected int devConnect(String devId, String uplusId) {
        return GatewayCloud.connectDevice(realObject, devId);
    }

    @Implementation
    protected int devDisconnect(String devId) {
        return DeviceControl.disconnect(realObject, devId);
    }

    @Implementation
    protected int devControl(String jsonString) {
        return DeviceControl.control(realObject, jsonString);
    }

    @Implementation
    protected long getHandle() {
        return 1;
    }
}

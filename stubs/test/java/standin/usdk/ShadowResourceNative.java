/*
 * Part of the native-core stand-in (see NativeCore): the resource streams, over the cloud's relay
 * (GatewayCloud).
 */
package standin.usdk;

import com.galdarix.uhome.control.cloud.service.ResourceNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ResourceNative.class)
public class ShadowResourceNative {
    @RealObject
    private ResourceNative realObject;

    @Implementation
    protected long connect(String token, String host, int port, String localId, String remoteId) {
        return GatewayCloud.connectRelay(token, host, port, localId, remoteId);
    }

    @Implementation
    protected void disconnect(long handle) {
        GatewayCloud.disconnectRelay(handle);
    }

    @Implementation
    protected int subscribeResource(long handle, String resourceURL) {
        return GatewayCloud.subscribe(realObject, handle, resourceURL);
    }

    @Implementation
    protected void unsubscribeResource(long handle, String resourceURL) {
        GatewayCloud.unsubscribe(handle, resourceURL);
    }
}

/*
 * Wraps the native resource layer with logged calls that open and close a connection handle and
 * subscribe to or unsubscribe from a resource URL on that handle. A single lazily built instance
 * owns one ResourceNative, and from construction on that object hands incoming user packages to
 * the shared ResponseDispatcher. Callers get a handle from connect2 and pass it to the subscribe,
 * unsubscribe and disconnect calls.
 */
package com.galdarix.uhome.control.cloud.service;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.request.ResponseDispatcher;
import com.galdarix.uhome.base.request.RequestSender;
import com.galdarix.uhome.base.json.BasicReq;

public class CloudControlService2 implements RequestSender {

    private ResourceNative resourceNative = new ResourceNative();

    public static CloudControlService2 getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Holder idiom: the instance is built the first time getInstance touches this class, and class
     * initialisation makes that construction happen once and thread-safely.
     */
    private static class InstanceHolder {
        private static CloudControlService2 instance = new CloudControlService2();
    }

    /**
     * Native messages from the resource layer are routed to the shared ResponseDispatcher from
     * construction on.
     */
    private CloudControlService2() {
        resourceNative.setUserPackageReceive(ResponseDispatcher.getInstance());
    }

    /**
     * Returns the native handle unchanged; the remote id is replaced by "***" in both log lines
     * around the call.
     */
    protected long connect2(String token, String host, int port, String localId,
            String remoteId) {
        Logger.debug("CTRL", "P2P", "connect(%s,%s,%d,%s,%s).", token, host, port,
                localId, "***");
        long ret = resourceNative.connect(token, host, port, localId, remoteId);
        Logger.debug("CTRL", "P2P", "connect(%s,%s,%d,%s,%s) ret %d.", token, host, port,
                localId, "***", ret);
        return ret;
    }

    protected void disconnect(long handle) {
        resourceNative.disconnect(handle);
    }

    /**
     * Returns the native result code as is, logging the handle and URL before the call and the
     * code after it.
     */
    protected int subscribeResource2(long handle, String resourceURL) {
        Logger.debug("CTRL", "P2P", "subscribeResource(%d,%s).", handle, resourceURL);
        int ret = resourceNative.subscribeResource(handle, resourceURL);
        Logger.debug("CTRL", "P2P", "subscribeResource(%d,%s) ret %d.", handle, resourceURL,
                ret);
        return ret;
    }

    protected void unsubscribeResource2(long handle, String resourceURL) {
        Logger.debug("CTRL", "P2P", "unsubscribeResource(%d,%s).", handle, resourceURL);
        resourceNative.unsubscribeResource(handle, resourceURL);
        Logger.debug("CTRL", "P2P", "unsubscribeResource(%d,%s) ret void.", handle,
                resourceURL);
    }

    @Override
    public int sendReq(BasicReq req) {
        return 0;
    }

}

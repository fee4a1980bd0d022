/*
 * Singleton entry point for tearing down the local control module: destroy hands the work to
 * LocalControlService, which deletes the native side on its serial queue and reports the result on
 * the main thread.
 */
package com.galdarix.uhome.control.local.device;

import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.control.local.service.LocalControlService;

public class LocalDeviceManager {
    private static class InstanceHolder {
        private static LocalDeviceManager instance = new LocalDeviceManager();
    }

    public static LocalDeviceManager getInstance() {
        return InstanceHolder.instance;
    }

    private LocalDeviceManager() {
    }

    public void reset() {
    }

    /**
     * Destroy module.
     */
    public void destroy(ResultCallback callback) {
        LocalControlService cs = LocalControlService.getInstance();
        cs.deleteNativeAsync(callback);
    }
}

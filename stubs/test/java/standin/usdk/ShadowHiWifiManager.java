/*
 * Part of the native-core stand-in (see NativeCore): the router's scan, which sees the simulated
 * appliance while it waits for a configuration.
 */
package standin.usdk;

import com.galdarix.uhome.base.hiwifi.HiWifiDevice;
import com.galdarix.uhome.base.hiwifi.HiWifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(HiWifiManager.class)
public class ShadowHiWifiManager {

    @Implementation
    protected void scanDevices(HiWifiManager.ScanCallback callback) {
        Appliance a = NativeCore.APPLIANCE;
        List<HiWifiDevice> devices = new ArrayList<HiWifiDevice>();
        if (!a.isOnNetwork()) {
            devices.add(new HiWifiDevice(a.id, a.scanName));
        }
        callback.onScanResult(devices);
    }
}

/*
 * Part of the native-core stand-in (see NativeCore): the smart module (the phone acting as a
 * device), answered by SmartCloud.
 */
package standin.usdk;

import com.galdarix.uhome.smart.service.NativeService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeService.class)
public class ShadowSmartNativeService {

    @Implementation
    protected int startService(String domain, int port, String path, String devIdPrefix) {
        return SmartCloud.start(domain, port, path, devIdPrefix);
    }

    @Implementation
    protected int stopService() {
        return SmartCloud.stop();
    }

    @Implementation
    protected String addDevice(String devId, String mac, String softwareVersion, String hardwareVersion, String key,
                               boolean driver) {
        return SmartCloud.addDevice(devId, mac, driver);
    }

    @Implementation
    protected int delDevice(String devId) {
        return SmartCloud.delDevice(devId);
    }

    @Implementation
    protected int reportStatus(String devId, String json) {
        return SmartCloud.reportStatus(devId, json);
    }

    @Implementation
    protected int reportAlarm(String devId, String json) {
        return SmartCloud.reportAlarm(devId, json);
    }

    @Implementation
    protected int reportBigData(String devId, String typeId, String data, int length) {
        return SmartCloud.reportBigData(devId, typeId, data, length);
    }

    @Implementation
    protected int bindWindow(String devId, String sn) {
        return SmartCloud.bindWindow(devId, sn);
    }

    @Implementation
    protected int businessUp(String devId, String cmdName, byte[] data, int length) {
        return SmartCloud.businessUp(devId, cmdName, data, length);
    }

    @Implementation
    protected int refreshMdns() {
        return SmartCloud.refreshMdns();
    }

    @Implementation
    protected int restartDevGW() {
        return SmartCloud.restartDevGW();
    }

    @Implementation
    protected int replyRead(String devId, int sn, String value, int err) {
        return SmartCloud.reply(devId, sn, value, err);
    }

    @Implementation
    protected int replyWrite(String devId, int sn, int err) {
        return SmartCloud.reply(devId, sn, null, err);
    }

    @Implementation
    protected int replyOp(String devId, int sn, String pairs, int err) {
        return SmartCloud.reply(devId, sn, pairs, err);
    }
}

/*
 * Turns a decoded BLE search notification into a device-found event. It converts the integer flags
 * to booleans and passes them, with the identity and type fields, to ScanNotifyDispatcher.
 */
package com.galdarix.uhome.ble.user.notify;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.ble.user.protocol.message.ScanNotify;

public class ScanNotifyHandler extends NotifyHandler {

    public static ScanNotifyHandler getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static ScanNotifyHandler instance = new ScanNotifyHandler();
    }

    @Override
    protected void handleNotify(BasicNotify notify) {
        ScanNotify bleScannerNotify = (ScanNotify) notify;

        Logger.debug("BLE", "USER", "ble notify device update msg %s", bleScannerNotify);

        // Only a flag value of exactly 1 becomes true; 0, 2 and -1 all give false. errNo and
        // errInfo are not forwarded.
        ScanNotifyDispatcher.getInstance().notifyDeviceFound(bleScannerNotify.getBleMac(), bleScannerNotify.getBleName(),
                bleScannerNotify.getDevId(), bleScannerNotify.getTypeMain(), bleScannerNotify.getTypeMinor(),
                bleScannerNotify.getIsConfigurable() == 1,
                bleScannerNotify.getIsApConnected() == 1,
                bleScannerNotify.getIsSelfBound() == 1);
    }
}

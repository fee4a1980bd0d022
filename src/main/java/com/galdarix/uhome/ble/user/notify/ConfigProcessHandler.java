/*
 * Receives a decoded config progress notification and logs it. It then passes the sn, state and
 * error values on to ConfigNotifyDispatcher, which queues their delivery to the listeners.
 */
package com.galdarix.uhome.ble.user.notify;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.ble.user.protocol.message.ConfigProcessNotify;

public class ConfigProcessHandler extends NotifyHandler {

    public static ConfigProcessHandler getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static ConfigProcessHandler instance = new ConfigProcessHandler();
    }

    @Override
    protected void handleNotify(BasicNotify notify) {
        // The cast holds because ConfigProcessNotify is the shown type whose getNotifyHandler
        // returns this handler. Any other BasicNotify arriving here would throw
        // ClassCastException.
        ConfigProcessNotify configProcessNotify = (ConfigProcessNotify) notify;

        int sn = configProcessNotify.getSn();
        int state = configProcessNotify.getState();
        int error = configProcessNotify.getError();

        Logger.debug("BLE", "USER", "ble notify config process msg %s", configProcessNotify);

        ConfigNotifyDispatcher.getInstance().dispatchConfigProgress(sn, state, error);
    }
}

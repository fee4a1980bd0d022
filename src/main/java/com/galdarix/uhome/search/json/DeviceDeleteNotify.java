package com.galdarix.uhome.search.json;

import com.galdarix.library.json.annotation.JsonField;
import com.galdarix.uhome.base.json.BasicNotify;
import com.galdarix.uhome.base.notify.NotifyHandler;
import com.galdarix.uhome.search.notify.DeviceChangeNotifier;

/**
 * The native search's report of a device gone from the local network, with the reason.
 */
public class DeviceDeleteNotify extends BasicNotify {
    @JsonField(name = "devId")
    private String devId;
    @JsonField(name = "reason")
    private int reason;

    @Override
    protected NotifyHandler getNotifyHandler() {
        return DeviceChangeNotifier.getInstance();
    }

    public String getDevId() {
        return devId;
    }

    public int getReason() {
        return reason;
    }
}

package com.galdarix.uhome.ble.user.notify;

/**
 * A BLE configuration's progress: its sequence number, state and error.
 */
public interface ConfigNotifier {
    void onConfigProgress(int sn, int state, int error);
}

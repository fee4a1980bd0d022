/*
 * Fans BLE search events out to every registered ScanListener. Each notify method captures its
 * final arguments in a Runnable and hands it to the inherited post, so listeners are called when
 * that Runnable runs rather than during the notify call. Listeners are kept in the order they were
 * added, and one added twice is called twice per event.
 */
package com.galdarix.uhome.ble.user.notify;

import com.galdarix.uhome.base.notify.BaseNotifier;

import java.util.ArrayList;

public class ScanNotifyDispatcher extends BaseNotifier {

    private ArrayList<ScanListener> notifiers = new ArrayList<ScanListener>();

    public static ScanNotifyDispatcher getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static ScanNotifyDispatcher instance = new ScanNotifyDispatcher();
    }

    private ScanNotifyDispatcher() {
    }

    public void addNotifier(ScanListener notifier) {
        // Null is ignored so the dispatch loops never meet a null entry.
        if (notifier != null) {
            notifiers.add(notifier);
        }
    }

    public void notifyDeviceFound(final String bleMac, final String bleName, final String devId,
                                  final int typeMain, final int typeMinor,
                                  final boolean isConfigurable, final boolean isApConnected,
                                  final boolean isSelfBound) {
        post(new Runnable() {
            @Override
            public void run() {
                for (ScanListener notifier: notifiers) {
                    notifier.onDeviceFound(bleMac, bleName, devId, typeMain, typeMinor, isConfigurable, isApConnected, isSelfBound);
                }
            }
        });
    }

    public void notifyDeviceRemoved(final String devId) {
        post(new Runnable() {
            @Override
            public void run() {
                for (ScanListener notifier: notifiers) {
                    notifier.onDeviceRemoved(devId);
                }
            }
        });
    }
}

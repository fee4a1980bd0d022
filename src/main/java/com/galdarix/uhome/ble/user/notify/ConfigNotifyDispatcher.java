/*
 * Fans a configuration progress update out to every registered ConfigNotifier.
 * dispatchConfigProgress wraps the loop in a Runnable and hands it to the inherited post, so
 * listeners are called when that Runnable runs, not inside the caller. Listeners can be added but
 * not removed.
 */
package com.galdarix.uhome.ble.user.notify;

import com.galdarix.uhome.base.notify.BaseNotifier;

import java.util.ArrayList;

public class ConfigNotifyDispatcher extends BaseNotifier {

    private ArrayList<ConfigNotifier> notifiers = new ArrayList<ConfigNotifier>();

    public static ConfigNotifyDispatcher getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static ConfigNotifyDispatcher instance = new ConfigNotifyDispatcher();
    }

    private ConfigNotifyDispatcher() {
    }

    public void addNotifier(ConfigNotifier notifier) {
        // Null is dropped here so the dispatch loop never meets a null entry.
        if (notifier != null) {
            notifiers.add(notifier);
        }
    }

    public void dispatchConfigProgress(final int sn, final int state, final int error) {
        post(new Runnable() {
            @Override
            public void run() {
                for (ConfigNotifier notifier: notifiers) {
                    notifier.onConfigProgress(sn, state, error);
                }
            }
        });
    }
}

/*
 * Keeps a single instance holding a list of local notifiers, to which LocalControlService adds its
 * device listener when it is built. addNotifier ignores null and does not check for duplicates, so
 * a notifier added twice appears twice.
 */
package com.galdarix.uhome.control.local.notifier;

import com.galdarix.uhome.base.notify.BaseNotifier;

import java.util.ArrayList;

/*
 * Local sdk notifier center.
 * 
 */
public class NotifierCenter extends BaseNotifier {

    private static class InstanceHolder {
        private static NotifierCenter instance = new NotifierCenter();
    }

    public static NotifierCenter getInstance() {
        return InstanceHolder.instance;
    }

    private ArrayList<LocalNotifier> notifiers = new ArrayList<LocalNotifier>();

    private NotifierCenter() {
    }

    /**
     * Add a notifier
     * 
     * @param notifier The Notifier
     */
    public void addNotifier(LocalNotifier notifier) {
        if (null != notifier) {
            notifiers.add(notifier);
        }
    }
}

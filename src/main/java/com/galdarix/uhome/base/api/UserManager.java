/*
 * Keeps the native core's user handle as a volatile long read without locking, and a list of user
 * listeners that can be iterated while others are added.
 */
package com.galdarix.uhome.base.api;

import com.galdarix.uhome.control.base.service.UserListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The native core's current user, by its handle (0: none), and the listeners of its changes.
 */
public class UserManager {
    private final List<UserListener> listeners = new CopyOnWriteArrayList<UserListener>();
    private volatile long userHandle;

    public static UserManager getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final UserManager instance = new UserManager();
    }

    public long getUserHandle() {
        return userHandle;
    }

    /**
     * Listeners are compared with equals, so adding one twice keeps one entry.
     */
    public void addListener(UserListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}

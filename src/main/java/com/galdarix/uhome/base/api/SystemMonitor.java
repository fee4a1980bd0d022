/*
 * Fans foreground and network changes out to SystemListeners. addListener stores the listener and
 * calls watch, which does its work once, after ServiceContext has a context: it seeds both flags,
 * then subscribes to activity lifecycle events and NetworkMonitor. Those callbacks change the
 * flags through setForeground and setNetworkOn. These notify only on a real change and iterate a
 * snapshot, so a listener may add or remove listeners while being told.
 */
package com.galdarix.uhome.base.api;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.galdarix.library.common.util.NetworkListener;
import com.galdarix.library.common.util.NetworkMonitor;
import com.galdarix.uhome.base.service.ServiceContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether the app is in the foreground (it has a started activity) and whether the network is on.
 * It starts watching when its first listener is added, on the context that ServiceContext holds;
 * the states start from the process's importance and the active network.
 */
public class SystemMonitor {
    /**
     * Guarded by its own monitor, which is separate from the lock that watch takes on this object.
     */
    private final List<SystemListener> listeners = new ArrayList<SystemListener>();
    /**
     * Set once and never cleared, so removing every listener does not stop the monitoring.
     */
    private boolean watching;
    /**
     * Counts activities started and not yet stopped since watch; it starts at 0 even if an
     * activity is already visible.
     */
    private int startedActivities;
    private volatile boolean foreground;
    private volatile boolean networkOn;

    public static SystemMonitor getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final SystemMonitor instance = new SystemMonitor();
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isNetworkOn() {
        return networkOn;
    }

    public void addListener(SystemListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        // Called outside the list lock; with no context yet it returns early, and a later add
        // tries again.
        watch();
    }

    public void removeListener(SystemListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private synchronized void watch() {
        Context context = ServiceContext.getInstance().getContext();
        if (watching || context == null) {
            return;
        }
        watching = true;
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Smaller importance values are more visible, so foreground or anything above it counts as
        // foreground.
        foreground = info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        NetworkInfo active = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        networkOn = active != null && active.isConnected();
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(activities);
        NetworkMonitor.getInstance().addListener(context, network);
    }

    private void setForeground(boolean now) {
        if (foreground != now) {
            foreground = now;
            // The snapshot lets listeners run without holding the list lock.
            for (SystemListener l : copy()) {
                l.onForegroundChanged(now);
            }
        }
    }

    private void setNetworkOn(boolean now) {
        if (networkOn != now) {
            networkOn = now;
            for (SystemListener l : copy()) {
                l.onSwitchChanged(now);
            }
        }
    }

    private List<SystemListener> copy() {
        synchronized (listeners) {
            return new ArrayList<SystemListener>(listeners);
        }
    }

    private final NetworkListener network = new NetworkListener() {
        @Override
        public void onApModeEnabled() {
            setNetworkOn(true);
        }

        @Override
        public void onWifiDisconnected() {
            // Wi-Fi going down does not mean no network, so the active network is asked again;
            // another connection keeps it on.
            Context context = ServiceContext.getInstance().getContext();
            NetworkInfo active = context == null ? null
                    : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            setNetworkOn(active != null && active.isConnected());
        }

        @Override
        public void onEthernetConnected() {
            setNetworkOn(true);
        }

        @Override
        public void onWifiConnected() {
            setNetworkOn(true);
        }

        @Override
        public void onWifiChanged() {
            setNetworkOn(true);
        }
    };

    private final Application.ActivityLifecycleCallbacks activities = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Example: A starts (1, foreground), B starts (2, no event), A stops (1), B stops (0,
            // background).
            startedActivities++;
            setForeground(true);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Clamped at 0: when watch ran with an activity already started, the count is 0, so
            // its stop gives max(0, -1) = 0 and turns foreground off.
            startedActivities = Math.max(0, startedActivities - 1);
            if (startedActivities == 0) {
                setForeground(false);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}

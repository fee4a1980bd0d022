/*
 * Queues runnables on one Handler bound to the main looper, so every callback runs on the main
 * thread, one at a time, in the order posted; postDelayed first holds a runnable back by delayMs
 * milliseconds.
 */
package com.galdarix.uhome.usdk.api.dispatch;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the SDK's callbacks and timed tasks on the main thread, in order.
 */
public class CallbackDispatcher {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static CallbackDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final CallbackDispatcher instance = new CallbackDispatcher();
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMs) {
        handler.postDelayed(runnable, delayMs);
    }
}

package com.galdarix.uhome.base.request;

import android.os.Handler;
import android.os.HandlerThread;

import com.galdarix.uhome.base.json.ProtocolProcessor;

/**
 * Takes the packages that the native core sends up (BaseNative.callback) and handles them in
 * order on its own thread, which the modules also use for their native calls.
 */
public class ResponseDispatcher {
    private final Handler handler;

    public static ResponseDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final ResponseDispatcher instance = new ResponseDispatcher();
    }

    private ResponseDispatcher() {
        HandlerThread thread = new HandlerThread("uSDK-dispatch");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    public void onPackage(final int to, final String json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProtocolProcessor.process(to, json);
            }
        });
    }
}

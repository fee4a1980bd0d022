package com.galdarix.uhome.base.notify;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells listeners on the main thread, in the order of post.
 */
public class BaseNotifier {
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected void post(Runnable runnable) {
        handler.post(runnable);
    }
}

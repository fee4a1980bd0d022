/*
 * Wraps a result callback so an outcome reaches it on the main-thread worker. Both dispatch
 * methods go through postResult, which calls onSuccess only for RET_USDK_OK and onFail for any
 * other code. It then clears the stored callback, so any dispatch queued after the first one finds
 * it null and does nothing.
 */
package com.galdarix.uhome.usdk.api.callback;

import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKResultCallback;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;

public class SafeCallback<T> {
    private IuSDKResultCallback<T> callback;

    public SafeCallback(IuSDKResultCallback<T> callback) {
        this.callback = callback;
    }

    public void dispatch(final uSDKErrorConst errorConst, final T result) {
        postResult(errorConst, result);
    }

    public void dispatchError(final uSDKErrorConst errorConst) {
        postResult(errorConst, null);
    }

    public boolean hasCallback() {
        return callback != null;
    }

    private void postResult(final uSDKErrorConst errorConst, final T result) {
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    if (errorConst == uSDKErrorConst.RET_USDK_OK) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFail(errorConst);
                    }

                    // Clearing after delivery makes hasCallback report false from then on.
                    callback = null;
                }
            }
        });
    }
}

/*
 * Receives progress updates during a setup run and then its final result along with an error code.
 */
package com.galdarix.uhome.usdk.ble;

import com.galdarix.uhome.usdk.api.uSDKErrorConst;

public interface ConfigCallback<RESULT, PROGRESS> {
    void onResult(uSDKErrorConst error, RESULT result);

    void onProgress(PROGRESS progress);
}

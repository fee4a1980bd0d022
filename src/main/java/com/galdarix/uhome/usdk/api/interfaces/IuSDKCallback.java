package com.galdarix.uhome.usdk.api.interfaces;

import com.galdarix.uhome.usdk.api.uSDKErrorConst;

/**
 * The result of an SDK call.
 */
public interface IuSDKCallback {
    void onCallback(uSDKErrorConst result);
}

/*
 * Gets the result of reading an attribute and its value as a string.
 */
package com.galdarix.uhome.usdk.api.interfaces;

import com.galdarix.uhome.usdk.api.uSDKErrorConst;

public interface IuSDKReadAttributeCallback {
    void onAttributeRead(uSDKErrorConst result, String value);
}

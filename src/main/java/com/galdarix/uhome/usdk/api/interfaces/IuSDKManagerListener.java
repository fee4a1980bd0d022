package com.galdarix.uhome.usdk.api.interfaces;

/**
 * The app's listener of the SDK manager (uSDKManager.setManagerListener).
 */
public interface IuSDKManagerListener {
}

/*
 * Declares one callback method that takes no arguments and returns nothing.
 */
package com.seldavia.test.commonlibrary.interfaces;

public interface WifiConnectCallbackInterface {
    public void wifiConnectCallBack();
}

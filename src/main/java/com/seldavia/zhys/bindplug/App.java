package com.seldavia.zhys.bindplug;

import android.app.Application;

import com.galdarix.uhome.usdk.api.uSDKManager;

import cn.com.prirarix.mohoosdklite.WiFiMohooSDK;

/**
 * The app's start: sets up the SDKs before any screen uses them.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        uSDKManager.getSingleInstance().init(this);
        WiFiMohooSDK.init(this);
    }
}

package com.seldavia.zhys.bindplug;

import android.app.Application;

import com.galdarix.uhome.usdk.api.uSDKManager;
import com.seldavia.test.commonlibrary.Utils.SystemUtils;

import cn.com.prirarix.mohoosdklite.WiFiMohooSDK;

/**
 * The app's start: sets up the SDKs before any screen uses them, and reads the phone's location
 * where the app already holds the permission.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        uSDKManager.getSingleInstance().init(this);
        WiFiMohooSDK.init(this);
        SystemUtils.readLocation(this);
    }
}

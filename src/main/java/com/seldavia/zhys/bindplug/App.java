package com.seldavia.zhys.bindplug;

import android.app.Application;

import com.galdarix.uhome.usdk.api.uSDKManager;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        uSDKManager.getSingleInstance().init(this);
    }
}

package com.seldavia.test.commonlibrary.Utils;

import android.app.Activity;
import android.view.WindowManager;

public class GetScreenSize {

    public static int getHeight(Activity activity){

        WindowManager wm1 = activity.getWindowManager();
        return wm1.getDefaultDisplay().getHeight();

    }


    public static int getWidth(Activity activity){
        WindowManager wm1 = activity.getWindowManager();
        return wm1.getDefaultDisplay().getWidth();
    }
}

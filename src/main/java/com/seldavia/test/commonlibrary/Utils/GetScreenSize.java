/*
 * Returns the pixel height or width of the default display, read through the given activity's
 * window manager.
 */
package com.seldavia.test.commonlibrary.Utils;

import android.app.Activity;
import android.view.WindowManager;

public class GetScreenSize {

    public static int getHeight(Activity activity){

        WindowManager windowManager = activity.getWindowManager();
        return windowManager.getDefaultDisplay().getHeight();

    }


    public static int getWidth(Activity activity){
        WindowManager windowManager = activity.getWindowManager();
        return windowManager.getDefaultDisplay().getWidth();
    }
}

/*
 * Keeps one shared static list of activities so they can be finished all together or one at a
 * time; adding skips an activity that is already in the list.
 */
package com.seldavia.test.commonlibrary.Utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActicityUtils {
    public  static  List<Activity> activityList = new ArrayList<>();

    public void addActivity_(Activity activity){
        if(!activityList.contains(activity)){
            activityList.add(activity);
        }
    }

    public static void removeALLActivity_(){
        for (Activity activity:activityList){
            activity.finish();
        }
        activityList.clear();
    }

    /**
     * Only an activity that is registered gets finished, after it is taken out of the list.
     */
    public static void removeActivity_(Activity activity){
        if(activityList.contains(activity)){
            activityList.remove(activity);
            activity.finish();
        }
    }
}

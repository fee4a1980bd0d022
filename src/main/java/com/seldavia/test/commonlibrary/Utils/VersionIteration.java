/*
 * Shows an update dialog. Its positive button starts UpdateService with the download URL in the
 * "url" extra, and its negative button only dismisses the dialog. getInstance hands out one lazily
 * created shared instance, using double-checked locking.
 */
package com.seldavia.test.commonlibrary.Utils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.seldavia.test.commonlibrary.R;
import com.seldavia.test.commonlibrary.service.UpdateService;

/*
 *  Function:提示发现新版本并启动下载
 */


public class VersionIteration {
    private NotificationManager updateNotificationManager;
    private int MAX_PROGRESS = 100;
    private static   VersionIteration versionIteration;

    public VersionIteration() {
    }

    public VersionIteration(Context context) {
    }

     public static VersionIteration getInstance(){
        if(versionIteration == null){
            // The null check is repeated inside the lock so that two threads that both pass the
            // first check do not each create an instance.
            synchronized (VersionIteration.class){
                if(versionIteration == null){
                    versionIteration = new VersionIteration();
                }
            }
        }
        return versionIteration;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public  void versionIterationShowDialog(final Context context,final String url){
        AlertDialog.Builder alertbuilder = new AlertDialog.Builder(context);
        alertbuilder.setTitle("发现新版本");
        alertbuilder.setMessage("是否更新版本");
        alertbuilder.setIcon(R.drawable.logo);
        alertbuilder.setPositiveButton("更新", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The extra key "url" must match the key that UpdateService.onStartCommand reads,
                // or the service gets a null URL.
                Intent intent = new Intent(context,UpdateService.class);
                intent.putExtra("url",url);
                context.startService(intent);
            }
        });

        alertbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alert = alertbuilder.create();
        alert.show();
    }


}

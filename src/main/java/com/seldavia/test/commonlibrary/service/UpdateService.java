/*
 * Started service that downloads an APK from the URL in its "url" extra into external storage
 * under a fixed file name, and reports progress in one notification. onStartCommand passes the URL
 * to versionIterationShowDialog. That method posts an indeterminate notification and then starts
 * the OkHttpUtils file download. The download's callbacks update the same notification and stop
 * the service on success or on error. Tapping the notification opens an ACTION_VIEW intent on the
 * APK path as a package archive.
 */
package com.seldavia.test.commonlibrary.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.FileCallback;
import com.seldavia.test.commonlibrary.R;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

public class UpdateService extends Service {

    private NotificationManager updateNotificationManager;
    private int MAX_PROGRESS = 100;
    /**
     * Last whole percent posted, so the notification is only re-sent when the integer percentage
     * changes.
     */
    private int lastPercent = 0;
    public UpdateService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no URL to fetch, so this start request is stopped and is not
        // redelivered.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String url = intent.getStringExtra("url");
        versionIterationShowDialog(url);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Throwing here means clients can only start this service, not bind to it.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    // 下载安装包，并在通知栏显示进度
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void versionIterationShowDialog(String url) {
        Log.e("===", "versionIterationShowDialog: "+url );
        // Every notify call uses id 1000, so each update replaces the earlier notification instead
        // of adding a new one.
        updateNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        final  Notification.Builder builder = new Notification.Builder(UpdateService.this);
        builder.setSmallIcon(R.drawable.logo);
        builder.setContentTitle("下载绑定助手APK");
        builder.setContentText("下载中");

        Intent installIntent = new Intent(Intent.ACTION_VIEW);

         // This path must match the directory and file name given to the FileCallback below, or
         // tapping the notification opens a different file.
         installIntent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "示例热水器绑定助手.apk")),
                "application/vnd.android.package-archive");

        PendingIntent updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, installIntent, 0);

        // 我们先把进度调整一下，来亮亮相
        builder.setAutoCancel(true);
        // An indeterminate bar shows until the first downloadProgress callback sets a real
        // percentage.
        builder.setProgress(MAX_PROGRESS, 0,true);

        builder.setContentIntent(updatePendingIntent);
        updateNotificationManager.notify(1000, builder.build());
        Log.e("打印loge",  Environment.getExternalStorageDirectory().getAbsolutePath());

        // The download runs asynchronously, so this method returns as soon as the request is
        // queued.
        OkHttpUtils.get(url)
                .execute(new FileCallback(Environment.getExternalStorageDirectory().getAbsolutePath(), "示例热水器绑定助手.apk") {

                             @Override
                             public void onSuccess(File file, Call call, Response response) {
                                 builder.setContentText( "下载完成,请安装");
                                 Notification notification = builder.build();
                                 // Assigning flags replaces whatever flags the builder set,
                                 // leaving only auto-cancel; the progress bar keeps its last
                                 // posted value.
                                 notification.flags=Notification.FLAG_AUTO_CANCEL;

                                 updateNotificationManager.notify(1000, notification);
                                 // stopSelf without a start id stops the service even if newer
                                 // start requests have arrived.
                                 stopSelf();

                             }

                             @Override
                             public void onError(Call call, Response response, Exception e) {
                                 super.onError(call, response, e);
                                 builder.setContentText("下载失败");
                                 // A max of zero with indeterminate off removes the progress bar,
                                 // so only the failure text shows.
                                 builder.setProgress(0, 0, false);
                                 updateNotificationManager.notify(1000, builder.build());
                                 stopSelf();
                             }



                             @Override
                             public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                                 super.upProgress(currentSize, totalSize, progress, networkSpeed);
                             }

                             @Override
                             public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {

                                 super.downloadProgress(currentSize, totalSize, progress, networkSpeed);

                                 // progress is a fraction from 0 to 1 that is truncated to a whole
                                 // percent. For example, 0.456 gives 45, and later callbacks up to
                                 // 0.459 also give 45 and are skipped.
                                 if((int)(progress*100)!=lastPercent){
                                     lastPercent = (int)(progress*100);
                                     builder.setProgress(MAX_PROGRESS, (int)(progress*100), false);

                                     updateNotificationManager.notify(1000, builder.build());
                                     Log.e("Progress",lastPercent+"");

                                 }
                             }
                         }

                );
    }


}

/*
 * Asks a remote router endpoint for the version published for the android resource, and shows the
 * shared VersionIteration dialog with the download URL when that number is above the installed
 * version code. The request runs asynchronously through OkHttpUtils, and its result arrives in the
 * callback's onSuccess. checkVersion must run before getVersion, because it stores the Context
 * that getVersion reads.
 */
package com.seldavia.test.commonlibrary.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.model.HttpParams;
import com.seldavia.test.commonlibrary.Beans.CheckVersionModel;
import com.seldavia.test.commonlibrary.CallBack.CheckVersionCallBack;

import okhttp3.Call;
import okhttp3.Response;

/*
 *  Function:检查版本
 */


public class ChecVersion {
    private  String TAG = ChecVersion.class.getSimpleName();
    Context context;
    public ChecVersion() {

    }

    public void checkVersion(final Context context)
    {
        // Stored so that getVersion, which runs later from the callback, can reach the package
        // manager.
        this.context = context;
        Log.e(TAG, "checkVersion: "+ Environment.getExternalStorageDirectory().getAbsolutePath() );

        HttpParams httpParams = new HttpParams();
        httpParams.put("resourceId","android");

        OkHttpUtils.post("https://www.service.example/router")
                .headers("method", "after-sales.resource")
                .headers("Content-type", "application/x-www-form-urlencoded")
                .headers("v", "1.0")
                .headers("appKey", "YOUR_APP_KEY")
                .params(httpParams)
                .execute(new CheckVersionCallBack() {
                    @Override
                    public void onSuccess(CheckVersionModel checkVersionModel, Call call, Response response) {
                        super.onSuccess(checkVersionModel, call, response);
                        if(checkVersionModel.isSuccess()) {
                            // The info string is parsed as a double and compared with the int
                            // version code widened to double. For example, info "3" gives 3.0,
                            // which beats version code 2 and shows the dialog. Text that is not a
                            // number throws NumberFormatException here.
                            double serverInfo =  Double.valueOf(checkVersionModel.getData().getInfo());
                            if (serverInfo > getVersion()) {
                                VersionIteration versionIteration = VersionIteration.getInstance();
                                versionIteration.versionIterationShowDialog(context, checkVersionModel.getData().getUrl());
                            }
                        }else {
                            // A response whose isSuccess is false is only logged, and no dialog is
                            // shown.
                            Log.e(TAG, "onSuccess: " + checkVersionModel.isSuccess()+response.message() );

                        }
                    }
                });

    }

    public  int getVersion() {
        int versionCode = 0;
        // Any lookup failure leaves versionCode at 0, so any positive server version then counts
        // as newer.
        try {
            //获取软件版本号，对应AndroidManifest.xml下android:versionCode
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}

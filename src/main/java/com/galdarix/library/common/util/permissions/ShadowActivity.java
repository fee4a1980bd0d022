package com.galdarix.library.common.util.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A window-less activity that asks for the permissions of its intent ("permissions", "sn") and
 * hands the answer to the PermissionRequester callback registered under sn.
 */
@TargetApi(Build.VERSION_CODES.M)
public class ShadowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra("permissions");
        requestPermissions(permissions == null ? new String[0] : permissions, getIntent().getIntExtra("sn", 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> notGranted = new ArrayList<String>();
        List<String> failed = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults.length <= i || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Asked again next time unless the user ticked "don't ask again".
                (shouldShowRequestPermissionRationale(permissions[i]) ? notGranted : failed).add(permissions[i]);
            }
        }
        PermissionCallback callback = PermissionRequester.getInstance().removeCallback(requestCode);
        if (callback != null) {
            callback.onResult(notGranted.isEmpty() && failed.isEmpty(), notGranted.toArray(new String[0]),
                    failed.toArray(new String[0]));
        }
        finish();
    }
}

/*
 * Opens the bind records screen with a chosen server version and checks what its version check
 * does. The helper sets the router's version before the screen is built, because the check runs
 * when the screen opens, then waits for network replies. One test accepts the update and runs the
 * download service from the intent it starts. It then checks the saved file size and the final
 * notification. The other test shows which server versions bring up the dialog.
 */
package com.seldavia.test.commonlibrary.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.seldavia.sell.aftersalesregister.activitys.BindedActivity;
import com.seldavia.test.commonlibrary.service.UpdateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.Router;
import testutil.Phone;

/** The version check that the bind records screen runs when it opens, and the update it offers. */
@RunWith(RobolectricTestRunner.class)
public class ChecVersionTest {
    private BindedActivity open(String serverVersion) {
        Router.androidVersion = serverVersion;
        BindedActivity activity = Robolectric.buildActivity(BindedActivity.class).setup().get();
        Phone.settle();
        return activity;
    }

    @After
    public void tearDown() {
        // Restores the router's version after each test so that later tests open screens without
        // being offered an update.
        Router.androidVersion = "6";
    }

    @Test
    public void aNewerVersionIsOfferedAndUpdateDownloadsItWithProgress() {
        BindedActivity activity = open("7");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        // Clicking the positive button starts the update service instead of downloading in the
        // activity, so the service is built by hand below from the captured intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        Intent update = shadowOf(activity).getNextStartedService();
        assertEquals("https://www.service.example/files/bindplug-7.apk", update.getStringExtra("url"));
        // Resolving the intent shows that the service is declared in the manifest, so the start
        // would reach it on a device.
        assertNotNull(Phone.app().getPackageManager().resolveService(update, 0));

        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        Phone.settle();
        // The file must hold exactly 256 × 1024 = 262144 bytes, the whole download.
        assertEquals(256 * 1024, new File(Environment.getExternalStorageDirectory(), "示例热水器绑定助手.apk").length());
        Notification n = shadowOf((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
        // Text, progress and maximum are joined into one string, so the single assertion shows all
        // three when it fails.
        assertEquals("下载完成,请安装 100/100", n.extras.get(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS)
                + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void theSameVersionOffersNothing() {
        open("5");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Opening again with "5.1" is asserted to show a dialog where "5" showed none.
        open("5.1");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}

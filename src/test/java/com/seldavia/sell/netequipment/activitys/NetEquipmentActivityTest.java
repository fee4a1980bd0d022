/*
 * Walks through setting up an appliance, starting from the bind records. The + icon opens the
 * scanner, a typed code is confirmed, and the setup screen is built from the intent the scanner
 * starts. The router's Wi-Fi is chosen with a password and the phone joins the appliance's access
 * point. The flow then ends on the success screen or, when a step fails, on the Wi-Fi check screen
 * with the reason. Each test reopens the bind records to check the recorded result. Before each
 * test the appliance is off the network and the phone is on the router; after each test the
 * appliance is taken off again and the SDK is stopped.
 */
package com.seldavia.sell.netequipment.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.api.uSDKManager;
import com.rock.qrcodelibrary.CaptureActivity;
import com.seldavia.sell.aftersalesregister.activitys.BindedActivity;
import com.seldavia.sell.netequipment.R;
import com.seldavia.sell.workorder.activitys.NetCheckActivity;
import com.seldavia.test.commonlibrary.BaseParameter.BaseParameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.concurrent.atomic.AtomicReference;

import standin.Router;
import standin.usdk.GatewayCloud;
import standin.usdk.NativeCore;
import testutil.Phone;

/** Setting up and binding a scanned appliance, from the bind records' + icon. */
@RunWith(RobolectricTestRunner.class)
public class NetEquipmentActivityTest {
    @Before
    public void waitingApplianceAndPhoneOnTheRouter() {
        NativeCore.APPLIANCE.setOnNetwork(false);
        Phone.connectWifi(NativeCore.ROUTER_SSID);
        // The binds that are recorded and the records screen both use this employee id.
        Phone.app().getSharedPreferences("employeeUserId", Context.MODE_PRIVATE).edit().putString("employeeUserId", "u13500000071").commit();
    }

    @After
    public void stopSdkAndTakeTheApplianceOff() {
        NativeCore.APPLIANCE.setOnNetwork(false);
        AtomicReference<uSDKErrorConst> stopped = new AtomicReference<>();
        // The result of stopSDK arrives through a callback, so it is stored in an AtomicReference
        // that the test thread polls.
        uSDKManager.getSingleInstance().stopSDK(stopped::set);
        Phone.waitFor(() -> stopped.get() != null);
        assertEquals(uSDKErrorConst.RET_USDK_OK, stopped.get());
    }

    /** The records' + icon opens the scanner, where code is typed and confirmed; the setup screen opens. */
    private static NetEquipmentActivity scan(String code) {
        BindedActivity records = Robolectric.buildActivity(BindedActivity.class).setup().get();
        Phone.settle();
        records.findViewById(com.seldavia.sell.aftersalesregister.R.id.add_img).performClick();
        // The scanner is built from the intent the records screen started, so the + icon's target
        // is part of what is tested.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, shadowOf(records).getNextStartedActivity()).setup().get();
        ((EditText) scanner.findViewById(android.R.id.edit)).setText(code);
        Phone.tap(scanner.getWindow().getDecorView(), "确定");
        // Confirming finishes the scanner, and the intent it starts is the one the setup screen is
        // built from.
        assertTrue(scanner.isFinishing());
        return Robolectric.buildActivity(NetEquipmentActivity.class, shadowOf(scanner).getNextStartedActivity()).setup().get();
    }

    /** Chooses the router's Wi-Fi with password; once the gateway step is ticked the phone joins the appliance's AP. */
    private static void chooseRouter(NetEquipmentActivity setup, String password) {
        ((EditText) setup.findViewById(R.id.wifi_password)).setText(password);
        // Tapping the SSID after typing the password ticks step 0 only; step 1 stays unticked at
        // this point.
        Phone.tap(setup.getWindow().getDecorView(), NativeCore.ROUTER_SSID);
        assertEquals(View.VISIBLE, ticked(setup, 0));
        assertEquals(View.GONE, ticked(setup, 1));
        Phone.connectWifi(NativeCore.APPLIANCE.softApSsid);
    }

    private static int ticked(NetEquipmentActivity setup, int step) {
        RecyclerView steps = setup.findViewById(R.id.process_list);
        return steps.getLayoutManager().findViewByPosition(step).findViewById(R.id.right_icon).getVisibility();
    }

    private static Intent next(Activity activity) {
        Intent[] next = {null};
        // The array slot carries the intent out of the lambda, which can only capture effectively
        // final locals. getNextStartedActivity removes the intent from the queue, so it is taken
        // only once.
        Phone.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(Phone.app().getPackageManager().resolveActivity(next[0], 0));
        return next[0];
    }

    /** The employee's records show the product's bind with the attempt's result. */
    private static void assertRecorded(String sn, String result) {
        BindedActivity records = Robolectric.buildActivity(BindedActivity.class).setup().get();
        Phone.settle();
        RecyclerView list = records.findViewById(com.seldavia.sell.aftersalesregister.R.id.binded_recyclerview);
        View row = Phone.byText(list, sn);
        // Climbs from the matched text view to the list's direct child, so the result text is
        // looked up within that row only.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        assertNotNull(Phone.byText(row, result));
    }

    @Test
    public void configuresTheApplianceOntoTheChosenWifiAndBindsIt() {
        NetEquipmentActivity setup = scan("EC6002-MA-0001");
        chooseRouter(setup, NativeCore.ROUTER_PASSWORD);

        Intent success = next(setup);
        assertEquals(BindedSuccessActivity.class.getName(), success.getComponent().getClassName());
        // Type 0 is sent for this model, and it is the type the success screen shows with the
        // electric layout.
        assertEquals(0, success.getIntExtra("type", -1));
        assertTrue(setup.isFinishing());
        for (int step = 0; step < 3; step++) {
            assertEquals(View.VISIBLE, ticked(setup, step));
        }
        // The appliance ends up on the network and points at the GatewayCloud domain, so the setup
        // reached the appliance.
        assertTrue(NativeCore.APPLIANCE.isOnNetwork());
        assertEquals(GatewayCloud.DOMAIN, NativeCore.APPLIANCE.getGatewayDomain());
        assertRecorded("EC6002-MA-0001", "绑定成功");
    }

    @Test
    public void aFailedStepRecordsTheFailedBindAndOpensTheWifiCheckWithWhy() {
        NetEquipmentActivity setup = scan("JSQ25-13-0002");
        // A seven-character password makes the SDK fail with its password-length error, and step 1
        // is never ticked.
        chooseRouter(setup, "short77");

        Intent check = next(setup);
        assertEquals(NetCheckActivity.class.getName(), check.getComponent().getClassName());
        assertTrue(setup.isFinishing());
        assertEquals(View.GONE, ticked(setup, 1));
        // The reason is a fixed prefix followed by the error constant's string form. It reaches
        // the check screen both as the bindErr extra and in the static BaseParameter.failReason.
        String why = "设备配网失败：" + uSDKErrorConst.ERR_USDK_PASSWORD_LENGTH_INVALID;
        assertEquals(why, check.getStringExtra("bindErr"));
        assertEquals(why, BaseParameter.failReason);
        Router.Bind bind = Router.BINDS.stream().filter(b -> "JSQ25-13-0002".equals(b.productSn)).findFirst().get();
        // BaseParameter.bindId must hold the id of the bind the router stored for this serial.
        assertEquals(bind.id, BaseParameter.bindId);
        assertRecorded("JSQ25-13-0002", "绑定失败");
        // the check screen's spinner turns for as long as it shows (and holds back the main thread's
        // messages behind its next frame): it is closed again
        ShadowChoreographer.setPaused(true);
        ActivityController<NetCheckActivity> screen = Robolectric.buildActivity(NetCheckActivity.class, check).setup();
        assertEquals(why, ((TextView) screen.get().findViewById(com.seldavia.sell.workorder.R.id.err_content)).getText().toString());
        // The lifecycle is driven down in order to destroy, so the check screen and its spinner do
        // not outlive the test.
        screen.pause().stop().destroy();
    }
}

/*
 * Drives the login screen. logIn types a number, presses get-code, reads back the code that
 * Account stored for that number, types it in and presses login, then returns the intent of the
 * screen that opens. Known employees reach the bind records with their details saved in shared
 * preferences, one file per key. Unknown numbers go to registration with the mobile saved. A
 * separate test checks the input checks that refuse a login before any screen starts.
 */
package com.seldavia.sell.aftersalesregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.seldavia.sell.aftersalesregister.activitys.BindedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Account;
import standin.Router;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Asks for a code, types it and logs in; returns the screen that opens. */
    private Intent logIn(String phone) {
        ((EditText) activity.findViewById(R.id.phone_number)).setText(phone);
        // Any code left from an earlier request is removed, so the wait below only passes after
        // this click has produced a new one.
        Account.CODES.remove(phone);
        TextView getCode = activity.findViewById(R.id.get_code);
        getCode.performClick();
        // The wait needs both the stored code and the countdown label ending in "S". The assertion
        // then pins that label at 59S.
        Phone.waitFor(() -> Account.CODES.containsKey(phone) && getCode.getText().toString().endsWith("S"));
        assertEquals("59S", getCode.getText().toString());
        ((EditText) activity.findViewById(R.id.sms_code)).setText(Account.CODES.get(phone));
        activity.findViewById(R.id.login).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still take it.
        Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void knownEmployeeLogsInToTheBindRecords() {
        // The router is keyed by Account.userId of the mobile, which the assertions below show is
        // the number with a "u" in front.
        Router.EMPLOYEES.put(Account.userId("13800000001"), new Router.Employee("王师傅", "13800000001", "青岛工贸", "崂山服务商"));
        Intent next = logIn("13800000001");
        assertEquals(BindedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u13800000001", pref("employeeUserId"));
        assertEquals("王师傅", pref("employeeName"));
        assertEquals("崂山服务商", pref("stationName"));
        // Logging in changes the router's record for the employee: its status reads back as "1".
        assertEquals("1", Router.EMPLOYEES.get("u13800000001").status);
        // The login flag is polled with waitFor rather than checked at once after the next screen
        // has started.
        Phone.waitFor(() -> activity.getSharedPreferences("isLogin", Context.MODE_PRIVATE).getBoolean("isLogin", false));
    }

    @Test
    public void unknownEmployeeIsSentToRegister() {
        // This number has no entry in Router.EMPLOYEES, so the router treats the employee as
        // unknown.
        Intent next = logIn("13900000002");
        assertEquals(ScalesMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13900000002", pref("employeeMobile"));
    }

    @Test
    public void wrongCodeOrNumberIsRefused() {
        ((EditText) activity.findViewById(R.id.phone_number)).setText("1380000");
        // A seven-digit number fails the number check before the code field is looked at.
        activity.findViewById(R.id.login).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.phone_number)).setText("13800000003");
        // A valid number with an empty code field is refused with the missing-code toast.
        activity.findViewById(R.id.login).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.sms_code)).setText("000000");
        // A wrong code is only refused after a round trip, so the error toast is awaited. After
        // it, the login button must show its idle label again and no screen may have started.
        activity.findViewById(R.id.login).performClick();
        Phone.waitFor(() -> "验证码错误,请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("登录", ((TextView) activity.findViewById(R.id.login)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Each preference is stored in a file named like its key; the result is null when the key is
     * absent.
     */
    private String pref(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE).getString(name, null);
    }
}

/*
 * Tests the profile screen of a logged-in employee. Setup puts the employee in the router and
 * writes the same values into shared preferences, one file per key, plus the isLogin flag, and
 * then opens the screen. shown joins the name, phone, region, station and edit-button label, so
 * one assertion covers both view mode and edit mode. choose drives the region popup. The tests
 * cover a saved edit, an edit refused for lack of a station, a popup closed without a choice, an
 * empty region list, and logout.
 */
package com.seldavia.sell.aftersalesregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seldavia.sell.aftersalesregister.activitys.BindedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Router;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {
    private UserCenterActivity activity;

    /** A registered employee, logged in as LoginActivity leaves one, opens the profile. */
    @Before
    public void setUp() {
        Router.EMPLOYEES.put("u13400000051", new Router.Employee("钱工", "13400000051", "青岛工贸", "崂山服务商"));
        String[][] prefs = {{"employeeUserId", "u13400000051"}, {"phoneNumber", "13400000051"}, {"employeeMobile", "13400000051"},
                {"employeeName", "钱工"}, {"regionName", "青岛工贸"}, {"stationName", "崂山服务商"}};
        for (String[] pref : prefs) {
            Phone.app().getSharedPreferences(pref[0], Context.MODE_PRIVATE).edit().putString(pref[0], pref[1]).commit();
        }
        // isLogin is stored as a boolean, unlike the string preferences written above.
        Phone.app().getSharedPreferences("isLogin", Context.MODE_PRIVATE).edit().putBoolean("isLogin", true).commit();
        activity = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        Phone.settle();
    }

    private String shown() {
        // Each text is followed by one space and the result is trimmed, so an empty field in the
        // middle shows as two spaces in a row.
        String s = "";
        for (int id : new int[]{R.id.name_et, R.id.phone_number, R.id.industry_et, R.id.service_provider_et, R.id.edit_user_info}) {
            s += ((TextView) activity.findViewById(id)).getText() + " ";
        }
        return s.trim();
    }

    /** Picks region (and station, if given) in the popup of the region row. */
    private void choose(String region, String station) {
        activity.findViewById(R.id.region_layout).performClick();
        Phone.settle();
        Phone.tap(UserCenterActivity.popupWindow.getContentView(), region);
        // With a null station the popup is dismissed right after the region tap, which leaves the
        // station field empty.
        if (station != null) {
            Phone.tap(UserCenterActivity.popupWindow.getContentView(), station);
        } else {
            UserCenterActivity.popupWindow.dismiss();
        }
    }

    @Test
    public void profileShowsTheEmployee_andAnEditIsSubmitted() {
        assertEquals("钱工 13400000051 青岛工贸 崂山服务商 编辑", shown());
        // The fugai view is visible in view mode, gone after the edit button is pressed, and
        // visible again after a saved edit.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fugai).getVisibility());

        activity.findViewById(R.id.edit_user_info).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fugai).getVisibility());
        ((EditText) activity.findViewById(R.id.name_et)).setText("钱师傅");
        choose("济南工贸", "槐荫服务商");
        // In edit mode the button's label changes to the save label; pressing it again submits the
        // edit.
        assertEquals("钱师傅 13400000051 济南工贸 槐荫服务商 保存", shown());
        activity.findViewById(R.id.edit_user_info).performClick();
        Phone.settle();

        assertEquals("信息修改成功", ShadowToast.getTextOfLatestToast());
        // After a successful save the screen returns to view mode, the router holds the new values
        // and the station preference is rewritten.
        assertEquals("钱师傅 13400000051 济南工贸 槐荫服务商 编辑", shown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fugai).getVisibility());
        Router.Employee e = Router.EMPLOYEES.get("u13400000051");
        assertEquals("钱师傅 济南工贸 槐荫服务商", e.employeeName + " " + e.regionName + " " + e.stationName);
        assertEquals("槐荫服务商", Phone.app().getSharedPreferences("stationName", Context.MODE_PRIVATE).getString("stationName", null));
    }

    @Test
    public void anEditWithoutAStationIsRefusedAndStaysInEditMode() {
        activity.findViewById(R.id.edit_user_info).performClick();
        // Only a region is chosen, so the submitted edit has no station.
        choose("烟台工贸", null);
        assertEquals("钱工 13400000051 烟台工贸  保存", shown());
        activity.findViewById(R.id.edit_user_info).performClick();
        Phone.settle();

        // After the refusal the screen stays in edit mode with the choices still shown, and the
        // router keeps the old region.
        assertEquals("修改失败", ShadowToast.getTextOfLatestToast());
        assertEquals("钱工 13400000051 烟台工贸  保存", shown());
        assertEquals("青岛工贸", Router.EMPLOYEES.get("u13400000051").regionName);
    }

    @Test
    public void closingThePopupWithoutAChoiceKeepsTheRegionAndStation() {
        activity.findViewById(R.id.edit_user_info).performClick();
        activity.findViewById(R.id.region_layout).performClick();
        Phone.settle();
        // Closing the popup with no tap keeps both the old region and the old station, even in
        // edit mode.
        UserCenterActivity.popupWindow.dismiss();
        assertEquals("钱工 13400000051 青岛工贸 崂山服务商 保存", shown());
    }

    @Test
    public void anEmptyRegionListLeavesTheProfileAsLoaded() {
        // Router.REGIONS is static and shared, so it is copied here and restored in the finally
        // block.
        Map<String, List<String>> regions = new LinkedHashMap<>(Router.REGIONS);
        Router.REGIONS.clear();
        try {
            // Resetting the static model lets the wait below detect when the new screen has
            // finished loading.
            UserCenterActivity.mRegionModel = null;
            activity = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
            Phone.waitFor(() -> UserCenterActivity.mRegionModel != null);
            // The values shown come from the stored preferences, so an empty region list leaves
            // them unchanged.
            assertEquals("钱工 13400000051 青岛工贸 崂山服务商 编辑", shown());
        } finally {
            Router.REGIONS.putAll(regions);
        }
    }

    @Test
    public void logOutReturnsToLoginAndClosesTheRecords() {
        // A bind-records screen is opened first, so the test can check that logout finishes it as
        // well as the profile.
        BindedActivity records = Robolectric.buildActivity(BindedActivity.class).setup().get();
        Phone.settle();
        Phone.tap(activity.getWindow().getDecorView(), "退出登录");
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The default here is true, so reading false proves the flag was written as false rather
        // than removed.
        assertFalse(Phone.app().getSharedPreferences("isLogin", Context.MODE_PRIVATE).getBoolean("isLogin", true));
        assertTrue(activity.isFinishing());
        assertTrue(records.isFinishing());
    }
}

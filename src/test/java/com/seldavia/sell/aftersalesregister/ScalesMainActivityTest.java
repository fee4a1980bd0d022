/*
 * Tests the registration screen that an employee unknown to the router reaches. Setup removes the
 * employee from Router.EMPLOYEES, stores the user id and phone in shared preferences, gives the
 * phone a location and opens the screen. Tests choose a region and then a station in the static
 * popupWindow, then check the fields, the toasts and the record the router stores. The static
 * popupWindow, mRegionModel and the fragment's viewpager and tablayout are reached directly, so
 * state set in one test stays visible to the next unless it is reset.
 */
package com.seldavia.sell.aftersalesregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seldavia.sell.aftersalesregister.activitys.BindedActivity;
import com.seldavia.sell.aftersalesregister.fragments.RongQiFragment;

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
public class ScalesMainActivityTest {
    private ScalesMainActivity activity;

    /** A new employee, as LoginActivity leaves one that the router doesn't know. */
    @Before
    public void setUp() {
        // Removing the employee first makes it unknown, even if an earlier test registered the
        // same id.
        Router.EMPLOYEES.remove("u13600000031");
        for (String[] pref : new String[][]{{"employeeUserId", "u13600000031"}, {"phoneNumber", "13600000031"}}) {
            // commit writes synchronously, so both preferences exist before the activity reads
            // them during setup.
            Phone.app().getSharedPreferences(pref[0], Context.MODE_PRIVATE).edit().putString(pref[0], pref[1]).commit();
        }
        // The position set here is the one the registration test later expects on the stored
        // record.
        Phone.locate();
        activity = Robolectric.buildActivity(ScalesMainActivity.class).setup().get();
        // the screen asks for the location: the permission controller's screen
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        Phone.settle();
    }

    private View popup() {
        return ScalesMainActivity.popupWindow.getContentView();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Once the location is allowed, the popup's first row is the phone's city, and registration sends the place. */
    @Test
    public void newEmployeeRegistersAtThePhonesPlaceAndGoesToTheBindRecords() {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // The permission is granted in the app's shadow, and then onRequestPermissionsResult is
        // called by hand with request code 1 and one granted result, to replay the answer to the
        // dialog.
        shadowOf(Phone.app()).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        ((EditText) activity.findViewById(R.id.name_et)).setText("赵强");
        activity.findViewById(R.id.region_layout).performClick();
        Phone.settle();
        assertTrue(ScalesMainActivity.popupWindow.isShowing());
        // Once the location is allowed, the first region row names the phone's city. Tapping it
        // and then a station closes the popup and fills both fields.
        Phone.tap(popup(), "当前定位: 济南");
        Phone.tap(popup(), "历下服务商");
        assertFalse(ScalesMainActivity.popupWindow.isShowing());
        assertEquals("济南", text(R.id.industry_et));
        assertEquals("历下服务商", text(R.id.service_provider_et));

        activity.findViewById(R.id.regesiter).performClick();
        Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BindedActivity.class.getName(), next.getComponent().getClassName());
        // A successful registration finishes this screen as well as opening the bind records.
        assertTrue(activity.isFinishing());
        assertEquals("登记成功", ShadowToast.getTextOfLatestToast());
        Router.Employee e = Router.EMPLOYEES.get("u13600000031");
        assertEquals("赵强 13600000031 济南 历下服务商", e.employeeName + " " + e.employeeMobile + " " + e.regionName + " " + e.stationName);
        // Longitude, latitude and address come from Phone.locate in setup, not from anything typed
        // on the screen.
        assertEquals("117.0226 36.6612 山东省济南市历下区泉城路1号", e.longitude + " " + e.latitude + " " + e.registerLoc);
        assertEquals("历下服务商", Phone.app().getSharedPreferences("stationName", Context.MODE_PRIVATE).getString("stationName", null));
    }

    @Test
    public void stationsFollowTheChosenRegion_andRegistrationNeedsNameAndStation() {
        // The station row is refused with the choose-region-first toast until a region has been
        // picked.
        activity.findViewById(R.id.station_layout).performClick();
        assertEquals("请先选择工贸", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.region_layout).performClick();
        Phone.settle();
        Phone.tap(popup(), "青岛工贸");
        assertNotNull(Phone.byText(popup(), "市南服务商"));
        assertNull(Phone.byText(popup(), "芝罘服务商"));
        Phone.tap(popup(), "市南服务商");
        assertEquals("市南服务商", text(R.id.service_provider_et));

        // another region brings its own stations and clears the station chosen before
        activity.findViewById(R.id.region_layout).performClick();
        Phone.settle();
        // The popup opens on tab 0 (regions) and moves to tab 1 (stations) once a region is
        // tapped.
        assertEquals(0, RongQiFragment.viewpager.getCurrentItem());
        Phone.tap(popup(), "济南工贸");
        assertEquals(1, RongQiFragment.viewpager.getCurrentItem());
        assertNotNull(Phone.byText(popup(), "槐荫服务商"));
        assertNull(Phone.byText(popup(), "市南服务商"));
        // Choosing another region resets the station tab's title to its prompt and clears the
        // station field. A station from the earlier region can therefore not be kept.
        assertEquals("请选择服务商", RongQiFragment.tablayout.getTabAt(1).getText().toString());
        // Dismissing without tapping a station keeps the new region with an empty station.
        ScalesMainActivity.popupWindow.dismiss();
        assertEquals("济南工贸", text(R.id.industry_et));
        assertEquals("", text(R.id.service_provider_et));

        activity.findViewById(R.id.regesiter).performClick();
        // The name is checked first; the missing-station toast only appears once a name is typed.
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.name_et)).setText("赵强");
        activity.findViewById(R.id.regesiter).performClick();
        assertEquals("请选择服务商", ShadowToast.getTextOfLatestToast());
        // Any queued work runs here, so the null checks below would catch a registration that was
        // sent anyway.
        Phone.settle();
        assertNull(Router.EMPLOYEES.get("u13600000031"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEmptyRegionListLeavesTheScreenUsable() {
        // Router.REGIONS is shared static state, so a copy is kept and put back in the finally
        // block.
        Map<String, List<String>> regions = new LinkedHashMap<>(Router.REGIONS);
        Router.REGIONS.clear();
        try {
            // Clearing the static model lets the wait below detect when the new screen has loaded
            // its empty region list.
            ScalesMainActivity.mRegionModel = null;
            ScalesMainActivity empty = Robolectric.buildActivity(ScalesMainActivity.class).setup().get();
            Phone.waitFor(() -> ScalesMainActivity.mRegionModel != null);
            empty.findViewById(R.id.station_layout).performClick();
            // With no regions, the station row still gives the choose-region toast rather than
            // failing.
            assertEquals("请先选择工贸", ShadowToast.getTextOfLatestToast());
        } finally {
            Router.REGIONS.putAll(regions);
        }
    }
}

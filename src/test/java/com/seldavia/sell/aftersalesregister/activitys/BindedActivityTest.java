/*
 * Tests the bind records screen, which lists an employee's binds from the router grouped by day.
 * open fills Router.BINDS from a count per day, stores the employee id and opens the screen. The
 * helpers read a row's text and the resource id its icon was created from. One test covers the
 * newest day's first row, refresh, the buttons that open the profile and the scanner, and a shake
 * that opens the scanner. The other covers older days loading one per swipe at the end of the
 * list, and an employee with no binds.
 */
package com.seldavia.sell.aftersalesregister.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldavia.sell.aftersalesregister.R;
import com.seldavia.sell.aftersalesregister.UserCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Router;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class BindedActivityTest {
    /**
     * Noon today in the default time zone. Binds are placed whole days back from noon and at most
     * a few minutes earlier, so each one stays on its intended date.
     */
    private static final long NOON = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    private static final long DAY = 86400000L;

    /**
     * The router holds perDay[d] binds of employee made d days ago, electric and gas in turn, the
     * second one failed; the employee is logged in and opens the bind records.
     */
    private BindedActivity open(String employee, int... perDay) {
        for (int d = 0; d < perDay.length; d++) {
            for (int i = 0; i < perDay[d]; i++) {
                // i % 2 + 1 alternates type 1 and type 2, starting with 1, and the status is 0
                // only when i == 1. With perDay 6, for example, the types run 1,2,1,2,1,2 and only
                // the second bind, a type-2 bind, has failed.
                Router.BINDS.add(bind(employee, i % 2 + 1, NOON - d * DAY - i * 60000L, i == 1 ? 0 : 1));
            }
        }
        Phone.app().getSharedPreferences("employeeUserId", Context.MODE_PRIVATE).edit().putString("employeeUserId", employee).commit();
        BindedActivity activity = Robolectric.buildActivity(BindedActivity.class).setup().get();
        Phone.settle();
        return activity;
    }

    private static Router.Bind bind(String employee, int type, long time, int status) {
        Router.Bind b = new Router.Bind();
        b.employeeId = employee;
        b.productType = type;
        b.productModel = type == 1 ? "EC6002-MA" : "JSQ25-13";
        b.productSn = "SN" + time;
        b.bindLoc = "青岛市崂山区";
        // Each result is a pair of time and status; every bind made here holds exactly one result.
        b.results.add(new long[]{time, status});
        return b;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // The check compares the resource id the drawable was created from, so it is tied to the
        // icon resource rather than to a drawable instance.
        return shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId();
    }

    /** The screen that activity started, which the manifest must hold. */
    private static String next(BindedActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // resolveActivity is null when the manifest does not declare the target, so this checks
        // the screen could really be started.
        assertNotNull(Phone.app().getPackageManager().resolveActivity(next, 0));
        return next.getComponent().getClassName();
    }

    @Test
    public void recordsShowTheNewestDay_refreshOnPull_andTheEntriesOpen() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf((SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        // Six binds today and two yesterday.
        BindedActivity activity = open("u13500000041", 6, 2);
        RecyclerView list = activity.findViewById(R.id.binded_recyclerview);
        // 7 is one header item plus today's six binds; yesterday's two are not loaded yet.
        // Position 1 is therefore the first bind of today.
        assertEquals(7, list.getAdapter().getItemCount());
        View first = list.getLayoutManager().findViewByPosition(1);
        // Only the first row of a day shows the date block and the day's bind count.
        assertEquals(View.VISIBLE, first.findViewById(R.id.top_tishi_layout).getVisibility());
        assertEquals(String.format("%tY %<tm %<td", NOON), text(first, R.id.year) + " " + text(first, R.id.month) + " " + text(first, R.id.day));
        assertEquals("6条绑定记录", text(first, R.id.bind_number));
        assertEquals(R.mipmap.dianre_icon, icon(first));
        assertNotNull(Phone.byText(first, "绑定成功"));
        View second = list.getLayoutManager().findViewByPosition(2);
        assertEquals(View.GONE, second.findViewById(R.id.top_tishi_layout).getVisibility());
        assertEquals(R.mipmap.ranre_icon, icon(second));
        assertNotNull(Phone.byText(second, "绑定失败"));

        // This bind is newer than noon and counts as today, so after the refresh there are 8 items
        // and today's count reads 7.
        Router.BINDS.add(bind("u13500000041", 2, NOON + 60000, 1));
        // A swipe with direction 1 is the pull that reloads the list.
        Phone.swipe(activity.getWindow().getDecorView(), 1);
        Phone.settle();
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("7条绑定记录", text(list.getLayoutManager().findViewByPosition(1), R.id.bind_number));

        activity.findViewById(R.id.user_center).performClick();
        assertEquals(UserCenterActivity.class.getName(), next(activity));
        activity.findViewById(R.id.add_img).performClick();
        assertEquals("com.rock.qrcodelibrary.CaptureActivity", next(activity));
        Phone.tap(list, "＋ 扫码绑定设备");
        assertEquals("com.rock.qrcodelibrary.CaptureActivity", next(activity));

        // Two accelerometer readings 150 ms apart, with x jumping from 0 to 1000, make the shake.
        // Idling the main looper for 500 ms afterwards lets a delayed start of the scanner happen.
        for (float x : new float[]{0, 1000}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0, 9.8f}).build());
            Phone.sleep(150);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("com.rock.qrcodelibrary.CaptureActivity", next(activity));
    }

    @Test
    public void laterDaysLoadOneByOneAtTheEnd_andNoRecordsLeaveTheHeaderAlone() {
        // With no binds at all, only the header item remains.
        assertEquals(1, ((RecyclerView) open("u13500000042").findViewById(R.id.binded_recyclerview)).getAdapter().getItemCount());

        // Days 0, 2 and 5 have binds; days 1, 3 and 4 are empty.
        BindedActivity activity = open("u13500000043", 6, 0, 2, 0, 0, 1);
        RecyclerView list = activity.findViewById(R.id.binded_recyclerview);
        List<Integer> counts = new ArrayList<>(Collections.singletonList(list.getAdapter().getItemCount()));
        // Twelve swipes are more than are needed, and a count is recorded only when it changes.
        // Today gives 1+6=7, day 2 adds 2 to make 9, and day 5 adds 1 to make 10; the empty days
        // add nothing.
        for (int i = 0; i < 12; i++) {
            Phone.swipe(activity.getWindow().getDecorView(), -1);
            Phone.settle();
            if (list.getAdapter().getItemCount() != counts.get(counts.size() - 1)) {
                counts.add(list.getAdapter().getItemCount());
            }
        }
        assertEquals(Arrays.asList(7, 9, 10), counts);
        // Once no older days remain, a swipe shows the loading-complete toast.
        assertEquals("加载完成", ShadowToast.getTextOfLatestToast());
        // Position 7 follows the header at 0 and today's six rows at 1 to 6, so it is the first
        // bind of the day two days back.
        list.scrollToPosition(7);
        Phone.settle();
        View day = list.getLayoutManager().findViewByPosition(7);
        assertEquals(String.format("%td", NOON - 2 * DAY), text(day, R.id.day));
        assertEquals("2条绑定记录", text(day, R.id.bind_number));
    }
}

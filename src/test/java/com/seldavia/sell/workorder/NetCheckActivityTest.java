/*
 * Drives the network check screen from start to finish on a simulated phone and follows its output
 * to the result screen. The setup connects the phone to "Home-WiFi" and shortens the check's timed
 * steps. The test waits for the rows to tick, then reads the record the check keeps and the report
 * it sends. Last it opens the result screen from the intent the check started and checks that
 * screen's texts and its submit button. The helpers at the end find entries by title in the stored
 * summary and read texts off the result screen.
 */
package com.seldavia.sell.workorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.seldavia.sell.aftersalesregister.activitys.BindedActivity;
import com.seldavia.sell.workorder.activitys.NetCheckActivity;
import com.seldavia.sell.workorder.activitys.NetResultActivity;
import com.seldavia.test.commonlibrary.BaseParameter.BaseParameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.com.prirarix.mohoosdklite.WiFiMohooSDK;
import cn.com.prirarix.mohoosdklite.common.WifiCheckConfig;
import cn.com.prirarix.mohoosdklite.common.WifiCheckResult;
import standin.CheckReports;
import standin.Router;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class NetCheckActivityTest {
    /**
     * Runs before every test so that each check starts from the same Wi-Fi, the same permission,
     * short timed steps and an empty check history.
     */
    @Before
    public void setUp() {
        Phone.connectWifi("Home-WiFi");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // the SDK's own settings keep the timed steps short
        WifiCheckConfig config = WiFiMohooSDK.readWifiCheckConifg();
        config.setmTestParamPingTimes(1);
        config.setmTestParamWebTimeout(500);
        config.setmTestParamSpeedTestDuration(1);
        config.setmTestParamAssocTimeout(1000);
        WiFiMohooSDK.setWifiCheckConifg(config);
        // Without this, history could hold records from earlier runs, and the later size check of
        // 1 would fail.
        WiFiMohooSDK.deleteAllCheckHistory();
        // the check screen's spinner turns for as long as it shows: frames come only as the test
        // lets time pass
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void checkTicksTheRowsAndEndsOnTheResultScreenThatReportsTheBind() {
        Router.Bind bind = new Router.Bind();
        bind.id = 41;
        Router.BINDS.add(bind);
        // The current bind id matches the bind added to the router above, so the result the check
        // reports lands in that bind's results list.
        BaseParameter.bindId = 41;
        CheckReports.REPORTS.clear();
        // The extra's text comes back at the end as the "问题：" line on the result screen.
        NetCheckActivity check = Robolectric.buildActivity(NetCheckActivity.class,
                new Intent().putExtra("bindErr", "设备未联网")).setup().get();
        // the rows appear one after another, and the last one starts the check
        pass(() -> check.findViewById(R.id.singal_check_layout).getVisibility() == View.VISIBLE, 5);
        // This wait allows 90 wall-clock seconds, because the whole check runs inside it, while
        // the first wait allows only 5.
        pass(() -> shadowOf(check).peekNextStartedActivity() != null, 90);
        for (int id : new int[]{R.id.step_ping_img, R.id.step_web_img, R.id.step_speed_img, R.id.singal_check_img}) {
            // Every step image must show the tick resource, so any step that failed or never
            // finished stops the test here.
            assertEquals(R.mipmap.duigou_ceshi, shadowOf(((ImageView) check.findViewById(id)).getDrawable()).getCreatedFromResId());
        }
        Intent next = shadowOf(check).getNextStartedActivity();
        assertEquals(NetResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(check.isFinishing());

        // the stored record: the set-up Wi-Fi, its maker from the OUI data, the channel rules
        List<WifiCheckResult> history = WiFiMohooSDK.getAllCheckHistory();
        assertEquals(1, history.size());
        WifiCheckResult record = history.get(0);
        assertEquals("Home-WiFi", record.getSsid());
        assertEquals("Xiaomi", record.getApOui());
        // The connection's 2437 MHz is channel 6 on 2.4 GHz: (2437 − 2407) / 5 = 6.
        assertEquals(6, record.getChannel());
        assertEquals(-48, record.getSignalValue());
        JSONArray summary = JSONArray.parseArray(record.getJsonSummary());
        String interference = item(summary, "Wi-Fi干扰").getString("conclusion");
        // The one co-channel network is "Neighbour-2G" at 2437 MHz and −67 dBm. It is weaker than
        // −50 dBm, so the strong count is 0, and its name differs from the phone's, so the
        // same-name count is 0 too.
        assertTrue(interference, interference.startsWith("同频干扰数量1个(优于标准5个)，其中同名0个\n强于-50dBm的同频干扰数量0个"));
        assertEquals("当前信道为2.4G 6信道，最佳信道为3", item(summary, "信道分析").getString("description"));
        String download = row(item(summary, "网速测试"), "下载速度");

        // the report reached the backend, measured against the stand-in's speed-test server
        pass(() -> !CheckReports.REPORTS.isEmpty(), 10);
        JSONObject report = JSONObject.parseObject(CheckReports.REPORTS.get(0));
        assertEquals("a4:50:46:12:34:56", report.getString("bssid"));
        assertEquals(-48, report.getJSONObject("rssiResult").getJSONArray("resultList").getJSONObject(0).getIntValue("rssi"));
        // The report's download figure is divided by 1024 to compare it in the result row's unit.
        // For example, 4096 becomes 4.00, and the row must then contain "4.00M带宽".
        double mbps = report.getJSONObject("speedResult").getJSONArray("resultList").getJSONObject(0).getDoubleValue("download") / 1024;
        assertTrue(download, mbps > 3 && download.contains(String.format("%.2fM带宽", mbps)));

        NetResultActivity result = Robolectric.buildActivity(NetResultActivity.class, next).setup().get();
        assertArrayEquals(new String[]{"当前：Home-WiFi", "下载速度：" + download, "诊断结果：网页打开慢", "建议：请更换DNS服务器后重试", "问题：设备未联网"},
                texts(result, R.id.curr_wifi, R.id.downloading, R.id.title, R.id.save_result, R.id.problem));
        TextView submit = result.findViewById(R.id.result_submit);
        pass(() -> submit.getText().toString().equals("结果已上报,点击返回"), 10);
        // This is read only after the submit label changes, since the bind's result arrives with
        // the upload.
        assertEquals(1, bind.results.size());
        assertEquals(0, bind.results.get(0)[1]);
        submit.performClick();
        assertEquals(BindedActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertTrue(result.isFinishing());
    }

    /** Lets time pass on the phone, a frame at a time, until done holds. */
    public static void pass(BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            try {
                Thread.sleep(17);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns the first summary entry whose subjectTitle equals subject, and fails the test if
     * there is none.
     */
    private static JSONObject item(JSONArray summary, String subject) {
        for (int i = 0; i < summary.size(); i++) {
            if (subject.equals(summary.getJSONObject(i).getString("subjectTitle"))) {
                return summary.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + subject + " in " + summary);
    }

    /**
     * Reads the content of the side-by-side row with that title, and fails the test if the entry
     * has none.
     */
    private static String row(JSONObject item, String title) {
        JSONArray rows = item.getJSONArray("sideBySide");
        for (int i = 0; i < rows.size(); i++) {
            if (title.equals(rows.getJSONObject(i).getString("title"))) {
                return rows.getJSONObject(i).getString("content");
            }
        }
        throw new AssertionError("no " + title + " in " + item);
    }

    private static String[] texts(NetResultActivity screen, int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = ((TextView) screen.findViewById(ids[i])).getText().toString();
        }
        return texts;
    }
}

/*
 * Checks the Wi-Fi check SDK through its static API under Robolectric. setUp connects Wi-Fi,
 * builds a bare activity, registers a listener that collects progress step names and results, and
 * deletes stored history, so each test starts with empty lists and no records. The tests then
 * drive init, startCheckWifi, stopCheckWifi, the config calls and the history calls. They watch
 * the lists, WifiCheckManager's running flag, the files under wifimohoo and the posted bodies
 * collected in CheckReports. Phone.waitFor polls a condition for work that ends on other threads.
 */
package cn.com.prirarix.mohoosdklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.seldavia.sell.workorder.NetCheckActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import cn.com.prirarix.mohoosdklite.common.WifiCheckConfig;
import cn.com.prirarix.mohoosdklite.common.WifiCheckManager;
import cn.com.prirarix.mohoosdklite.common.WifiCheckResult;
import cn.com.prirarix.mohoosdklite.common.WifiCheckSummary;
import cn.com.prirarix.mohoosdklite.db.WifiCheckResultDao;
import cn.com.prirarix.mohoosdklite.device.GzipUtils;
import cn.com.prirarix.mohoosdklite.device.OuiManager;
import cn.com.prirarix.mohoosdklite.device.ResultEncryptor;
import standin.CheckReports;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class WiFiMohooSDKTest {
    /**
     * Synchronized wrappers, because the listener adds to these lists while the test thread reads
     * them.
     */
    private final List<String> progress = Collections.synchronizedList(new ArrayList<String>());
    private final List<WifiCheckResult> results = Collections.synchronizedList(new ArrayList<WifiCheckResult>());
    private Context app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.connectWifi("Home-WiFi");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WiFiMohooSDK.registerListener(new WiFiMohooSDKListener() {
            @Override
            public void onReceiveResult(String result, WifiCheckResult r) {
                results.add(r);
            }

            @Override
            public void onSyncProgress(String step, WifiCheckSummary summary) {
                progress.add(step);
            }
        });
        // Clears stored checks so that the history counts below start from zero.
        WiFiMohooSDK.deleteAllCheckHistory();
    }

    @Test
    public void startOfTheAppSetsUpItsDataAndSendsTheDeviceInfoOncePerInstall() throws Exception {
        // App start has already run init, which created both data folders.
        assertTrue(new File(app.getFilesDir(), "wifimohoo/speedtest_data").isDirectory());
        assertTrue(new File(app.getFilesDir(), "wifimohoo/oui_data").isDirectory());
        // The vendor table loads in the background, so lookups wait until needsLoad() turns false.
        Phone.waitFor(() -> !OuiManager.getInstance().needsLoad());
        assertEquals("Xiaomi", OuiManager.getInstance().getManufacturer(app, "a4:50:46:12:34:56", false));
        // An address whose prefix is not in the table gets the fixed fallback name.
        assertEquals("未知厂商", OuiManager.getInstance().getManufacturer(app, "12:34:56:78:9a:bc", false));
        Phone.waitFor(() -> !CheckReports.DEVICES.isEmpty());
        JSONObject device = JSONObject.parseObject(CheckReports.DEVICES.get(CheckReports.DEVICES.size() - 1));
        assertEquals(app.getPackageName(), device.getString("package_name"));
        assertEquals("Lite 1.4.1", device.getString("moho_version"));
        // The sent mac is 32 lowercase hex characters, not the colon-separated address.
        assertTrue(device.getString("mac").matches("[0-9a-f]{32}"));

        // A second init after one send posts no further device info, even after a second and a
        // settle.
        int sent = CheckReports.DEVICES.size();
        WiFiMohooSDK.init(app);
        Thread.sleep(1000);
        Phone.settle();
        assertEquals(sent, CheckReports.DEVICES.size());
    }

    @Test
    public void reportsSavedAfterAFailedPostArePostedAgainAtTheNextStart() throws Exception {
        // A report in the form a failed post leaves it: the JSON is gzipped, then encrypted, and
        // written to the wificheck folder.
        String json = "{\"ssid\":\"Home-WiFi\",\"testTime\":\"2026-01-02 03:04:05\"}";
        File saved = new File(app.getFilesDir(), "wifimohoo/txt/wificheck/2026-01-02 03-04-05.txt");
        saved.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(saved)) {
            out.write(ResultEncryptor.encrypt(GzipUtils.compressGzip(json), app));
        }
        WiFiMohooSDK.init(app);
        // init posts the saved report again and deletes the file. The collected body equals the
        // original JSON.
        Phone.waitFor(() -> !saved.exists());
        assertTrue(CheckReports.REPORTS.contains(json));
    }

    @Test
    public void withoutTheLocationPermissionItAsksForItAndStartsNoCheck() {
        // Without coarse location, the only step is REQUEST_PERMISSIONS, the activity is asked for
        // that permission, and the check never runs.
        WiFiMohooSDK.startCheckWifi(activity, new WebView(activity));
        Phone.waitFor(() -> !progress.isEmpty());
        assertEquals(Collections.singletonList("REQUEST_PERMISSIONS"), progress);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(WifiCheckManager.getInstance().isRunning());
    }

    @Test
    public void withWifiOffItReportsUnconnected() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        WiFiMohooSDK.startCheckWifi(activity, new WebView(activity));
        Phone.waitFor(() -> progress.contains("WIFI_UNCONNECTED"));
        assertEquals(Arrays.asList("PERMISSIONS_GRANTED", "WIFI_UNCONNECTED"), progress);
        assertFalse(WifiCheckManager.getInstance().isRunning());
    }

    @Test
    public void stoppingEndsARunningCheckWithoutAResult() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiCheckConfig config = WiFiMohooSDK.readWifiCheckConifg();
        // One ping keeps the check short until it reaches the experience step.
        config.setmTestParamPingTimes(1);
        WiFiMohooSDK.setWifiCheckConifg(config);
        WiFiMohooSDK.startCheckWifi(activity, new WebView(activity));
        Phone.waitFor(() -> progress.contains("EXP_STEP_PING_BEGIN"));
        assertTrue(WifiCheckManager.getInstance().isRunning());
        WiFiMohooSDK.stopCheckWifi();
        // isRunning is already false when stopCheckWifi returns.
        assertFalse(WifiCheckManager.getInstance().isRunning());
        // the experience step ends at its next turn: no further step, no result
        Thread.sleep(3000);
        Phone.settle();
        // Three seconds later, the last step is still the one seen before the stop.
        assertEquals("EXP_STEP_PING_BEGIN", progress.get(progress.size() - 1));
        assertTrue(results.isEmpty());
    }

    /** The upload test off, and the gateway and DNS short of the ping target: the check still ends in a result. */
    @Test
    public void aCheckWithTheUploadTestOffEndsInAResult() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Each setting is saved through setWifiCheckConifg before the start, so the check reads
        // it. The short timeouts and durations keep the whole check within the 90 given to pass.
        WifiCheckConfig config = WiFiMohooSDK.readWifiCheckConifg();
        config.setmTestParamIsUploadTest(false);
        config.setmTestParamPingDelay(-1f);
        config.setmTestParamPingTimes(1);
        config.setmTestParamWebTimeout(500);
        config.setmTestParamSpeedTestDuration(1);
        config.setmTestParamAssocTimeout(1000);
        WiFiMohooSDK.setWifiCheckConifg(config);
        WiFiMohooSDK.startCheckWifi(activity, new WebView(activity));
        NetCheckActivityTest.pass(() -> !results.isEmpty(), 90);
        assertEquals(1, results.size());
        // With the upload test off, the result's upload speed is "0".
        assertEquals("0", results.get(0).getUploadSpeed());
        assertFalse(results.get(0).isPingGatewayOk());
        // The finished check is stored. History holds exactly this one, since setUp emptied it.
        assertEquals(1, WiFiMohooSDK.getAllCheckHistory().size());
    }

    @Test
    public void historyListsTheStoredChecksNewestFirstUntilDeleted() {
        // Results are saved straight through the DAO, older one first, to test order and field
        // mapping on read.
        WifiCheckResultDao dao = new WifiCheckResultDao(app);
        for (String time : new String[]{"2026-03-01 09:00:00", "2026-03-02 09:00:00"}) {
            WifiCheckResult r = new WifiCheckResult();
            r.setSsid("Bob's AP");
            r.setCheckTime(time);
            r.setChannel(6);
            r.setInterfereOk(true);
            r.setJsonSummary("[]");
            dao.saveResult(r);
        }
        List<WifiCheckResult> history = WiFiMohooSDK.getAllCheckHistory();
        assertEquals(2, history.size());
        // The newest check time comes first.
        assertEquals("2026-03-02 09:00:00", history.get(0).getCheckTime());
        // The apostrophe is dropped from the stored SSID.
        assertEquals("Bobs AP", history.get(0).getSsid());
        assertEquals(6, history.get(0).getChannel());
        assertTrue(history.get(0).isInterfereOk());
        WiFiMohooSDK.deleteAllCheckHistory();
        assertTrue(WiFiMohooSDK.getAllCheckHistory().isEmpty());
    }

    @Test
    public void settingsKeepTheThresholdsAndStartFromTheDefaults() {
        // The defaults read back: signal threshold -70, ping targets gateway and dns, and a single
        // web address.
        WifiCheckConfig config = WiFiMohooSDK.readWifiCheckConifg();
        assertEquals(-70, config.getmTestParamSignalThr());
        // Sets compare only membership, not the order of the ping targets.
        assertEquals(new HashSet<>(Arrays.asList("gateway", "dns")), new HashSet<>(config.getmTestParamPingAddr()));
        assertEquals(Collections.singletonList("www.baidu.com"), config.getmTestParamWebAddr());
        config.setmTestParamSignalThr(-65);
        config.setmTestParamSpeedTestDownloadThr(10240f);
        config.setmTestParamPingAddr(Arrays.asList("gateway", "www.service.example"));
        // Saved and read back. A field that was not set, such as ping times at 5, keeps its
        // default.
        WiFiMohooSDK.setWifiCheckConifg(config);
        WifiCheckConfig read = WiFiMohooSDK.readWifiCheckConifg();
        assertEquals(-65, read.getmTestParamSignalThr());
        assertEquals(10240f, read.getmTestParamSpeedTestDownloadThr(), 0f);
        assertEquals(new HashSet<>(Arrays.asList("gateway", "www.service.example")), new HashSet<>(read.getmTestParamPingAddr()));
        assertEquals(5, read.getmTestParamPingTimes());
    }
}

/*
 * Tests what the SDK's tracers send to the trace server, read back from TraceSite.EVENTS. Setup
 * joins the router's Wi-Fi, starts the SDK and clears the events; teardown restores the default
 * features and stops the SDK. events picks the events of one bId and keys them by the value under
 * a given key, so a later event with the same value replaces an earlier one. One test checks the
 * network report sent after a gateway login with TRACE_NET_SITUATION on. The other checks the four
 * nodes sent for one soft-AP configuration step.
 */
package com.galdarix.uhome.usdk.diagnosis;

import static com.galdarix.uhome.usdk.api.uSDKManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.galdarix.uhome.usdk.api.uSDKDeviceManager;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.api.uSDKManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import standin.TraceSite;
import standin.usdk.GatewayCloud;
import standin.usdk.NativeCore;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class TracersTest {
    private final uSDKManager sdk = uSDKManager.getSingleInstance();

    @Before
    public void start() {
        Phone.connectWifi(NativeCore.ROUTER_SSID);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(sdk::startSDK));
        TraceSite.EVENTS.clear();
    }

    @After
    public void stop() {
        sdk.enableFeatures(uSDKManager.SDK_FEATURE_DEFAULT);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(sdk::stopSDK));
    }

    /** The events of business bId that the trace server has, by their own key. */
    private static Map<String, JsonObject> events(String bId, String key) {
        // Keying by bId leaves at most one event, the last. Every event needs a bId, and each
        // matching one needs the key, or Gson's get returns null and getAsString throws.
        Map<String, JsonObject> found = new HashMap<>();
        for (JsonObject event : TraceSite.EVENTS) {
            if (bId.equals(event.get("bId").getAsString())) {
                found.put(event.get(key).getAsString(), event);
            }
        }
        return found;
    }

    @Test
    public void reportsTheNetworkWithPingsToTheGatewayAndTheRouterWhileLoggedIn() {
        WifiManager wifi = (WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        dhcp.gateway = 127 | 1 << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Adds TRACE_NET_SITUATION to the default mask; teardown sets DEFAULT again.
        sdk.enableFeatures(uSDKManager.SDK_FEATURE_DEFAULT | uSDKManager.SDK_FEATURE_TRACE_NET_SITUATION);
        uSDKDeviceManager manager = uSDKDeviceManager.getSingleInstance();
        // The login at localhost with this token is what the net event's tk field then carries.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> manager.connectToGateway("user-token-net", "localhost",
                GatewayCloud.PORT, new ArrayList<>(), cb)));

        Phone.waitFor(() -> !events("net", "bId").isEmpty());
        JsonObject net = events("net", "bId").get("net");
        assertEquals("1", net.get("ntype").getAsString());
        assertEquals("-48", net.get("dbm").getAsString());
        assertEquals("0", net.get("sp").getAsString());
        // The times are parsed as decimals and only checked to be positive, while the losses must
        // be exactly "0".
        assertTrue(Double.parseDouble(net.get("its").getAsString()) > 0);
        assertEquals("0", net.get("ilost").getAsString());
        assertTrue(Double.parseDouble(net.get("ats").getAsString()) > 0);
        assertEquals("0", net.get("alost").getAsString());
        assertEquals("user-token-net", net.get("tk").getAsString());
        assertEquals("USDK", net.get("sys").getAsString());
        // Exactly one dns event accompanies the report.
        assertEquals(1, events("dns", "bId").size());
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(manager::disconnectToGateway));
    }

    @Test
    public void sendsTheNodesOfAConfigurationStepInOneBindTrace() {
        // The phone joins the appliance's soft-AP SSID before asking for its config info.
        Phone.connectWifi(NativeCore.APPLIANCE.softApSsid);
        uSDKErrorConst[] result = {null};
        uSDKDeviceManager.getSingleInstance().getSoftApDeviceConfigInfo((e, info) -> result[0] = e);
        // SR, CS, CR and SS each arrive as a separate bind event keyed by step, so a count of four
        // means all have arrived.
        Phone.waitFor(() -> events("bind", "step").size() == 4);
        assertEquals(uSDKErrorConst.RET_USDK_OK, result[0]);

        Map<String, JsonObject> steps = events("bind", "step");
        // Span ids nest. CS and CR both carry SR's id with ".1" appended, one level below it,
        // while SS keeps SR's own id; for an SR id of 1, CS and CR are 1.1.
        String sr = steps.get("SR").get("uSpanId").getAsString();
        assertEquals(sr + ".1", steps.get("CS").get("uSpanId").getAsString());
        assertEquals(sr + ".1", steps.get("CR").get("uSpanId").getAsString());
        assertEquals(sr, steps.get("SS").get("uSpanId").getAsString());
        // All four nodes share one non-empty trace id, the call's name as bName, and the sys value
        // USDK.
        String traceId = steps.get("SR").get("uTraceId").getAsString();
        assertFalse(traceId.isEmpty());
        for (JsonObject node : steps.values()) {
            assertEquals(traceId, node.get("uTraceId").getAsString());
            assertEquals("getSoftApDeviceConfigInfo", node.get("bName").getAsString());
            assertEquals("USDK", node.get("sys").getAsString());
        }
        // SR records a cfg of "2", CR a code of "0", and SS the appliance's id along with a span
        // field.
        assertEquals("2", steps.get("SR").get("cfg").getAsString());
        assertEquals("0", steps.get("CR").get("code").getAsString());
        assertEquals(NativeCore.APPLIANCE.id, steps.get("SS").get("dId").getAsString());
        assertTrue(steps.get("SS").has("span"));
    }
}

/*
 * Runs uSDKDevice against a simulated appliance under Robolectric, from discovery on the home
 * Wi-Fi through local and cloud control. Before each test the SDK is started with the phone on the
 * router's network, the test waits until the manager lists the appliance's device with a net type,
 * and an Events listener is attached to record what the device reports. Tests call the
 * asynchronous API and block on await or result, which poll the main looper, then check the error
 * code, the appliance's own state and the listener's records. awayFromHome switches the phone
 * between Wi-Fi and mobile data so the same device object moves between local and remote, and
 * connectToGateway binds the appliance to a user token before opening the cloud connection.
 * Teardown stops the SDK and waits until the local and cloud services have dropped the devices,
 * because the manager and services are shared singletons reused by the next test.
 */
package com.galdarix.uhome.usdk.api;

import static com.galdarix.uhome.usdk.api.uSDKManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.galdarix.uhome.base.api.DeviceProtocolType;
import com.galdarix.uhome.base.json.ProtocolProcessor;
import com.galdarix.uhome.control.cloud.service.CloudControlService;
import com.galdarix.uhome.control.local.service.LocalControlService;
import com.galdarix.uhome.trace.api.Trace;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKDeviceListenerWithResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.GatewayAuth;
import standin.TraceSite;
import standin.usdk.Appliance;
import standin.usdk.GatewayCloud;
import standin.usdk.NativeCore;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class uSDKDeviceTest {
    /**
     * Id of the complex device built in keepsTheSubDevicesThatAComplexDeviceReports; teardown also
     * waits for it to leave the local service so it cannot linger into later tests.
     */
    private static final String AC_ID = "AC00A1B2C3D4";
    /**
     * One shared appliance object serves every test, so setup resets its reply delay, attributes,
     * alarm and network presence rather than relying on a fresh one.
     */
    private final Appliance appliance = NativeCore.APPLIANCE;
    private final uSDKDeviceManager manager = uSDKDeviceManager.getSingleInstance();
    /**
     * JUnit 4 makes a new test instance per test method, so each test starts with empty records.
     */
    private final Events events = new Events();
    private uSDKDevice device;

    /** What the app's listener of the device is told. */
    static class Events implements IuSDKDeviceListenerWithResource {
        /**
         * Thread-safe collections, because the SDK callbacks write them while the test thread
         * reads them inside waitFor conditions.
         */
        final List<uSDKDeviceStatusConst> statuses = new CopyOnWriteArrayList<>();
        /**
         * Holds only the latest value per attribute name, so a later report overwrites an earlier
         * one and waits can poll for the expected value.
         */
        final Map<String, String> attributes = new ConcurrentHashMap<>();
        /**
         * Keeps each reported list whole, so an empty list stays visible as its own entry when
         * alarms are cleared.
         */
        final List<List<uSDKDeviceAlarm>> alarms = new CopyOnWriteArrayList<>();
        /**
         * Entries are formatted "resource=payload", with the payload decoded in the platform's
         * default charset, so a test can compare the whole ordered history with one list.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        /**
         * The error code is ignored; tests only check the order of statuses.
         */
        public void onStatusChanged(uSDKDevice device, uSDKDeviceStatusConst status, int error) {
            statuses.add(status);
        }

        public void onAttributesChanged(uSDKDevice device, List<uSDKDeviceAttribute> list) {
            for (uSDKDeviceAttribute a : list) {
                attributes.put(a.getName(), a.getValue());
            }
        }

        public void onAlarmsChanged(uSDKDevice device, List<uSDKDeviceAlarm> list) {
            alarms.add(list);
        }

        /**
         * Left empty because the main device reports no sub-devices; the complex-device test
         * overrides it.
         */
        public void onSubDevicesChanged(uSDKDevice device, List<uSDKDevice> subDevices) {
        }

        public void onReceive(uSDKDevice device, String resource, byte[] data) {
            received.add(resource + "=" + new String(data));
        }

        /**
         * Returns null until the first status arrives, so a waitFor comparing last() with a status
         * stays false until then.
         */
        uSDKDeviceStatusConst last() {
            return statuses.isEmpty() ? null : statuses.get(statuses.size() - 1);
        }
    }

    @Before
    public void startWithTheApplianceAtHome() {
        // Reset because refusesWrongNamesAndTimesOut raises the delay to 2500 ms, and a failure
        // there could leave it raised.
        appliance.setReplyDelay(0);
        appliance.setAttribute("onOffStatus", "false");
        appliance.setAttribute("washMode", "standard");
        appliance.alarm(null, null);
        appliance.setOnNetwork(true);
        Phone.connectWifi(NativeCore.ROUTER_SSID);
        // The SDK must have started before the search can find the appliance.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::startSDK));
        // The device must be listed and also have a net type, because tests branch on getNetType;
        // the first getDevice call guards the second against null.
        Phone.waitFor(() -> manager.getDevice(appliance.id) != null && manager.getDevice(appliance.id).getNetType() != null);
        device = manager.getDevice(appliance.id);
        // Attached only after discovery, so the recorded statuses start from the test's own calls.
        device.setDeviceListener(events);
    }

    @After
    public void stop() {
        // Detached first, so callbacks triggered by stopSDK are not recorded.
        device.setDeviceListener(null);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::stopSDK));
        // Taking the appliance off the network means the next setup finds it only after it is put
        // back on.
        appliance.setOnNetwork(false);
        // The stopped devices leave their services once their release is answered, before the
        // next test's devices of the same ids come.
        Phone.waitFor(() -> LocalControlService.getInstance().getDevice(appliance.id) == null
                && LocalControlService.getInstance().getDevice(AC_ID) == null
                && CloudControlService.getInstance().getDevice(appliance.id) == null);
    }

    /** A device that the cloud lists but the search never found has no channel to the appliance. */
    @Test
    public void aDeviceWithNoChannelAnswersNotSupported() {
        // Built directly rather than found by the search, so the device has no local or cloud
        // channel.
        uSDKDevice listed = new uSDKDevice("0007A8B2C3FF");
        // The read callback gives an error and a value; only the error is forwarded, as result
        // needs one value.
        assertEquals(uSDKErrorConst.ERR_USDK_NOT_SUPPORT, result(cb -> listed.readAttribute("washMode", (e, v) -> cb.accept(e))));
        assertEquals(uSDKErrorConst.ERR_USDK_NOT_SUPPORT, await(cb -> listed.writeAttribute("onOffStatus", "true", cb)));
    }

    /** Runs a call and waits, running the main looper, for the value that its callback gives. */
    static <T> T result(Consumer<Consumer<T>> call) {
        // The wait ends only on a non-null value, so the callback must pass something non-null.
        AtomicReference<T> value = new AtomicReference<>();
        call.accept(value::set);
        Phone.waitFor(() -> value.get() != null);
        return value.get();
    }

    private String read(String name) {
        // A one-element array lets the lambda store the read value.
        String[] value = {null};
        assertEquals(uSDKErrorConst.RET_USDK_OK, result(cb -> device.readAttribute(name, (e, v) -> {
            value[0] = v;
            // The value is stored before cb is called, so once result sees the error the value is
            // already set.
            cb.accept(e);
        })));
        return value[0];
    }

    /**
     * The phone leaves the home Wi-Fi for mobile data (true): the search stops and the device is
     * reached through the cloud; or it comes back (false), and the search finds the device again.
     */
    private void awayFromHome(boolean away) {
        // Coming home reconnects to the router and waits until the search has moved the device
        // back to NET_LOCAL.
        if (!away) {
            Phone.connectWifi(NativeCore.ROUTER_SSID);
            Phone.waitFor(() -> device.getNetType() == uSDKDeviceNetTypeConst.NET_LOCAL);
            return;
        }
        Context app = Phone.app();
        // Wi-Fi info is cleared and mobile data made active, then a connectivity broadcast is sent
        // so the SDK's receiver re-reads the network; a sticky broadcast also reaches receivers
        // registered after it is sent.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The user's gateway connection with the appliance bound to it, as softwareType. */
    private void connectToGateway(String token, String softwareType) {
        // The gateway must know the appliance under this token before the manager connects with
        // it.
        GatewayCloud.bind(token, appliance.id);
        List<uSDKDeviceInfo> devices = Collections.singletonList(new uSDKDeviceInfo(appliance.id, appliance.typeId, softwareType, true));
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> manager.connectToGateway(token, GatewayCloud.DOMAIN, GatewayCloud.PORT,
                devices, cb)));
        // The call's result code and the connection state arrive separately, so the state is
        // polled until connected.
        Phone.waitFor(() -> manager.getCloudConnectionState() == uSDKCloudConnectionState.CLOUD_CONNECTION_STATE_CONNECTED);
    }

    @Test
    public void connectsWithPropertiesAndDisconnects() {
        assertEquals(uSDKDeviceNetTypeConst.NET_LOCAL, device.getNetType());
        // connectNeedProperties continues past connection to STATUS_READY and reports the
        // properties; plain connect, used below, stops at STATUS_CONNECTED.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::connectNeedProperties));
        Phone.waitFor(() -> events.last() == uSDKDeviceStatusConst.STATUS_READY);
        // One awaited attribute is taken as the property report having arrived; washMode is then
        // checked without waiting, both in the listener and in the device's own map.
        Phone.waitFor(() -> "false".equals(events.attributes.get("onOffStatus")));
        assertEquals("standard", events.attributes.get("washMode"));
        assertEquals("standard", device.getAttributeMap().get("washMode").getValue());

        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::disconnect));
        Phone.waitFor(() -> events.last() == uSDKDeviceStatusConst.STATUS_UNCONNECT);
        // After disconnect, reads fail with ERR_USDK_DEVICE_NOT_CONNECTED instead of reaching the
        // appliance.
        assertEquals(uSDKErrorConst.ERR_USDK_DEVICE_NOT_CONNECTED, result(cb -> device.readAttribute("onOffStatus", (e, v) -> cb.accept(e))));

        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::connect));
        Phone.waitFor(() -> events.last() == uSDKDeviceStatusConst.STATUS_CONNECTED);
    }

    @Test
    public void readsWritesOperatesAndHearsTheAppliance() {
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::connect));
        Phone.waitFor(() -> events.last() == uSDKDeviceStatusConst.STATUS_CONNECTED);
        assertEquals("false", read("onOffStatus"));

        // The appliance already holds the new value when the write's callback returns; the
        // listener's report is awaited separately.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> device.writeAttribute("onOffStatus", "true", cb)));
        assertEquals("true", appliance.getAttributes().get("onOffStatus"));
        Phone.waitFor(() -> "true".equals(events.attributes.get("onOffStatus")));

        // An operation with arguments changes the appliance's state the same way a write does,
        // here washMode becoming quick.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> device.execOperation("startWash",
                Collections.singletonList(new uSDKArgument("washMode", "quick")), cb)));
        assertEquals("quick", appliance.getAttributes().get("washMode"));
        Phone.waitFor(() -> "quick".equals(events.attributes.get("washMode")));
        assertEquals("quick", device.getAttributeMap().get("washMode").getValue());

        // The appliance raises an alarm; the first report lists it, and the device keeps it in
        // getAlarmList.
        appliance.alarm("doorOpen", "1");
        Phone.waitFor(() -> !events.alarms.isEmpty());
        assertEquals("doorOpen", events.alarms.get(0).get(0).getName());
        assertEquals("doorOpen", device.getAlarmList().get(0).getName());
        // Stopping the alarm yields a second report with an empty list.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> device.execOperation("stopCurrentAlarm", new ArrayList<>(), cb)));
        Phone.waitFor(() -> events.alarms.size() == 2);
        assertTrue(events.alarms.get(1).isEmpty());

        // The trace forms report the request and its answer under the trace's id.
        TraceSite.EVENTS.clear();
        // The trace id lets the count below ignore events from earlier calls.
        Trace trace = Trace.createDITrace();
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> device.writeAttribute("washMode", "eco", 5, trace, cb)));
        Phone.waitFor(() -> TraceSite.EVENTS.stream().filter(e -> trace.getTraceId().equals(e.get("uTraceId").getAsString())).count() >= 2);
        // Passing a timeout with a null trace is rejected as ERR_USDK_INVALID_PARAM.
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, result(cb -> device.readAttribute("washMode", 5, null, (e, v) -> cb.accept(e))));
    }

    @Test
    public void refusesWrongNamesAndTimesOut() {
        // Before connect, writes are refused with ERR_USDK_DEVICE_NOT_CONNECTED.
        assertEquals(uSDKErrorConst.ERR_USDK_DEVICE_NOT_CONNECTED, await(cb -> device.writeAttribute("onOffStatus", "true", cb)));
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::connect));
        // An unknown attribute name gives ERR_USDK_INVALID_COMMAND carrying second error id 1.
        uSDKErrorConst wrong = result(cb -> device.readAttribute("spinSpeed", (e, v) -> cb.accept(e)));
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_COMMAND, wrong);
        assertEquals(1, wrong.getSecondErrorId());
        // An operation with an unknown argument is refused too, and the appliance state is checked
        // as unchanged.
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_COMMAND, await(cb -> device.execOperation("startWash",
                Collections.singletonList(new uSDKArgument("spinSpeed", "1200")), cb)));
        assertEquals("false", appliance.getAttributes().get("onOffStatus"));

        // The appliance answers after 2500 ms while the read allows 1 second, so finishing in
        // under 2000 ms shows the SDK's own timeout ended the call before the late reply.
        appliance.setReplyDelay(2500);
        long start = System.currentTimeMillis();
        assertEquals(uSDKErrorConst.ERR_USDK_TIMEOUT, result(cb -> device.readAttribute("onOffStatus", 1, (e, v) -> cb.accept(e))));
        assertTrue(System.currentTimeMillis() - start < 2000);
        appliance.setReplyDelay(0);
        // With the delay back at zero, a read succeeds again, so a timed-out call leaves the
        // device usable.
        assertEquals("false", read("onOffStatus"));
    }

    @Test
    public void getsTheBindInfoOnceTheApplianceHasAGatewayAndItsNetQuality() {
        // An appliance with no gateway makes getDeviceBindInfo fail at once with
        // ERR_USDK_CALL_CONNECT_TO_GATEWAY_INTERFACE_FIRST.
        appliance.setGateway(null, 0);
        String[] info = {null};
        assertEquals(uSDKErrorConst.ERR_USDK_CALL_CONNECT_TO_GATEWAY_INTERFACE_FIRST,
                result(cb -> device.getDeviceBindInfo("user-token-3", (e, v) -> cb.accept(e))));

        AtomicReference<uSDKErrorConst> retried = new AtomicReference<>();
        // With a 20-second timeout the call keeps waiting: after 300 ms no answer has come, and it
        // completes OK once the gateway is set below.
        device.getDeviceBindInfo("user-token-3", 20, null, (e, v) -> {
            info[0] = v;
            retried.set(e);
        });
        Phone.sleep(300);
        assertNull(retried.get());
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> device.setDeviceGatewayAndPort(GatewayCloud.DOMAIN, GatewayCloud.PORT, cb)));
        assertEquals(GatewayCloud.DOMAIN, appliance.getGatewayDomain());
        Phone.waitFor(() -> retried.get() != null);
        assertEquals(uSDKErrorConst.RET_USDK_OK, retried.get());
        assertEquals(appliance.bindInfo("user-token-3"), info[0]);
        // Now that the gateway is set, the short form succeeds at once.
        assertEquals(uSDKErrorConst.RET_USDK_OK, result(cb -> device.getDeviceBindInfo("user-token-3", (e, v) -> cb.accept(e))));

        // A timeout of 19 is rejected while 20 above is accepted, so 20 is the lowest allowed.
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, result(cb -> device.getDeviceBindInfo("user-token-3", 19, null,
                (e, v) -> cb.accept(e))));
        // Sixty-five 'g' characters, built from 65 NUL chars, make a domain the SDK rejects as too
        // long.
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, await(cb -> device.setDeviceGatewayAndPort(new String(new char[65]).replace('\0', 'g'),
                GatewayCloud.PORT, cb)));

        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::connect));
        // The appliance's quality level 2 and signal -71 come back through getDeviceNetQuality's
        // callback.
        appliance.setNetQuality(2, -71);
        int[] signal = {0};
        uSDKDeviceNetQuality[] quality = {null};
        assertEquals(uSDKErrorConst.RET_USDK_OK, result(cb -> device.getDeviceNetQuality((e, q, s) -> {
            quality[0] = q;
            signal[0] = s;
            cb.accept(e);
        })));
        assertEquals(2, quality[0].getLevel());
        assertEquals(-71, signal[0]);
    }

    @Test
    public void controlsTheApplianceThroughTheCloudWhileAwayFromHome() {
        String token = "user-token-4";
        // A null software type is given, unlike the "mqttUGWAuth" used in the authorization test.
        connectToGateway(token, null);
        // Connecting to the gateway alone does not move a device found on Wi-Fi off NET_LOCAL.
        assertEquals(uSDKDeviceNetTypeConst.NET_LOCAL, device.getNetType());
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::connect));
        Phone.waitFor(() -> events.last() == uSDKDeviceStatusConst.STATUS_CONNECTED);

        awayFromHome(true);
        Phone.waitFor(() -> device.getNetType() == uSDKDeviceNetTypeConst.NET_REMOTE);
        // The switch to NET_REMOTE keeps the same device object in the manager, so the app's
        // listener keeps working.
        assertSame(device, manager.getDevice(appliance.id));
        Phone.waitFor(() -> events.last() == uSDKDeviceStatusConst.STATUS_CONNECTED);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> device.writeAttribute("washMode", "wool", cb)));
        assertEquals("wool", appliance.getAttributes().get("washMode"));
        Phone.waitFor(() -> "wool".equals(events.attributes.get("washMode")));
        // Setting the appliance's gateway is allowed only locally, so it fails remotely with
        // ERR_USDK_DEVICE_NOT_LOCAL.
        assertEquals(uSDKErrorConst.ERR_USDK_DEVICE_NOT_LOCAL, await(cb -> device.setDeviceGatewayAndPort(GatewayCloud.DOMAIN,
                GatewayCloud.PORT, cb)));

        awayFromHome(false);
        // Back home, a local read returns the value written through the cloud.
        assertEquals("wool", read("washMode"));

        assertEquals(uSDKErrorConst.RET_USDK_OK, await(manager::disconnectToGateway));
        // After disconnecting, the manager reports CLOUD_CONNECTION_STATE_CONNECT_FAILED and the
        // gateway no longer holds the token's connection.
        assertEquals(uSDKCloudConnectionState.CLOUD_CONNECTION_STATE_CONNECT_FAILED, manager.getCloudConnectionState());
        assertFalse(GatewayCloud.isConnected(token));
        // The request to another domain returns OK; its failure shows only later in the connection
        // state.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> manager.connectToGateway(token, "other.example", GatewayCloud.PORT,
                new ArrayList<>(), cb)));
        Phone.waitFor(() -> manager.getCloudConnectionState() == uSDKCloudConnectionState.CLOUD_CONNECTION_STATE_CONNECT_FAILED);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(manager::disconnectToGateway));
    }

    @Test
    public void authorizesTheApplianceAtTheUsersGatewayAndRevokes() {
        String token = "user-token-5";
        connectToGateway(token, "mqttUGWAuth");
        // Authorizing while the device is local is refused with
        // ERR_USDK_DEVICE_UNSUPPORTED_AUTHORIZE; it is retried once the device is remote.
        assertEquals(uSDKErrorConst.ERR_USDK_DEVICE_UNSUPPORTED_AUTHORIZE, await(device::authToDevice));
        awayFromHome(true);
        Phone.waitFor(() -> device.getNetType() == uSDKDeviceNetTypeConst.NET_REMOTE);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::connect));
        Phone.waitFor(() -> events.last() == uSDKDeviceStatusConst.STATUS_CONNECTED);
        assertEquals(Boolean.FALSE, authorized());

        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::authToDevice));
        // The appliance now holds the device token the gateway issued for this user and appliance.
        assertEquals(GatewayAuth.deviceTokens(token).get(appliance.id), appliance.getAuthDeviceToken());
        assertEquals(Boolean.TRUE, authorized());
        // getAuthDeviceList runs on its own thread while result polls the main looper; onFail
        // passes an empty list so the wait ends and the equality check fails instead of hanging.
        List<uSDKDevice> listed = result(cb -> new Thread(() -> manager.getAuthDeviceList(new com.galdarix.uhome.usdk.api.interfaces
                .IuSDKResultCallback<ArrayList<uSDKDevice>>() {
            public void onSuccess(ArrayList<uSDKDevice> devices) {
                cb.accept(devices);
            }

            public void onFail(uSDKErrorConst error) {
                cb.accept(Collections.emptyList());
            }
        })).start());
        assertEquals(Arrays.asList(device), listed);

        // Revoking clears the appliance's token to an empty string, and a second revoke fails with
        // ERR_USDK_DEVICE_AUTHORIZE_ERROR.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::authToDeviceInvalid));
        assertEquals("", appliance.getAuthDeviceToken());
        assertEquals(Boolean.FALSE, authorized());
        assertEquals(uSDKErrorConst.ERR_USDK_DEVICE_AUTHORIZE_ERROR, await(device::authToDeviceInvalid));
        // Back home, so teardown runs on Wi-Fi.
        awayFromHome(false);
    }

    /**
     * Reads the device's authorization state through its callback API and blocks until the answer
     * comes.
     */
    private Boolean authorized() {
        return result(cb -> device.getDeviceAuthState(new com.galdarix.uhome.usdk.api.interfaces.IuSDKResultCallback<Boolean>() {
            public void onSuccess(Boolean authorized) {
                cb.accept(authorized);
            }

            public void onFail(uSDKErrorConst error) {
                throw new AssertionError(error);
            }
        }));
    }

    @Test
    public void subscribesTheAppliancesResourceThroughTheCloud() {
        String token = "user-token-6";
        connectToGateway(token, null);
        // Subscribing before the device is remote and ready fails with
        // ERR_USDK_DEVICE_REMOTE_STATE_NOT_READY.
        assertEquals(uSDKErrorConst.ERR_USDK_DEVICE_REMOTE_STATE_NOT_READY, await(cb -> device.subscribeResource("drumCamera", cb)));
        awayFromHome(true);
        Phone.waitFor(() -> device.getNetType() == uSDKDeviceNetTypeConst.NET_REMOTE);
        // A remote device must reach STATUS_READY before resources can be subscribed.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::connectNeedProperties));
        Phone.waitFor(() -> events.last() == uSDKDeviceStatusConst.STATUS_READY);

        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> device.subscribeResource("drumCamera", cb)));
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> device.subscribeResource("energyLog", cb)));
        appliance.sendResource("drumCamera", "frame-1".getBytes());
        Phone.waitFor(() -> !events.received.isEmpty());
        assertEquals(Arrays.asList("drumCamera=frame-1"), events.received);

        // The two resources share the device's connection, which stays for the one still subscribed.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> device.unsubscribeResource("drumCamera", cb)));
        // drumCamera is unsubscribed, so only kwh-1 should come through.
        appliance.sendResource("drumCamera", "frame-2".getBytes());
        appliance.sendResource("energyLog", "kwh-1".getBytes());
        Phone.waitFor(() -> events.received.size() == 2);
        // The pause and one more looper pass give a late frame-2 time to arrive, so the exact list
        // below would catch it.
        Phone.sleep(200);
        Phone.waitFor(() -> true);
        assertEquals(Arrays.asList("drumCamera=frame-1", "energyLog=kwh-1"), events.received);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> device.unsubscribeResource("energyLog", cb)));
        awayFromHome(false);
    }

    @Test
    public void connectsWithTheSmartLayersTokenUntilTheUserConnects() {
        // A user gateway domain set up front lets the smart layer's token open the cloud
        // connection before any user token exists.
        manager.initUserGateWayDomain(GatewayCloud.DOMAIN, GatewayCloud.PORT);
        manager.fSmartDeviceListener.onAuthToken(1, "auth-token-7");
        Phone.waitFor(() -> GatewayCloud.isConnected("auth-token-7")
                && manager.getCloudConnectionState() == uSDKCloudConnectionState.CLOUD_CONNECTION_STATE_CONNECTED);
        connectToGateway("user-token-7", null);
        assertTrue(GatewayCloud.isConnected("user-token-7"));
    }

    /** A commercial air conditioner's outdoor unit, whose indoor units are its sub-devices. */
    @Test
    public void keepsTheSubDevicesThatAComplexDeviceReports() {
        String id = AC_ID;
        uSDKDevice.DeviceParams params = new uSDKDevice.DeviceParams();
        params.uplusId = "0501a2b3c4d5e6f708090a0b0c0d0e0f";
        params.ip = "192.168.1.61";
        params.port = 56797;
        params.protocolType = DeviceProtocolType.DEV_PROT_STD;
        // enhanceDevice registers the device as local from the given parameters, without a search
        // finding it.
        uSDKDevice ac = manager.enhanceDevice(id, params.uplusId, params, uSDKDeviceNetTypeConst.NET_LOCAL);
        List<List<uSDKDevice>> told = new CopyOnWriteArrayList<>();
        // Only onSubDevicesChanged is overridden to record each reported sub-device list.
        ac.setDeviceListener(new Events() {
            public void onSubDevicesChanged(uSDKDevice device, List<uSDKDevice> subDevices) {
                told.add(subDevices);
            }
        });
        // Logged in, as the login to a device that the stand-in doesn't simulate can't be.
        LocalControlService.getInstance().getDevice(id).setConnected(true);
        // The first %s fills the subdeviceList value; the second appends further attributes to the
        // same report.
        String attrs = "{\"device_attr_notify\":{\"devId\":\"" + id + "\",\"attrs\":[{\"name\":\"subdeviceList\",\"value\":\"%s\"}%s]}}";

        ProtocolProcessor.process(2, String.format(attrs, "[1,2]", ""));
        // The device is marked complex as soon as process returns, while the listener call is
        // awaited separately.
        assertTrue(ac.isComplexDevice());
        Phone.waitFor(() -> !told.isEmpty());
        assertEquals(2, ac.getSubDeviceList().size());
        ProtocolProcessor.process(2, String.format(attrs, "[1,2]", ",{\"name\":\"indoorTemperature\",\"value\":\"26\"}"));
        // Other attributes in the report are passed to sub-device 2, but subdeviceList itself is
        // not, and sub-device 1 is READY.
        Phone.waitFor(() -> ac.getSubDeviceById(2).getAttributeMap().containsKey("indoorTemperature"));
        assertFalse(ac.getSubDeviceById(2).getAttributeMap().containsKey("subdeviceList"));
        assertEquals(uSDKDeviceStatusConst.STATUS_READY, ac.getSubDeviceById(1).getStatus());

        ProtocolProcessor.process(2, String.format(attrs, "[2]", ""));
        // A list without 1 keeps sub-device 1 reachable by id but sets it to STATUS_UNCONNECT,
        // while 2 stays ready.
        Phone.waitFor(() -> ac.getSubDeviceById(1).getStatus() == uSDKDeviceStatusConst.STATUS_UNCONNECT);
        assertEquals(uSDKDeviceStatusConst.STATUS_READY, ac.getSubDeviceById(2).getStatus());
        // The same kind of report passed with first argument 1 instead of 2 adds no sub-device 3.
        ProtocolProcessor.process(1, String.format(attrs, "[3]", ""));
        assertNull(ac.getSubDeviceById(3));
    }
}

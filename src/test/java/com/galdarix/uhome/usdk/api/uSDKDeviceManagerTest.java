package com.galdarix.uhome.usdk.api;

import static com.galdarix.uhome.usdk.api.uSDKDeviceTest.result;
import static com.galdarix.uhome.usdk.api.uSDKManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galdarix.uhome.config.entity.DeviceConfigInfo;
import com.galdarix.uhome.usdk.api.interfaces.IDeviceScanListener;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKDeviceManagerListener;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKSoftApCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.usdk.Appliance;
import standin.usdk.GatewayCloud;
import standin.usdk.NativeCore;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class uSDKDeviceManagerTest {
    private final Appliance appliance = NativeCore.APPLIANCE;
    private final uSDKDeviceManager manager = uSDKDeviceManager.getSingleInstance();

    @Before
    public void startOnTheRouter() {
        appliance.setOnNetwork(false);
        Phone.connectWifi(NativeCore.ROUTER_SSID);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::startSDK));
        Phone.waitFor(NativeCore::isSearchRunning);
    }

    @After
    public void stop() {
        manager.setDeviceManagerListener(null);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::stopSDK));
    }

    /** A SoftAP callback that keeps whether the configuration was sent, and the result. */
    private static class SoftAp implements IuSDKSoftApCallback {
        /**
         * The fields are volatile so that the test's polling sees the values the callbacks set.
         */
        volatile boolean sent;
        volatile uSDKDevice device;
        volatile uSDKErrorConst result;

        public void sendConfigInfoSuccess() {
            sent = true;
        }

        public void onSoftApConfigCallback(uSDKDevice device, uSDKErrorConst result) {
            this.device = device;
            this.result = result;
        }

        /**
         * Waits only for the result; sent stays false when the configuration is refused before
         * being sent.
         */
        SoftAp await() {
            Phone.waitFor(() -> result != null);
            return this;
        }

        SoftAp run(uSDKSoftApConfigInfo config) {
            uSDKDeviceManager.getSingleInstance().configDeviceBySoftAp(config, this);
            return await();
        }
    }

    private static uSDKSoftApConfigInfo.Builder toRouter(String password) {
        return new uSDKSoftApConfigInfo.Builder().routerInfo(NativeCore.ROUTER_SSID, password).mainGateway(GatewayCloud.DOMAIN, GatewayCloud.PORT)
                .configTimeout(30);
    }

    @Test
    public void findsTheApplianceOnTheNetworkAndTellsTheListener() {
        final List<uSDKDevice> added = new ArrayList<>();
        final List<uSDKDevice> removed = new ArrayList<>();
        manager.setDeviceManagerListener(new IuSDKDeviceManagerListener() {
            public void onDevicesAdd(List<uSDKDevice> devices) {
                added.addAll(devices);
            }

            public void onDevicesRemove(List<uSDKDevice> devices) {
                removed.addAll(devices);
            }

            public void onDeviceInfoChange(List<uSDKDevice> devices) {
            }

            public void onDeviceBind(String deviceId) {
            }

            public void onDeviceUnBind(String deviceId) {
            }

            public void onTokenInvalid(String token) {
            }

            public void onCloudInfo(String info) {
            }

            public void onCloudConnectionStateChange(uSDKCloudConnectionState state) {
            }
        });
        assertTrue(manager.getDeviceList().isEmpty());

        appliance.setOnNetwork(true);
        Phone.waitFor(() -> !added.isEmpty());
        // The lookup accepts the appliance id in lower case, and the short key "C3D4" returns the
        // same object.
        uSDKDevice device = manager.getDevice(appliance.id.toLowerCase());
        assertSame(device, added.get(0));
        assertSame(device, manager.getDevice("C3D4"));
        assertEquals(Arrays.asList(device), manager.getDeviceList());
        assertEquals(uSDKDeviceTypeConst.WASHING_MACHINE, device.getType());
        // The interested types filter getDeviceList: a refrigerator-only filter hides the washer,
        // and an empty list shows every device again.
        manager.setInterestedDeviceTypes(new ArrayList<>(Arrays.asList(uSDKDeviceTypeConst.REFRIGERATOR)));
        assertTrue(manager.getDeviceList().isEmpty());
        manager.setInterestedDeviceTypes(new ArrayList<>(Arrays.asList(uSDKDeviceTypeConst.WASHING_MACHINE)));
        assertEquals(Arrays.asList(device), manager.getDeviceList());
        manager.setInterestedDeviceTypes(new ArrayList<>());

        // When the appliance leaves the network, onDevicesRemove gets the same object and its id
        // no longer resolves.
        appliance.setOnNetwork(false);
        Phone.waitFor(() -> !removed.isEmpty());
        assertSame(device, removed.get(0));
        assertTrue(manager.getDeviceList().isEmpty());
        assertNull(manager.getDevice(appliance.id));
    }

    @Test
    public void configuresTheApplianceBySoftApInBothFormsAndFindsIt() {
        // SoftAP configuration works only while the phone is on the appliance's own network;
        // refusesConfigurationsOffTheDeviceApOrWithWrongInput shows the refusal otherwise.
        Phone.connectWifi(appliance.softApSsid);
        SoftAp softAp = new SoftAp();
        manager.configDeviceBySoftAp(toRouter(NativeCore.ROUTER_PASSWORD).build(), softAp);
        assertEquals(uSDKErrorConst.RET_USDK_OK, softAp.await().result);
        assertTrue(softAp.sent);
        assertSame(manager.getDevice(appliance.id), softAp.device);
        // Success means the appliance joined the router and took the gateway domain and port from
        // the builder.
        assertTrue(appliance.isOnNetwork());
        assertEquals(GatewayCloud.DOMAIN, appliance.getGatewayDomain());
        assertEquals(GatewayCloud.PORT, appliance.getGatewayPort());

        appliance.setOnNetwork(false);
        // The appliance is taken off the network again so that the legacy form has a fresh device
        // to find.
        Phone.waitFor(() -> manager.getDeviceList().isEmpty());
        uSDKDeviceConfigInfo[] info = {null};
        // The config info is read from the appliance (its mac and type id) and then filled with
        // the router and a second gateway before being sent in the legacy form.
        assertEquals(uSDKErrorConst.RET_USDK_OK, result(cb -> manager.getSoftApDeviceConfigInfo((e, i) -> {
            info[0] = i;
            cb.accept(e);
        })));
        assertEquals(appliance.id, info[0].getMac());
        assertEquals(appliance.typeId, info[0].getTypeIdentifier());
        info[0].setApSid(NativeCore.ROUTER_SSID);
        info[0].setApPassword(NativeCore.ROUTER_PASSWORD);
        info[0].setMainGatewayDomain("gw2.example");
        info[0].setMainGatewayPort(56809);
        SoftAp legacy = new SoftAp();
        manager.configDeviceBySoftAp(info[0], false, 30, legacy);
        assertEquals(uSDKErrorConst.RET_USDK_OK, legacy.await().result);
        assertSame(manager.getDevice(appliance.id), legacy.device);
        assertEquals("gw2.example", appliance.getGatewayDomain());
    }

    @Test
    public void refusesConfigurationsOffTheDeviceApOrWithWrongInput() {
        // These checks run in order: off the SoftAP network the call answers NOT_IOT; on it, an
        // empty SSID and a timeout of 29 or 121 are invalid, and a 7-character password fails the
        // length check.
        assertEquals(uSDKErrorConst.ERR_USDK_CURRENT_SSID_IS_NOT_IOT,
                new SoftAp().run(toRouter(NativeCore.ROUTER_PASSWORD).build()).result);
        Phone.connectWifi(appliance.softApSsid);
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, new SoftAp().run(toRouter("").routerInfo("", "").build()).result);
        assertEquals(uSDKErrorConst.ERR_USDK_PASSWORD_LENGTH_INVALID, new SoftAp().run(toRouter("1234567").build()).result);
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, new SoftAp().run(toRouter(NativeCore.ROUTER_PASSWORD).configTimeout(29).build()).result);
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, new SoftAp().run(toRouter(NativeCore.ROUTER_PASSWORD).configTimeout(121).build()).result);
        SoftAp legacy = new SoftAp();
        // The legacy form and SmartLink refuse a timeout of 29 as well.
        manager.configDeviceBySoftAp(new uSDKDeviceConfigInfo(new DeviceConfigInfo()), false, 29, legacy);
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, legacy.await().result);
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, result(cb -> manager.configDeviceBySmartLink(NativeCore.ROUTER_SSID,
                NativeCore.ROUTER_PASSWORD, 29, (d, e) -> cb.accept(e))));
        // None of the refused configurations reached the appliance.
        assertFalse(appliance.isOnNetwork());
    }

    @Test
    public void timesOutOnAnUnreachableDeviceAndOnAWrongPasswordAndGoesOn() {
        // On the router's network the config info request cannot reach the appliance and times
        // out.
        assertEquals(uSDKErrorConst.ERR_USDK_TIMEOUT, result(cb -> manager.getSoftApDeviceConfigInfo((e, i) -> cb.accept(e))));

        Phone.connectWifi(appliance.softApSsid);
        SoftAp softAp = new SoftAp();
        long start = System.currentTimeMillis();
        // With a wrong password the configuration is still sent, and the phone then goes back to
        // the router. The appliance never joins, so the result comes only when the 30 s
        // configuration timeout ends.
        manager.configDeviceBySoftAp(toRouter("wrong-pass-8").build(), softAp);
        Phone.waitFor(() -> softAp.sent);
        Phone.connectWifi(NativeCore.ROUTER_SSID);
        // This loop polls by running the looper once and sleeping 200 ms until the late result
        // arrives.
        while (softAp.result == null) {
            Phone.waitFor(() -> true);
            Phone.sleep(200);
        }
        assertEquals(uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE, softAp.result);
        assertTrue(System.currentTimeMillis() - start >= 30000);
        assertFalse(appliance.isOnNetwork());

        // The first request's own timeout (15 s) has passed by now: the SDK still answers.
        Phone.connectWifi(appliance.softApSsid);
        // Back on the SoftAP network, the same request now succeeds, so the earlier timeout left
        // the SDK usable.
        assertEquals(uSDKErrorConst.RET_USDK_OK, result(cb -> manager.getSoftApDeviceConfigInfo((e, i) -> cb.accept(e))));
    }

    @Test
    public void configuresTheApplianceBySmartLinkStopsOneAndReadsWhyItFailed() {
        uSDKDevice[] device = {null};
        assertEquals(uSDKErrorConst.RET_USDK_OK, result(cb -> manager.configDeviceBySmartLink(NativeCore.ROUTER_SSID,
                NativeCore.ROUTER_PASSWORD, (d, e) -> {
                    device[0] = d;
                    cb.accept(e);
                })));
        assertSame(manager.getDevice(appliance.id), device[0]);
        assertEquals(uSDKDeviceTypeConst.WASHING_MACHINE, device[0].getType());
        // Stopping SmartLink after a successful configuration still answers OK.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(manager::stopSmartLinkConfig));

        appliance.setOnNetwork(false);
        AtomicReference<uSDKErrorConst> failed = new AtomicReference<>();
        // A wrong password aimed at the appliance's id fails on the appliance. Once it records
        // error 2, stopping SmartLink ends the pending call with ERR_MODULE_STOPPED.
        manager.configDeviceBySmartLink(NativeCore.ROUTER_SSID, "wrong-pass-8", appliance.id, 60, (d, e) -> failed.set(e));
        Phone.waitFor(() -> appliance.getSmartLinkError() == 2);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(manager::stopSmartLinkConfig));
        Phone.waitFor(() -> failed.get() != null);
        assertEquals(uSDKErrorConst.ERR_MODULE_STOPPED, failed.get());

        // Reading the failure reason needs the appliance's network: on the router it answers
        // SSID_NOT_MATCHING, and on the SoftAP network it returns the appliance's error 2 as the
        // second error id.
        assertEquals(uSDKErrorConst.ERR_USDK_SSID_NOT_MATCHING, await(cb -> manager.getSmartLinkConfigErrorInfo(appliance.typeId, cb)));
        Phone.connectWifi(appliance.softApSsid);
        uSDKErrorConst why = await(cb -> manager.getSmartLinkConfigErrorInfo(appliance.typeId, cb));
        assertEquals(uSDKErrorConst.RET_USDK_OK, why);
        assertEquals(2, why.getSecondErrorId());
    }

    @Test
    public void configuresTheApplianceWithNoPasswordAndStopsAConfiguration() {
        uSDKDevice[] device = {null};
        assertEquals(uSDKErrorConst.RET_USDK_OK, result(cb -> manager.configDeviceByNoPassword(appliance.id, 10, (d, e) -> {
            device[0] = d;
            cb.accept(e);
        })));
        assertSame(manager.getDevice(appliance.id), device[0]);

        AtomicReference<uSDKErrorConst> stopped = new AtomicReference<>();
        manager.configDeviceByNoPassword("0007A8FFFFFF", 10, (d, e) -> stopped.set(e));
        long answered = System.currentTimeMillis() + 1000;
        Phone.waitFor(() -> System.currentTimeMillis() > answered);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(manager::stopNoPasswordConfig));
        Phone.waitFor(() -> stopped.get() != null);
        assertEquals(uSDKErrorConst.ERR_USDK_CONFIG_BE_CANCELED, stopped.get());
    }

    @Test
    public void scansTheApplianceThroughTheRouterUntilItIsConfigured() {
        final List<ConfigurableDevice> scanned = new ArrayList<>();
        final List<ConfigurableDevice> lost = new ArrayList<>();
        manager.setDeviceScanListener(new IDeviceScanListener() {
            public void onDeviceScanned(ConfigurableDevice device) {
                scanned.add(device);
            }

            public void onDeviceRemoved(ConfigurableDevice device) {
                lost.add(device);
            }
        });
        // The scan runs through the router while the appliance is still unconfigured, and a second
        // start is refused with ERR_USDK_DEVICE_SCANNING.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> manager.startScanConfigurableDevice(Phone.app(), cb)));
        Phone.waitFor(() -> !scanned.isEmpty());
        ConfigurableDevice device = manager.getConfigurableDeviceList().get(0);
        assertEquals(appliance.id, device.getDeviceId());
        assertEquals(appliance.scanName, device.getSsid());
        assertTrue(device.isSupportNoPwdConfig());
        assertEquals(uSDKErrorConst.ERR_USDK_DEVICE_SCANNING, await(cb -> manager.startScanConfigurableDevice(Phone.app(), cb)));

        // Once the appliance joins the network it is reported lost and leaves the list; scanned
        // still holds one entry, so it was not reported twice.
        appliance.setOnNetwork(true);
        Phone.waitFor(() -> !lost.isEmpty());
        assertTrue(manager.getConfigurableDeviceList().isEmpty());
        assertEquals(1, scanned.size());
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(manager::stopScanConfigurableDevice));
        // The listener is cleared because the manager is a singleton shared with later tests.
        manager.setDeviceScanListener(null);
    }
}

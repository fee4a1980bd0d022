package com.galdarix.uhome.search.service;

import static com.galdarix.uhome.usdk.api.uSDKManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.search.device.BleScanListener;
import com.galdarix.uhome.search.device.BleSearchDevice;
import com.galdarix.uhome.smart.device.SmartDeviceManagerTest;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.api.uSDKManager;
import com.galdarix.uhome.usdk.api.uSDKState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.usdk.Appliance;
import standin.usdk.BlePeer;
import standin.usdk.NativeCore;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class BleSearcherTest {
    private final Appliance appliance = NativeCore.APPLIANCE;
    private final BleSearcher searcher = BleSearcher.getInstance();

    @After
    public void stop() {
        // The SDK is stopped only when it is started, so the stop's result can be asserted whether
        // the test passed or failed midway.
        if (uSDKManager.getSingleInstance().getSDKState() == uSDKState.STATE_STARTED) {
            assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::stopSDK));
        }
        appliance.setOnNetwork(false);
    }

    @Test
    public void findsTheWaitingApplianceOverBleWhileTheSdkRuns() {
        Phone.bluetooth(true);
        appliance.setOnNetwork(false);
        // The SDK is not started yet, so startSearch answers ERR_USDK_UNSTARTED; the SDK itself is
        // started only after the phone joins the router's wifi.
        assertEquals(ErrorConst.ERR_USDK_UNSTARTED, SmartDeviceManagerTest.await(searcher::startSearch));
        Phone.connectWifi(NativeCore.ROUTER_SSID);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::startSDK));

        List<String> heard = new CopyOnWriteArrayList<>();
        searcher.setScanListener(new BleScanListener() {
            public void onDeviceAdd(BleSearchDevice device) {
                heard.add("add " + device.getId() + " " + device.getDevId());
            }

            public void onDeviceRemove(BleSearchDevice device, int reason) {
                heard.add("remove " + device.getId());
            }
        });
        assertEquals(ErrorConst.RET_USDK_OK, SmartDeviceManagerTest.await(searcher::startSearch));
        // A second startSearch while the scan runs is refused with ERR_USDK_DEVICE_SCANNING rather
        // than restarting the scan.
        assertEquals(ErrorConst.ERR_USDK_DEVICE_SCANNING, SmartDeviceManagerTest.await(searcher::startSearch));
        Phone.waitFor(() -> !heard.isEmpty());
        // The search device's id is the peer's BLE MAC, and its devId is the appliance's own id.
        assertEquals("add " + BlePeer.MAC + " " + appliance.id, heard.get(0));
        BleSearchDevice found = searcher.getDevices().get(0);
        assertEquals(BlePeer.NAME, found.getDevice().getBleName());
        assertEquals(3, found.getDevice().getTypeMain());
        assertTrue(found.getDevice().isConfigurable());

        // Configured another way, the appliance advertises that it no longer waits.
        appliance.setOnNetwork(true);
        Phone.waitFor(() -> heard.size() == 2);
        assertEquals("remove " + BlePeer.MAC, heard.get(1));
        assertTrue(searcher.getDevices().isEmpty());

        assertEquals(ErrorConst.RET_USDK_OK, SmartDeviceManagerTest.await(searcher::stopSearch));
        Context app = Phone.app();
        // stopSearch answers first; waiting until the shadowed adapter holds no LE scan callbacks
        // confirms that the platform scan itself ended.
        Phone.waitFor(() -> shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .getLeScanCallbacks().isEmpty());
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::stopSDK));
        // With the SDK stopped, stopSearch is refused with the same ERR_USDK_UNSTARTED as a start
        // was.
        assertEquals(ErrorConst.ERR_USDK_UNSTARTED, SmartDeviceManagerTest.await(searcher::stopSearch));
    }
}

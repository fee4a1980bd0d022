/*
 * Tests device discovery in a running SDK session. Before each test Bluetooth is on, the appliance
 * is kept off any network and the phone is joined to the router's Wi-Fi, and then the SDK is
 * started. After each test the SDK is stopped. One test follows the listener callbacks and the
 * device list through a start and a stop of discovery. The other shows that discovery still fills
 * and then empties the list when no listener is set.
 */
package com.galdarix.uhome.usdk.discovery;

import static com.galdarix.uhome.usdk.api.uSDKManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdarix.uhome.usdk.api.uSDKDeviceTypeConst;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.api.uSDKManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.usdk.BlePeer;
import standin.usdk.NativeCore;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearcherTest {

    @Before
    public void startWithTheApplianceWaiting() {
        Phone.bluetooth(true);
        // Setting this false keeps the appliance in the not-yet-configured state, which is what
        // discovery is expected to report.
        NativeCore.APPLIANCE.setOnNetwork(false);
        Phone.connectWifi(NativeCore.ROUTER_SSID);
        // await hands its own callback to the method and returns the error constant it receives,
        // so a failed startSDK stops the test here before any discovery call.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::startSDK));
    }

    @After
    public void stop() {
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::stopSDK));
    }

    @Test
    public void discoversTheWaitingApplianceUntilTheDiscoveryStops() {
        DeviceSearcher searcher = DeviceSearcher.getInstance();
        // A copy-on-write list is used so that callbacks can append to it while the test thread
        // polls it in waitFor.
        List<String> heard = new CopyOnWriteArrayList<>();
        searcher.setListener(new SearchListener() {
            public void onDeviceFound(SearchedDevice device) {
                heard.add("found " + device.getId());
            }

            public void onDeviceLost(SearchedDevice device) {
                heard.add("lost " + device.getId());
            }
        });

        assertEquals(uSDKErrorConst.RET_USDK_OK, await(searcher::startDiscovery));
        // Once the first callback has arrived, the first entry of the device list is expected to
        // be the device it reported.
        Phone.waitFor(() -> !heard.isEmpty());
        SearchedDevice found = searcher.getDevices().get(0);
        assertEquals(BlePeer.MAC, found.getId());
        assertEquals(BlePeer.NAME, found.getName());
        // The id is the Bluetooth peer's MAC, while the address is the appliance id from
        // NativeCore, so swapping the two sources fails here.
        assertEquals(NativeCore.APPLIANCE.id, found.getAddress());
        assertEquals(uSDKDeviceTypeConst.WASHING_MACHINE, found.getDeviceType());
        assertEquals(SourceType.PHONE, found.getSourceType());

        assertEquals(uSDKErrorConst.RET_USDK_OK, await(searcher::stopDiscovery));
        // A size of 2 means one found callback and one lost callback; the list comparison below
        // also fixes their order.
        Phone.waitFor(() -> heard.size() == 2);
        assertEquals(Arrays.asList("found " + BlePeer.MAC, "lost " + BlePeer.MAC), heard);
        assertTrue(searcher.getDevices().isEmpty());
    }

    @Test
    public void discoversWithNoListenerSet() {
        DeviceSearcher searcher = DeviceSearcher.getInstance();
        // With a null listener, discovery must still return OK and fill the device list, so only
        // the list is watched.
        searcher.setListener(null);

        assertEquals(uSDKErrorConst.RET_USDK_OK, await(searcher::startDiscovery));
        Phone.waitFor(() -> !searcher.getDevices().isEmpty());
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(searcher::stopDiscovery));
        Phone.waitFor(() -> searcher.getDevices().isEmpty());
    }
}

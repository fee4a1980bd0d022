/*
 * Tests how DeviceSearcher waits for an appliance to appear after configuration. searchDevice
 * completes with the device once it shows up, or fails with CONFIG_OK_BUT_NOT_FIND_DEVICE when the
 * timeout is negative or runs out. A second searchDeviceOnce for the same id ends the earlier call
 * with ERR_INTERNAL and keeps waiting on the new one. Outcome holds either the device or the error
 * in one reference, so one non-null check waits for both. A device found either way is the same
 * object uSDKDeviceManager lists.
 */
package com.galdarix.uhome.usdk.ble;

import static com.galdarix.uhome.usdk.api.uSDKManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.galdarix.uhome.search.service.SearchService2;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKResultCallback;
import com.galdarix.uhome.usdk.api.uSDKDevice;
import com.galdarix.uhome.usdk.api.uSDKDeviceManager;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.api.uSDKManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.usdk.Appliance;
import standin.usdk.NativeCore;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearcherTest {
    private final Appliance appliance = NativeCore.APPLIANCE;
    private final DeviceSearcher searcher = DeviceSearcher.getInstance();

    /** What a search's callback got: the device, or the error. */
    private static class Outcome implements IuSDKResultCallback<uSDKDevice> {
        /**
         * Typed Object so one reference can hold a uSDKDevice or a uSDKErrorConst; the test tells
         * them apart with assertEquals or assertSame.
         */
        final AtomicReference<Object> value = new AtomicReference<>();

        public void onSuccess(uSDKDevice device) {
            value.set(device);
        }

        public void onFail(uSDKErrorConst error) {
            value.set(error);
        }

        Object await() {
            Phone.waitFor(() -> value.get() != null);
            return value.get();
        }
    }

    @After
    public void stop() {
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::stopSDK));
        // The appliance leaves the network after each test, so a test finds it only after putting
        // it back.
        appliance.setOnNetwork(false);
    }

    @Test
    public void waitsUntilTheConfiguredApplianceShowsUp() {
        appliance.setOnNetwork(false);
        Phone.connectWifi(NativeCore.ROUTER_SSID);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::startSDK));
        Outcome negative = new Outcome();
        // A timeout of -1 fails with the not-found error.
        searcher.searchDevice(appliance.id, -1, negative);
        assertEquals(uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE, negative.await());
        Outcome tooShort = new Outcome();
        // With the appliance off the network, a timeout of 300 runs out with the same error.
        searcher.searchDevice(appliance.id, 300, tooShort);
        assertEquals(uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE, tooShort.await());

        Outcome polled = new Outcome();
        searcher.searchDevice(appliance.id, 3000, polled);
        // 300 ms into a 3000 timeout with the appliance still away, there is no result yet.
        // Bringing the appliance online then completes the search with the device.
        Phone.sleep(300);
        assertNull(polled.value.get());
        appliance.setOnNetwork(true);
        Object shown = polled.await();
        assertSame(uSDKDeviceManager.getSingleInstance().getDevice(appliance.id), shown);

        appliance.setOnNetwork(false);
        // Waits until SearchService2 has dropped the appliance, so the next searches cannot find
        // the old entry.
        Phone.waitFor(() -> SearchService2.getInstance().getDevice(appliance.id) == null);
        Outcome replaced = new Outcome();
        Outcome reported = new Outcome();
        searcher.searchDeviceOnce(appliance.id, 5000, replaced);
        searcher.searchDeviceOnce(appliance.id, 5000, reported);
        // The second searchDeviceOnce for the same id ends the first with ERR_INTERNAL. The second
        // keeps waiting and gets the device once it is back.
        assertEquals(uSDKErrorConst.ERR_INTERNAL, replaced.await());
        Phone.sleep(300);
        assertNull(reported.value.get());
        appliance.setOnNetwork(true);
        shown = reported.await();
        assertSame(uSDKDeviceManager.getSingleInstance().getDevice(appliance.id), shown);

        Outcome expired = new Outcome();
        // An id that never appears runs out its 300 timeout with the not-found error.
        searcher.searchDeviceOnce("0007A8B2FFFF", 300, expired);
        assertEquals(uSDKErrorConst.ERR_USDK_CONFIG_OK_BUT_NOT_FIND_DEVICE, expired.await());
    }
}

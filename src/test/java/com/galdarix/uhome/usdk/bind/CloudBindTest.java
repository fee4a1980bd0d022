/*
 * Tests binding and unbinding the appliance to a user through uSDKDeviceManager's cloud calls.
 * Setup puts the appliance on the network at the cloud's gateway with no reply delay and starts
 * the SDK. It then waits until the device is listed with a net type and installs a listener that
 * records each bind and unbind it hears of. A bind needs a prior connectToGateway. While a bind
 * runs, its device id sits in CloudBindClient's cancel flags, which the tests poll before a
 * duplicate bind or a stop. Teardown removes the listener, stops the SDK and waits until both
 * control services have dropped the appliance.
 */
package com.galdarix.uhome.usdk.bind;

import static com.galdarix.uhome.usdk.api.uSDKManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdarix.uhome.control.cloud.service.CloudControlService;
import com.galdarix.uhome.control.local.service.LocalControlService;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKDeviceManagerListener;
import com.galdarix.uhome.usdk.api.uSDKCloudConnectionState;
import com.galdarix.uhome.usdk.api.uSDKDevice;
import com.galdarix.uhome.usdk.api.uSDKDeviceManager;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.api.uSDKManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.usdk.Appliance;
import standin.usdk.GatewayCloud;
import standin.usdk.NativeCore;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class CloudBindTest {
    private final Appliance appliance = NativeCore.APPLIANCE;
    private final uSDKDeviceManager manager = uSDKDeviceManager.getSingleInstance();
    /** The binds and unbinds that the app's listener hears of. */
    private final List<String> told = new CopyOnWriteArrayList<>();
    private uSDKDevice device;

    @Before
    public void startWithTheApplianceAtHome() {
        appliance.setReplyDelay(0);
        appliance.setGateway(GatewayCloud.DOMAIN, GatewayCloud.PORT);
        appliance.setOnNetwork(true);
        Phone.connectWifi(NativeCore.ROUTER_SSID);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::startSDK));
        // Waits for both the device and its net type, so the bind calls below get a fully listed
        // device.
        Phone.waitFor(() -> manager.getDevice(appliance.id) != null && manager.getDevice(appliance.id).getNetType() != null);
        device = manager.getDevice(appliance.id);
        manager.setDeviceManagerListener(new IuSDKDeviceManagerListener() {
            public void onDevicesAdd(List<uSDKDevice> devices) {
            }

            public void onDevicesRemove(List<uSDKDevice> devices) {
            }

            public void onDeviceInfoChange(List<uSDKDevice> devices) {
            }

            public void onDeviceBind(String deviceId) {
                told.add("bind " + deviceId);
            }

            public void onDeviceUnBind(String deviceId) {
                told.add("unbind " + deviceId);
            }

            public void onTokenInvalid(String token) {
            }

            public void onCloudInfo(String info) {
            }

            public void onCloudConnectionStateChange(uSDKCloudConnectionState state) {
            }
        });
    }

    @After
    public void stop() {
        // Removed first, so the shared manager keeps no listener of this test once it ends.
        manager.setDeviceManagerListener(null);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::stopSDK));
        appliance.setOnNetwork(false);
        Phone.waitFor(() -> LocalControlService.getInstance().getDevice(appliance.id) == null
                && CloudControlService.getInstance().getDevice(appliance.id) == null);
    }

    /** The user's connection to the cloud gateway, which gives the SDK the user's token. */
    private void connectToGateway(String token) {
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> manager.connectToGateway(token, GatewayCloud.DOMAIN,
                GatewayCloud.PORT, new ArrayList<>(), cb)));
        Phone.waitFor(() -> manager.getCloudConnectionState() == uSDKCloudConnectionState.CLOUD_CONNECTION_STATE_CONNECTED);
    }

    /** A bind takes 5.2 s an attempt; this waits for one that makes two. */
    private static void waitForTwoAttempts(AtomicReference<uSDKErrorConst> result) {
        // Catching the AssertionError that a timed-out waitFor throws and waiting once more
        // doubles the time allowed. A second timeout still fails the test.
        try {
            Phone.waitFor(() -> result.get() != null);
        } catch (AssertionError slow) {
            Phone.waitFor(() -> result.get() != null);
        }
    }

    @Test
    public void bindsTheApplianceToTheUserAndUnbindsIt() {
        // A null device and a timeout of 19 are refused, while 30 passes the check. Before any
        // connectToGateway, a valid bind fails with CALL_CONNECT_TO_GATEWAY_INTERFACE_FIRST.
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, await(cb -> manager.bindDevice(null, "washer", 30, cb)));
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, await(cb -> manager.bindDevice(device, "washer", 19, cb)));
        assertEquals(uSDKErrorConst.ERR_USDK_CALL_CONNECT_TO_GATEWAY_INTERFACE_FIRST, await(cb -> manager.bindDevice(device,
                "washer", 30, cb)));
        String token = "user-token-91";
        connectToGateway(token);

        AtomicReference<uSDKErrorConst> bound = new AtomicReference<>();
        manager.bindDevice(device, "washer", 30, bound::set);
        // The id in the cancel flags marks a bind in progress. Waiting for it guarantees the
        // second bind overlaps and gets DEVICE_IS_IN_BINDING.
        Phone.waitFor(() -> CloudBindClient.getInstance().getBindCancelFlags().containsKey(appliance.id));
        assertEquals(uSDKErrorConst.ERR_USDK_DEVICE_IS_IN_BINDING, await(cb -> manager.bindDevice(device, "washer", 30, cb)));
        Phone.waitFor(() -> bound.get() != null);
        assertEquals(uSDKErrorConst.RET_USDK_OK, bound.get());
        // The cloud's bound list is keyed by the token given to connectToGateway.
        assertTrue(GatewayCloud.boundDevices(token).contains(appliance.id));
        Phone.waitFor(() -> told.contains("bind " + appliance.id));

        // Unbind timeouts: 121 is refused and 20 accepted.
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, await(cb -> manager.unbindDevice(device, 121, cb)));
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> manager.unbindDevice(device, 20, cb)));
        assertFalse(GatewayCloud.boundDevices(token).contains(appliance.id));
        Phone.waitFor(() -> told.contains("unbind " + appliance.id));
        // Unbinding a device that is no longer bound fails with CLOUD_COMMON_ERROR.
        assertEquals(uSDKErrorConst.ERR_USDK_CLOUD_COMMON_ERROR, await(cb -> manager.unbindDevice(device, 20, cb)));
    }

    /**
     * The cloud refuses a bind, retryably, while the appliance isn't at the cloud's gateway: the
     * bind tries again until it is, or until the app stops it.
     */
    @Test
    public void retriesARefusedBindUntilTheApplianceIsAtTheCloudOrTheBindIsStopped() {
        String token = "user-token-92";
        connectToGateway(token);
        // The appliance now reports a gateway other than the one the user connected to.
        appliance.setGateway("gw.elsewhere.example", GatewayCloud.PORT);
        AtomicReference<uSDKErrorConst> bound = new AtomicReference<>();
        manager.bindDevice(device, "washer", 30, bound::set);
        // After 1.5 s the bind has neither finished nor bound the device, so it is still retrying.
        Phone.sleep(1500);
        Phone.waitFor(() -> true);
        assertNull(bound.get());
        assertFalse(GatewayCloud.boundDevices(token).contains(appliance.id));
        // Moving the appliance to the cloud's gateway lets a later attempt succeed. The result may
        // come one attempt late, hence the doubled wait.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> device.setDeviceGatewayAndPort(GatewayCloud.DOMAIN, GatewayCloud.PORT, cb)));
        waitForTwoAttempts(bound);
        assertEquals(uSDKErrorConst.RET_USDK_OK, bound.get());
        assertTrue(GatewayCloud.boundDevices(token).contains(appliance.id));

        appliance.setGateway("gw.elsewhere.example", GatewayCloud.PORT);
        AtomicReference<uSDKErrorConst> again = new AtomicReference<>();
        manager.bindDevice(device, "washer", 30, again::set);
        // The stop is sent only once the bind is registered in the cancel flags, so stopBindDevice
        // finds it.
        Phone.waitFor(() -> CloudBindClient.getInstance().getBindCancelFlags().containsKey(appliance.id));
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> manager.stopBindDevice(device, cb)));
        Phone.waitFor(() -> again.get() != null);
        // The stopped bind reports BIND_DEVICE_IS_CANCELED to its own callback. A second stop
        // finds nothing in binding.
        assertEquals(uSDKErrorConst.ERR_USDK_BIND_DEVICE_IS_CANCELED, again.get());
        assertEquals(uSDKErrorConst.ERR_USDK_DEVICE_IS_NOT_IN_BINDING, await(cb -> manager.stopBindDevice(device, cb)));
    }
}

/*
 * Tests BindManager's BLE configuration and cloud bind of the appliance. Setup turns Bluetooth on
 * and takes the appliance off the network with no gateway. It also clears the appliance's BLE bind
 * result and the user's bound list, starts the SDK, connects the user to the cloud gateway, and
 * waits until DeviceSearcher's discovery finds a device. task builds a BleConfigTask that carries
 * the CS node of a new bind trace. bind runs the task and collects the progress steps, the final
 * device and the error. Teardown stops discovery and the SDK, then waits until neither the local
 * nor the cloud control service still holds the appliance.
 */
package com.galdarix.uhome.usdk.bind;

import static com.galdarix.uhome.usdk.api.uSDKManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galdarix.uhome.control.cloud.service.CloudControlService;
import com.galdarix.uhome.control.local.service.LocalControlService;
import com.galdarix.uhome.trace.api.TraceNode;
import com.galdarix.uhome.trace.internal.NodeKind;
import com.galdarix.uhome.trace.internal.TraceImpl;
import com.galdarix.uhome.usdk.api.uSDKCloudConnectionState;
import com.galdarix.uhome.usdk.api.uSDKDevice;
import com.galdarix.uhome.usdk.api.uSDKDeviceManager;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.api.uSDKManager;
import com.galdarix.uhome.usdk.ble.ConfigCallback;
import com.galdarix.uhome.usdk.ble.ConfigProgress;
import com.galdarix.uhome.usdk.discovery.DeviceSearcher;
import com.galdarix.uhome.usdk.discovery.SearchListener;
import com.galdarix.uhome.usdk.discovery.SearchedDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.usdk.Appliance;
import standin.usdk.BlePeer;
import standin.usdk.GatewayCloud;
import standin.usdk.NativeCore;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class BindManagerTest {
    private static final String TOKEN = "user-token-95";
    /**
     * The shared appliance instance. Setup resets its gateway, network and BLE bind result because
     * the tests change them.
     */
    private final Appliance appliance = NativeCore.APPLIANCE;
    /**
     * Concurrent lists and atomic references, because the callbacks write these while the test
     * thread reads them.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private final AtomicReference<uSDKErrorConst> result = new AtomicReference<>();
    private final AtomicReference<uSDKDevice> configured = new AtomicReference<>();
    private SearchedDevice found;

    /** The SDK started for the user, and the appliance that waits for its configuration found over BLE. */
    @Before
    public void findTheWaitingApplianceOverBle() {
        Phone.bluetooth(true);
        // With no gateway and off the network, the appliance waits for the configuration that the
        // bind gives it.
        appliance.setGateway(null, 0);
        appliance.setOnNetwork(false);
        BlePeer.clearBindResult();
        GatewayCloud.boundDevices(TOKEN).clear();
        // The phone joins the router's SSID. A task naming another SSID fails the match check in
        // the second test.
        Phone.connectWifi(NativeCore.ROUTER_SSID);
        uSDKDeviceManager manager = uSDKDeviceManager.getSingleInstance();
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::startSDK));
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> manager.connectToGateway(TOKEN, GatewayCloud.DOMAIN,
                GatewayCloud.PORT, new ArrayList<>(), cb)));
        // An OK from connectToGateway is not taken as connected; the state is polled until it is
        // CONNECTED.
        Phone.waitFor(() -> manager.getCloudConnectionState() == uSDKCloudConnectionState.CLOUD_CONNECTION_STATE_CONNECTED);

        List<SearchedDevice> devices = new CopyOnWriteArrayList<>();
        // Found devices go into a concurrent list, and setup keeps the first one; lost devices are
        // ignored.
        DeviceSearcher.getInstance().setListener(new SearchListener() {
            public void onDeviceFound(SearchedDevice device) {
                devices.add(device);
            }

            public void onDeviceLost(SearchedDevice device) {
            }
        });
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(DeviceSearcher.getInstance()::startDiscovery));
        Phone.waitFor(() -> !devices.isEmpty());
        found = devices.get(0);
    }

    @After
    public void stop() {
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(DeviceSearcher.getInstance()::stopDiscovery));
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::stopSDK));
        appliance.setOnNetwork(false);
        // The appliance leaves the network, and teardown blocks until both control services have
        // dropped it, so the next test starts without it.
        Phone.waitFor(() -> LocalControlService.getInstance().getDevice(appliance.id) == null
                && CloudControlService.getInstance().getDevice(appliance.id) == null);
    }

    private BleConfigTask task(String ssid, String password, int timeout) {
        // A trace named "bind" gets a CS node for bindDeviceByBLE, and the task carries that node
        // into the bind.
        TraceNode csNode = TraceNode.createNode("bindDeviceByBLE", "local", NodeKind.CS, null);
        TraceImpl.create("bind").addNode(csNode);
        // The second test shows the builder's timeout range: 29 is refused and 60 accepted.
        return new BleConfigTask.Builder().setDevice(found).setWifi(ssid, "a4:50:46:12:34:56", password).setTimeout(timeout)
                .setAccount(TOKEN, "washer").setCsNode(csNode).build();
    }

    /** Configures and binds through BindManager, and waits for its result; its steps go to progress. */
    private uSDKErrorConst bind(BleConfigTask task) {
        // Only result is cleared. progress keeps adding across binds within one test, which the
        // second test relies on when it checks steps after several refused binds.
        result.set(null);
        BindManager.getInstance().bindDevice(task, new ConfigCallback<uSDKDevice, ConfigProgress>() {
            public void onResult(uSDKErrorConst error, uSDKDevice device) {
                configured.set(device);
                result.set(error);
            }

            public void onProgress(ConfigProgress step) {
                progress.add(step.getProgress());
            }
        });
        Phone.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void configuresTheApplianceOverBleAndBindsIt() {
        assertEquals(uSDKErrorConst.RET_USDK_OK, bind(task(NativeCore.ROUTER_SSID, NativeCore.ROUTER_PASSWORD, 60)));
        // A full run reports steps 1 to 4, in order.
        assertEquals(Arrays.asList(1, 2, 3, 4), progress);
        assertEquals(appliance.id, configured.get().getDeviceId());
        // The device manager holds the very object the callback got.
        assertSame(configured.get(), uSDKDeviceManager.getSingleInstance().getDevice(appliance.id));
        assertTrue(appliance.isOnNetwork());
        assertTrue(GatewayCloud.boundDevices(TOKEN).contains(appliance.id));
        // The appliance's BLE bind result becomes 1. It is polled because it may be set after the
        // callback returns.
        Phone.waitFor(() -> BlePeer.getBindResult() == 1);
    }

    @Test
    public void refusesWrongInputAndReportsAFailedStep() {
        // With Bluetooth off the bind fails with BLE_NOT_OPEN.
        Phone.bluetooth(false);
        assertEquals(uSDKErrorConst.ERR_USDK_BLE_NOT_OPEN, bind(task(NativeCore.ROUTER_SSID, NativeCore.ROUTER_PASSWORD, 60)));
        Phone.bluetooth(true);
        // A timeout of 29 is refused, a 5-character password fails the length check, and a null
        // task is refused. None of these reaches a progress step.
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, bind(task(NativeCore.ROUTER_SSID, NativeCore.ROUTER_PASSWORD, 29)));
        assertEquals(uSDKErrorConst.ERR_USDK_PASSWORD_LENGTH_INVALID, bind(task(NativeCore.ROUTER_SSID, "short", 60)));
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, bind(null));
        assertTrue(progress.isEmpty());

        // A wrong SSID passes steps 1 to 3 and fails before step 4. The appliance stays off the
        // network and unbound, with a BLE bind result of 0.
        assertEquals(uSDKErrorConst.ERR_USDK_SSID_NOT_MATCHING, bind(task("Other-WiFi", NativeCore.ROUTER_PASSWORD, 60)));
        assertEquals(Arrays.asList(1, 2, 3), progress);
        assertFalse(appliance.isOnNetwork());
        assertFalse(GatewayCloud.boundDevices(TOKEN).contains(appliance.id));
        assertEquals(0, BlePeer.getBindResult());
    }
}

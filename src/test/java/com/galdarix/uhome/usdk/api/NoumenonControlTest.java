/*
 * Tests uSDKDevice control of a smart device added through SmartDeviceManager. Once added, the
 * device appears in uSDKDeviceManager with net type NET_NOUMENON. It can then be connected, read,
 * written and operated, and each request reaches the Fan listener. @Before starts the SDK,
 * connects the smart service, adds the fan, waits for its uSDKDevice and attaches the shared
 * Events listener. @After detaches that listener, stops the SDK and waits for
 * NoumenonControlService to drop the device before calling initService.
 */
package com.galdarix.uhome.usdk.api;

import static com.galdarix.uhome.usdk.api.uSDKDeviceTest.result;
import static com.galdarix.uhome.usdk.api.uSDKManagerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.galdarix.uhome.base.api.ApiResult;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.control.noumenon.servicve.NoumenonControlService;
import com.galdarix.uhome.smart.device.DataPair;
import com.galdarix.uhome.smart.device.OpResponse;
import com.galdarix.uhome.smart.device.ReadResponse;
import com.galdarix.uhome.smart.device.SmartDevice;
import com.galdarix.uhome.smart.device.SmartDeviceManager;
import com.galdarix.uhome.smart.device.SmartDeviceManagerTest;
import com.galdarix.uhome.smart.device.WriteResponse;
import com.galdarix.uhome.smart.device.listener.SmartDeviceListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.usdk.SmartCloud;
import testutil.Phone;

/** A uSDKDevice controls one of the phone's own smart devices through the in-process pipe (3). */
@RunWith(RobolectricTestRunner.class)
public class NoumenonControlTest {
    private static final String TYPE_ID = "201c80c70c50031c1201d0e1b7d0b6000000ae4e4a3ad0ee1f7c5bca83b3e7a040";
    private final SmartDeviceManager smart = SmartDeviceManager.getInstance();
    private final uSDKDeviceTest.Events events = new uSDKDeviceTest.Events();
    private final Fan fanApp = new Fan();
    private SmartDevice fan;
    private uSDKDevice device;

    /** The app's side of its smart fan: its attributes; an operation "turbo" sets its level. */
    private static class Fan implements SmartDeviceListener {
        /**
         * The test reads this map after writes and operations have reached it through the
         * listener.
         */
        final Map<String, String> attributes = new ConcurrentHashMap<>();

        @Override
        public ReadResponse onRead(String devId, int sn, String name) {
            // An unknown attribute answers err 7, which the uSDK side receives as ERR_INTERNAL
            // with error id 7.
            return attributes.containsKey(name) ? new ReadResponse(sn, attributes.get(name), 0) : new ReadResponse(sn, null, 7);
        }

        @Override
        public WriteResponse onWrite(String devId, int sn, String name, String value) {
            attributes.put(name, value);
            return new WriteResponse(sn, 0);
        }

        @Override
        public OpResponse onOp(String devId, int sn, String op, List<DataPair> pairs) {
            if ("turbo".equals(op)) {
                // "turbo" copies the first pair's value into windSpeed, so level "5" becomes
                // windSpeed "5"; every op answers 0, including unknown ones.
                attributes.put("windSpeed", pairs.get(0).getValue());
            }
            return new OpResponse(sn, null, 0);
        }

        @Override
        public void onBusinessDown(String devId, String type, byte[] data) {
        }

        @Override
        public void onCloudMsg(String devId, int err, int sn) {
        }
    }

    @Before
    public void startWithASmartFan() {
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::startSDK));
        assertEquals(ErrorConst.RET_USDK_OK, SmartDeviceManagerTest.await(cb -> smart.connect(Phone.app(), SmartCloud.DOMAIN, SmartCloud.PORT, cb)));
        fan = new SmartDevice("0A0B0C0D0E0F", TYPE_ID, "1.0.0", "2.0.0", "key");
        fanApp.attributes.put("windSpeed", "2");
        // result takes a consumer, and cb::accept adapts it to the manager's DataCallback.
        ApiResult<String> added = result(cb -> smart.addDevice(fan, cb::accept));
        assertEquals(ErrorConst.RET_USDK_OK, added.getError());
        // The uSDKDevice shows up in uSDKDeviceManager only after the add has been answered, so
        // the test waits for it.
        Phone.waitFor(() -> uSDKDeviceManager.getSingleInstance().getDevice(fan.getDevId()) != null);
        device = uSDKDeviceManager.getSingleInstance().getDevice(fan.getDevId());
        device.setDeviceListener(events);
    }

    @After
    public void stop() {
        device.setDeviceListener(null);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(uSDKManager.getSingleInstance()::stopSDK));
        // The released device leaves its service once the smart side answers, before that stops.
        Phone.waitFor(() -> NoumenonControlService.getInstance().getDevice(fan.getDevId()) == null);
        assertEquals(ErrorConst.RET_USDK_OK, SmartDeviceManagerTest.await(smart::initService));
    }

    @Test
    public void readsWritesAndOperatesTheSmartDevice() {
        // The fan's listener is attached here; the last test shows that without it a read gets no
        // answer and times out.
        fan.setDeviceListener(fanApp);
        assertEquals(uSDKDeviceNetTypeConst.NET_NOUMENON, device.getNetType());
        assertEquals(TYPE_ID, device.getUplusId());
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::connectNeedProperties));
        // connectNeedProperties first leads to STATUS_CONNECTED; READY follows only after the fan
        // reports its status with sendPairs.
        Phone.waitFor(() -> events.last() == uSDKDeviceStatusConst.STATUS_CONNECTED);
        assertEquals(ErrorConst.RET_USDK_OK, SmartDeviceManagerTest.await(cb -> fan.sendPairs(Collections.singletonList(new DataPair("windSpeed", "2")), cb)));
        Phone.waitFor(() -> events.last() == uSDKDeviceStatusConst.STATUS_READY);
        assertEquals("2", events.attributes.get("windSpeed"));

        String[] value = {null};
        // The read's value is captured before its error code is passed on to result.
        assertEquals(uSDKErrorConst.RET_USDK_OK, result(cb -> device.readAttribute("windSpeed", (e, v) -> {
            value[0] = v;
            cb.accept(e);
        })));
        assertEquals("2", value[0]);
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> device.writeAttribute("windSpeed", "3", cb)));
        assertEquals("3", fanApp.attributes.get("windSpeed"));
        // The uSDKArgument "level"/"5" reaches Fan.onOp as the first DataPair.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> device.execOperation("turbo",
                Collections.singletonList(new uSDKArgument("level", "5")), cb)));
        assertEquals("5", fanApp.attributes.get("windSpeed"));

        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::disconnect));
        Phone.waitFor(() -> events.last() == uSDKDeviceStatusConst.STATUS_UNCONNECT);
    }

    @Test
    public void stoppingTheSmartServiceTakesTheDevicesNoumenonChannel() {
        // initService removes the smart device, which takes away the uSDKDevice's only channel, so
        // it leaves the device list and a later connect fails.
        assertEquals(ErrorConst.RET_USDK_OK, SmartDeviceManagerTest.await(smart::initService));
        // its only channel gone, the device, which the app doesn't connect, leaves the list
        Phone.waitFor(() -> uSDKDeviceManager.getSingleInstance().getDevice(fan.getDevId()) == null);
        assertNotEquals(uSDKErrorConst.RET_USDK_OK, await(device::connect));
    }

    @Test
    public void theAppsErrorComesBackAsInternalAndNoListenerNoAnswer() {
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(device::connect));
        // No listener is attached to the fan yet, so this read, made through the overload that
        // takes 1, answers ERR_USDK_TIMEOUT.
        assertEquals(uSDKErrorConst.ERR_USDK_TIMEOUT, result(cb -> device.readAttribute("windSpeed", 1, (e, v) -> cb.accept(e))));

        fan.setDeviceListener(fanApp);
        uSDKErrorConst error = result(cb -> device.readAttribute("humidity", (e, v) -> cb.accept(e)));
        // The Fan's err 7 for "humidity" comes back as ERR_INTERNAL, with 7 kept as its error id.
        assertEquals(uSDKErrorConst.ERR_INTERNAL, error);
        assertEquals(7, error.getErrorId());
    }
}

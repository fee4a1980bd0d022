package com.galdarix.uhome.smart.device;

import static com.galdarix.uhome.base.api.ErrorConst.ERR_USDK_DEVICE_NOT_FOUND;
import static com.galdarix.uhome.base.api.ErrorConst.ERR_USDK_INVALID_PARAM;
import static com.galdarix.uhome.base.api.ErrorConst.ERR_USDK_UGW_DEVICE_ALREADY_ADD;
import static com.galdarix.uhome.base.api.ErrorConst.ERR_USDK_UNSTARTED;
import static com.galdarix.uhome.base.api.ErrorConst.RET_USDK_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import com.galdarix.library.common.util.ClientIdUtil;
import com.galdarix.uhome.base.api.ApiResult;
import com.galdarix.uhome.base.api.DataCallback;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.json.BasicReq;
import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.base.request.RequestManager;
import com.galdarix.uhome.control.base.device.DeviceAlarm;
import com.galdarix.uhome.control.base.device.DeviceAttribute;
import com.galdarix.uhome.control.base.device.DeviceStatus;
import com.galdarix.uhome.control.base.json.resp.DeviceAttrReadResp;
import com.galdarix.uhome.control.base.notify.DeviceNotifyListener;
import com.galdarix.uhome.control.base.notify.DeviceNotifyManager;
import com.galdarix.uhome.control.noumenon.json.NoumenonProtocol;
import com.galdarix.uhome.control.noumenon.json.req.NoumenonAttrReadReq;
import com.galdarix.uhome.control.noumenon.json.req.NoumenonDeviceReq;
import com.galdarix.uhome.control.noumenon.servicve.NativeService;
import com.galdarix.uhome.smart.device.listener.DeviceManagerListener;
import com.galdarix.uhome.smart.device.listener.SmartDeviceListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import standin.usdk.SmartCloud;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class SmartDeviceManagerTest {
    /**
     * The same type id goes to every device added here, and the cloud keeps it as uplusId.
     */
    private static final String TYPE_ID = "201c80c70c50031c1201d0e1b7d0b6000000ae4e4a3ad0ee1f7c5bca83b3e7a040";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SmartDeviceManager smart = SmartDeviceManager.getInstance();
    private final Heard heard = new Heard();

    /** What the app's DeviceManagerListener hears. */
    private static class Heard implements DeviceManagerListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onStateChange(int cloudState) {
            events.add("state " + cloudState);
        }

        @Override
        public void onDeviceAdd(String devId) {
            events.add("add " + devId);
        }

        @Override
        public void onDeviceRemove(String devId) {
            events.add("remove " + devId);
        }

        @Override
        public void onAuthToken(int operateType, String token) {
            events.add("token " + token);
        }
    }

    /** The app's side of a smart device: its attributes, which the cloud reads and writes. */
    private static class Fan implements SmartDeviceListener {
        /**
         * A LinkedHashMap keeps insertion order, and getAllProperty's answer lists attributes in
         * that order, which the JSON expected by reportsToTheCloudAndAnswersItsRequests relies on.
         */
        final Map<String, String> attributes = new LinkedHashMap<>();

        @Override
        public ReadResponse onRead(String devId, int sn, String name) {
            return attributes.containsKey(name) ? new ReadResponse(sn, attributes.get(name), 0) : new ReadResponse(sn, null, 1);
        }

        @Override
        public WriteResponse onWrite(String devId, int sn, String name, String value) {
            attributes.put(name, value);
            return new WriteResponse(sn, 0);
        }

        @Override
        public OpResponse onOp(String devId, int sn, String op, List<DataPair> pairs) {
            // Every pair is built for any op, but only getAllProperty returns them; any other op
            // answers err 2 with no data.
            List<DataPair> all = new ArrayList<>();
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                all.add(new DataPair(e.getKey(), e.getValue()));
            }
            return "getAllProperty".equals(op) ? new OpResponse(sn, all, 0) : new OpResponse(sn, null, 2);
        }

        @Override
        public void onBusinessDown(String devId, String type, byte[] data) {
        }

        @Override
        public void onCloudMsg(String devId, int err, int sn) {
        }
    }

    /** Runs a call of the smart or search side and waits, running the main looper, for its result. */
    public static ErrorConst await(Consumer<ResultCallback> call) {
        // A one-slot array lets the lambda set the result, and null means no answer yet, so
        // waitFor keeps the looper running until the callback fires.
        final ErrorConst[] result = {null};
        call.accept(r -> result[0] = r);
        Phone.waitFor(() -> result[0] != null);
        return result[0];
    }

    static ApiResult<String> awaitData(Consumer<DataCallback<String>> call) {
        // Only the first result is returned; the list keeps it even if the callback fires again.
        final List<ApiResult<String>> result = new CopyOnWriteArrayList<>();
        call.accept(result::add);
        Phone.waitFor(() -> !result.isEmpty());
        return result.get(0);
    }

    private void connect() {
        smart.addListener(heard);
        // connect is given the Application; a ContextWrapper around it is refused with
        // ERR_USDK_INVALID_PARAM in connectsToTheCloudReconnectsAndStops.
        assertEquals(RET_USDK_OK, await(cb -> smart.connect(app, SmartCloud.DOMAIN, SmartCloud.PORT, cb)));
    }

    private SmartDevice add(String devId, SmartDeviceListener listener) {
        // Versions and key are fixed; only the id and the listener differ between the devices
        // added here.
        SmartDevice device = new SmartDevice(devId, TYPE_ID, "1.0.0", "2.0.0", "key");
        device.setDeviceListener(listener);
        assertEquals(RET_USDK_OK, awaitData(cb -> smart.addDevice(device, cb)).getError());
        return device;
    }

    @After
    public void stop() {
        await(smart::initService);
        smart.removeListener(heard);
    }

    @Test
    public void connectsToTheCloudReconnectsAndStops() {
        assertEquals(ERR_USDK_INVALID_PARAM, await(cb -> smart.connect(new ContextWrapper(app), SmartCloud.DOMAIN, SmartCloud.PORT, cb)));
        // startService before any connect is refused with ERR_USDK_UNSTARTED.
        assertEquals(ERR_USDK_UNSTARTED, await(smart::startService));
        connect();
        assertEquals(DeviceState.STATE_STARTED, smart.getState());
        // The account is the short client id, and the cloud uses it as the prefix of every devId;
        // the cloud's files go to a directory under the app's files dir, which connect creates.
        assertEquals(ClientIdUtil.getShortClientId(app), smart.getAccount());
        assertEquals(smart.getAccount(), SmartCloud.getDevIdPrefix());
        assertEquals(new File(app.getFilesDir(), "com.galdarix.uhome.smart").getPath(), SmartCloud.getPath());
        assertTrue(new File(SmartCloud.getPath()).isDirectory());
        Phone.waitFor(() -> heard.events.contains("state " + SmartCloud.CONNECTED));
        // getDeviceCount reports the cloud's CONNECTED value here and its UNCONNECTED value after
        // initService.
        assertEquals(SmartCloud.CONNECTED, smart.getDeviceCount());

        int refreshes = SmartCloud.getMdnsRefreshes();
        // startService on a started service still answers OK and makes the cloud refresh its mDNS
        // exactly once.
        assertEquals(RET_USDK_OK, await(smart::startService));
        assertEquals(refreshes + 1, SmartCloud.getMdnsRefreshes());
        heard.events.clear();
        assertEquals(RET_USDK_OK, await(smart::stopService));
        // stopService leads to two state events, 0 and then 1.
        Phone.waitFor(() -> heard.events.size() == 2);
        assertEquals(Arrays.asList("state 0", "state 1"), heard.events);

        heard.events.clear();
        // initService goes further than stopService: the manager is unstarted, the cloud is
        // stopped, the account is empty and only "state 0" is heard.
        assertEquals(RET_USDK_OK, await(smart::initService));
        assertEquals(DeviceState.STATE_UNSTART, smart.getState());
        assertFalse(SmartCloud.isStarted());
        assertEquals("", smart.getAccount());
        assertEquals(Collections.singletonList("state 0"), heard.events);
        assertEquals(SmartCloud.UNCONNECTED, smart.getDeviceCount());
    }

    @Test
    public void addsDevicesAndRemovesThem() {
        connect();
        String account = smart.getAccount();
        SmartDevice washer = new SmartDevice("a1b2c3d4e5f6", TYPE_ID, "1.0.0", "2.0.0", "key");
        ApiResult<String> added = awaitData(cb -> smart.addDevice(washer, cb));
        assertEquals(RET_USDK_OK, added.getError());
        // The id is stored in upper case after the account, so "a1b2c3d4e5f6" becomes account +
        // "A1B2C3D4E5F6", and getDevice finds it by the short upper-case id.
        String washerId = account + "A1B2C3D4E5F6";
        assertEquals(washerId, added.getData());
        assertEquals(washerId, washer.getDevId());
        assertEquals(TYPE_ID, SmartCloud.getDevice(washerId).uplusId);
        assertFalse(SmartCloud.getDevice(washerId).authDevice);
        assertSame(washer, smart.getDevice("A1B2C3D4E5F6"));
        Phone.waitFor(() -> heard.events.contains("add " + washerId));
        // The upper-case form of an id already added counts as a duplicate and answers
        // ERR_USDK_UGW_DEVICE_ALREADY_ADD.
        SmartDevice again = new SmartDevice("A1B2C3D4E5F6", TYPE_ID, "1.0.0", "2.0.0", "key");
        assertEquals(ERR_USDK_UGW_DEVICE_ALREADY_ADD, awaitData(cb -> smart.addDevice(again, cb)).getError());

        // The constructor's last flag reaches the cloud as authDevice, and addDeviceOld accepts
        // the one-character id "7".
        SmartDevice oven = new SmartDevice("7", TYPE_ID, "1.0.0", "2.0.0", "key", true);
        assertEquals(account + "7", awaitData(cb -> smart.addDeviceOld(oven, cb)).getData());
        assertTrue(SmartCloud.getDevice(account + "7").authDevice);
        assertEquals(2, smart.getDevices().size());

        // As these asserts show, queryDeviceById removes the device from the manager and the cloud
        // and answers with its full devId; a second call answers ERR_USDK_DEVICE_NOT_FOUND.
        ApiResult<String> removed = awaitData(cb -> smart.queryDeviceById("A1B2C3D4E5F6", cb));
        assertEquals(RET_USDK_OK, removed.getError());
        assertEquals(washerId, removed.getData());
        assertNull(smart.getDevice("A1B2C3D4E5F6"));
        assertNull(SmartCloud.getDevice(washerId));
        assertEquals(Collections.singletonList(oven), smart.getDevices());
        Phone.waitFor(() -> heard.events.contains("remove " + washerId));
        assertEquals(ERR_USDK_DEVICE_NOT_FOUND, awaitData(cb -> smart.queryDeviceById("A1B2C3D4E5F6", cb)).getError());

        // initService also deletes the remaining device from the cloud.
        assertEquals(RET_USDK_OK, await(smart::initService));
        assertTrue(smart.getDevices().isEmpty());
        assertNull(SmartCloud.getDevice(account + "7"));
    }

    @Test
    public void refusesIdsOutsideTheirRuleAndBindWindowsOutside5To120Seconds() {
        SmartDevice early = new SmartDevice("A1B2C3D4E5F6", TYPE_ID, "1.0.0", "2.0.0", "key");
        // Adding a device before connect answers ERR_USDK_UNSTARTED.
        assertEquals(ERR_USDK_UNSTARTED, awaitData(cb -> smart.addDevice(early, cb)).getError());
        connect();
        // Without the flag, ids of 11 or 13 characters, ids with a '-' or an empty id are refused,
        // while the 12-character hex ids used elsewhere are accepted.
        for (String id : new String[]{"A1B2C3D4E5F", "A1B2C3D4E5F6A", "A1B2C3D4E5-6", ""}) {
            SmartDevice device = new SmartDevice(id, TYPE_ID, "1.0.0", "2.0.0", "key");
            assertEquals(id, ERR_USDK_INVALID_PARAM, awaitData(cb -> smart.addDevice(device, cb)).getError());
        }
        // With the flag, the limit is 16 characters: the 17-character id is refused and the
        // 16-character one is accepted.
        SmartDevice tooLong = new SmartDevice("0123456789ABCDEFG", TYPE_ID, "1.0.0", "2.0.0", "key", true);
        assertEquals(ERR_USDK_INVALID_PARAM, awaitData(cb -> smart.addDevice(tooLong, cb)).getError());
        SmartDevice longest = new SmartDevice("0123456789ABCDEF", TYPE_ID, "1.0.0", "2.0.0", "key", true);
        assertEquals(smart.getAccount() + "0123456789ABCDEF", awaitData(cb -> smart.addDevice(longest, cb)).getData());

        // The window runs from 5 to 120 inclusive: 4 and 121 are refused, and 5 and 120 are
        // accepted.
        assertEquals(ERR_USDK_INVALID_PARAM, await(cb -> longest.queryStatus(4, cb)));
        assertEquals(ERR_USDK_INVALID_PARAM, await(cb -> longest.queryStatus(121, cb)));
        assertEquals(RET_USDK_OK, await(cb -> longest.queryStatus(5, cb)));
        assertEquals(RET_USDK_OK, await(cb -> longest.queryStatus(120, cb)));
        // early was never added, so its query answers ERR_USDK_DEVICE_NOT_FOUND rather than a
        // parameter error.
        assertEquals(ERR_USDK_DEVICE_NOT_FOUND, await(cb -> early.queryStatus(10, cb)));
    }

    @Test
    public void aCloudOutOfReachNeverConnectsNorOpensABindWindow() {
        smart.addListener(heard);
        // connect answers OK even for an unreachable domain; the failure shows only later, when
        // queryStatus times out and no CONNECTED state is ever heard.
        assertEquals(RET_USDK_OK, await(cb -> smart.connect(app, "elsewhere.example", SmartCloud.PORT, cb)));
        SmartDevice fan = add("0A0B0C0D0E0F", null);
        assertEquals(ErrorConst.ERR_USDK_TIMEOUT, await(cb -> fan.queryStatus(5, cb)));
        assertEquals(SmartCloud.UNCONNECTED, smart.getDeviceCount());
        assertFalse(heard.events.contains("state " + SmartCloud.CONNECTED));
    }

    @Test
    public void reportsToTheCloudAndAnswersItsRequests() {
        connect();
        Fan fanApp = new Fan();
        fanApp.attributes.put("onOffStatus", "true");
        fanApp.attributes.put("windSpeed", "2");
        SmartDevice fan = add("0A0B0C0D0E0F", fanApp);
        String id = fan.getDevId();

        List<DataPair> status = Arrays.asList(new DataPair("onOffStatus", "true"), new DataPair("windSpeed", "2"));
        assertEquals(RET_USDK_OK, await(cb -> fan.sendPairs(status, cb)));
        // The status the cloud stores equals the Fan's map because both hold the same two pairs.
        assertEquals(fanApp.attributes, SmartCloud.getDevice(id).status);
        // sendPairsRaw arrives at the cloud as a JSON array in the alarms list, and an empty list
        // is refused with ERR_USDK_INVALID_PARAM.
        assertEquals(RET_USDK_OK, await(cb -> fan.sendPairsRaw(Collections.singletonList(new DataPair("alarmCode", "E1")), cb)));
        assertEquals(Collections.singletonList("[{\"name\":\"alarmCode\",\"value\":\"E1\"}]"), SmartCloud.getDevice(id).alarms);
        assertEquals(ERR_USDK_INVALID_PARAM, await(cb -> fan.sendPairsRaw(new ArrayList<>(), cb)));
        assertEquals(RET_USDK_OK, await(cb -> fan.sendData("runHistory", "{\"hours\":12}", cb)));
        assertEquals("{\"hours\":12}", SmartCloud.getDevice(id).bigData.get("runHistory"));
        assertEquals(RET_USDK_OK, await(cb -> fan.sendBytes("raw", new byte[]{1, 2, 3}, cb)));
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, SmartCloud.getDevice(id).businessData.get("raw")));
        assertEquals(RET_USDK_OK, await(cb -> fan.queryStatus(10, cb)));

        // Each cloud request returns a sequence number, and its answer is looked up under that
        // number once the listener has replied.
        int read = SmartCloud.read(id, "windSpeed");
        Phone.waitFor(() -> SmartCloud.getAnswer(read) != null);
        assertEquals("2", SmartCloud.getAnswer(read).value);
        assertEquals(0, SmartCloud.getAnswer(read).err);
        // The cloud's write goes through Fan.onWrite, so the app's map now holds "3".
        int write = SmartCloud.write(id, "windSpeed", "3");
        Phone.waitFor(() -> SmartCloud.getAnswer(write) != null);
        assertEquals(0, SmartCloud.getAnswer(write).err);
        assertEquals("3", fanApp.attributes.get("windSpeed"));
        // The answer is the Fan's map in insertion order, with windSpeed already at 3 from the
        // write before it.
        int op = SmartCloud.operate(id, "getAllProperty");
        Phone.waitFor(() -> SmartCloud.getAnswer(op) != null);
        assertEquals("[{\"name\":\"onOffStatus\",\"value\":\"true\"},{\"name\":\"windSpeed\",\"value\":\"3\"}]",
                SmartCloud.getAnswer(op).value);
        // The Fan's err 1 for an unknown attribute reaches the cloud unchanged, together with the
        // device's id.
        int missing = SmartCloud.read(id, "humidity");
        Phone.waitFor(() -> SmartCloud.getAnswer(missing) != null);
        assertEquals(1, SmartCloud.getAnswer(missing).err);
        assertEquals(id, SmartCloud.getAnswer(missing).devId);
    }

    @Test
    public void answersTheInProcessPipeAndReportsToIt() {
        connect();
        Fan fanApp = new Fan();
        fanApp.attributes.put("windSpeed", "2");
        SmartDevice fan = add("0A0B0C0D0E0F", fanApp);
        // NoumenonProtocol is initialised before the first request goes down the pipe.
        NoumenonProtocol.init();
        List<String> notified = new CopyOnWriteArrayList<>();
        DeviceNotifyManager.getInstance().addListener(new DeviceNotifyListener() {
            @Override
            public void onAlarmChanged(int pipe, String deviceId, List<DeviceAlarm> alarms) {
                notified.add(pipe + " " + deviceId + " " + alarms.get(0).getName());
            }

            @Override
            public void onAttributeChanged(int pipe, String deviceId, List<DeviceAttribute> attributes) {
                notified.add(pipe + " " + deviceId + " " + attributes.get(0).getName() + "=" + attributes.get(0).getValue());
            }

            @Override
            public void onStatusChanged(int pipe, String deviceId, DeviceStatus status, int errNo) {
            }
        });

        // A device request of type 0 from pipe 3 is sent first and must answer errNo 0 before the
        // attribute read.
        NoumenonDeviceReq connect = new NoumenonDeviceReq();
        connect.setDevId(fan.getDevId());
        connect.setType(0);
        connect.setFrom(3);
        assertEquals(0, send(connect).getErrNo());
        NoumenonAttrReadReq read = new NoumenonAttrReadReq();
        read.setDevId(fan.getDevId());
        read.setName("windSpeed");
        read.setFrom(3);
        BasicResp answer = send(read);
        assertEquals(0, answer.getErrNo());
        assertEquals("2", ((DeviceAttrReadResp) answer).getValue());

        // Reports from a smart device also reach DeviceNotifyManager listeners as pipe-3 events,
        // in order: the attribute first, then the alarm.
        assertEquals(RET_USDK_OK, await(cb -> fan.sendPairs(Collections.singletonList(new DataPair("windSpeed", "4")), cb)));
        assertEquals(RET_USDK_OK, await(cb -> fan.sendPairsRaw(Collections.singletonList(new DataPair("alarmCode", "E1")), cb)));
        assertEquals(Arrays.asList("3 " + fan.getDevId() + " windSpeed=4", "3 " + fan.getDevId() + " alarmCode"), notified);
    }

    /** Sends a request of the control side's in-process pipe and waits for its answer. */
    private static BasicResp send(BasicReq req) {
        // The NativeService sender keeps the request in-process; 5 is passed to sendRequest, and
        // the first answer is returned.
        req.setNativeSender(NativeService.getInstance());
        List<BasicResp> answers = new CopyOnWriteArrayList<>();
        RequestManager.getInstance().sendRequest(req, 5, answers::add);
        Phone.waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }
}

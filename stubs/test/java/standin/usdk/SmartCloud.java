/*
 * Part of the native-core stand-in (see NativeCore): the smart core and the smart cloud, the server
 * that the phone's smart service (the phone acting as a device) connects to at DOMAIN:PORT. It
 * keeps the devices that the phone adds and what they report. Requests from the cloud to a device
 * (read, write, operation) are injected here by a test or the start, and the device's answers are
 * kept by sn. The core calls the smart callback (SmartSdkCore) from its own thread, as the native
 * core would; from is 8, the cloud.
 */
package standin.usdk;

import com.galdarix.uhome.smart.core.SmartDeviceCallback;
import com.galdarix.uhome.smart.core.SmartSdkCore;
import com.galdarix.uhome.smart.internal.PairArg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class SmartCloud {
    public static final String DOMAIN = "smart.example";
    public static final int PORT = 56815;
    /** The cloud states that the core reports: connected to the cloud, or not. */
    public static final int UNCONNECTED = 0;
    public static final int CONNECTED = 1;

    private static final int FROM_CLOUD = 8;
    private static final int DEVICE_NOT_FOUND = -10020;
    private static final ExecutorService CORE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "smart-core");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger SN = new AtomicInteger(1000);
    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    private static final Map<Integer, Answer> ANSWERS = new ConcurrentHashMap<>();
    private static final AtomicInteger MDNS_REFRESHES = new AtomicInteger();
    private static volatile boolean started;
    private static volatile boolean reachable;
    private static volatile String path;
    private static volatile String devIdPrefix;

    private SmartCloud() {
    }

    /** A device that the phone added: its type id, whether it was added as an auth device, and what it reported. */
    public static final class Device {
        public final String uplusId;
        public final boolean authDevice;
        public final Map<String, String> status = new ConcurrentHashMap<>();
        public final List<String> alarms = new CopyOnWriteArrayList<>();
        public final Map<String, String> bigData = new ConcurrentHashMap<>();
        public final Map<String, byte[]> businessData = new ConcurrentHashMap<>();

        Device(String uplusId, boolean authDevice) {
            this.uplusId = uplusId;
            this.authDevice = authDevice;
        }
    }

    /** A device's answer to a request: the value read, or the operation's pairs (JSON), and the error. */
    public static final class Answer {
        public final String devId;
        public final String value;
        public final int err;

        Answer(String devId, String value, int err) {
            this.devId = devId;
            this.value = value;
            this.err = err;
        }
    }

    public static boolean isStarted() {
        return started;
    }

    /** The folder and the device-id prefix that the service started with. */
    public static String getPath() {
        return path;
    }

    public static String getDevIdPrefix() {
        return devIdPrefix;
    }

    public static Device getDevice(String devId) {
        return DEVICES.get(devId);
    }

    public static int getMdnsRefreshes() {
        return MDNS_REFRESHES.get();
    }

    public static Answer getAnswer(int sn) {
        return ANSWERS.get(sn);
    }

    /** The cloud reads an attribute of a device; the answer comes under the returned sn. */
    public static int read(String devId, String name) {
        int sn = SN.incrementAndGet();
        up(cb -> cb.onDeviceRead(devId, sn, name, FROM_CLOUD));
        return sn;
    }

    public static int write(String devId, String name, String value) {
        int sn = SN.incrementAndGet();
        up(cb -> cb.onDeviceWrite(devId, sn, name, value, FROM_CLOUD));
        return sn;
    }

    /** args: names and values in turn. */
    public static int operate(String devId, String op, String... args) {
        int sn = SN.incrementAndGet();
        ArrayList<PairArg> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            pairs.add(new PairArg(args[i], args[i + 1]));
        }
        up(cb -> cb.onDeviceOp(devId, sn, op, pairs, FROM_CLOUD));
        return sn;
    }

    private static void up(Consumer<SmartDeviceCallback> call) {
        CORE.execute(() -> {
            SmartDeviceCallback callback = SmartSdkCore.getInstance().getCallback();
            if (callback != null) {
                call.accept(callback);
            }
        });
    }

    static int start(String domain, int port, String folder, String prefix) {
        started = true;
        path = folder;
        devIdPrefix = prefix;
        reachable = DOMAIN.equals(domain) && PORT == port;
        if (reachable) {
            up(cb -> cb.onCloudState(CONNECTED, FROM_CLOUD));
        }
        return 0;
    }

    static int stop() {
        started = false;
        reachable = false;
        return 0;
    }

    /** The cloud keeps the device under the id it is given, and answers with that id. */
    static String addDevice(String devId, String uplusId, boolean authDevice) {
        if (!started) {
            return "";
        }
        DEVICES.put(devId, new Device(uplusId, authDevice));
        return devId;
    }

    static int delDevice(String devId) {
        return DEVICES.remove(devId) == null ? DEVICE_NOT_FOUND : 0;
    }

    static int reportStatus(String devId, String json) {
        Device device = DEVICES.get(devId);
        if (device == null) {
            return DEVICE_NOT_FOUND;
        }
        try {
            JSONArray pairs = new JSONArray(json);
            for (int i = 0; i < pairs.length(); i++) {
                JSONObject pair = pairs.getJSONObject(i);
                device.status.put(pair.getString("name"), pair.getString("value"));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return 0;
    }

    static int reportAlarm(String devId, String json) {
        Device device = DEVICES.get(devId);
        if (device == null) {
            return DEVICE_NOT_FOUND;
        }
        device.alarms.add(json);
        return 0;
    }

    static int reportBigData(String devId, String typeId, String data, int length) {
        Device device = DEVICES.get(devId);
        if (device == null) {
            return DEVICE_NOT_FOUND;
        }
        device.bigData.put(typeId, data.substring(0, length));
        return 0;
    }

    static int businessUp(String devId, String cmdName, byte[] data, int length) {
        Device device = DEVICES.get(devId);
        if (device == null) {
            return DEVICE_NOT_FOUND;
        }
        device.businessData.put(cmdName, Arrays.copyOf(data, length));
        return 0;
    }

    /**
     * The core takes the request to open the device's bind window; the cloud opens it and the core
     * tells the result under sn before the call returns. A cloud out of reach never answers.
     */
    static int bindWindow(String devId, String sn) {
        if (reachable) {
            int err = DEVICES.containsKey(devId) ? 0 : DEVICE_NOT_FOUND;
            SmartSdkCore.getInstance().getCallback().onBindWindow(devId, sn, err, FROM_CLOUD);
        }
        return 0;
    }

    static int refreshMdns() {
        MDNS_REFRESHES.incrementAndGet();
        return 0;
    }

    /** The core drops its cloud connection and connects again. */
    static int restartDevGW() {
        if (reachable) {
            up(cb -> cb.onCloudState(UNCONNECTED, FROM_CLOUD));
            up(cb -> cb.onCloudState(CONNECTED, FROM_CLOUD));
        }
        return 0;
    }

    static int reply(String devId, int sn, String value, int err) {
        ANSWERS.put(sn, new Answer(devId, value, err));
        return 0;
    }
}

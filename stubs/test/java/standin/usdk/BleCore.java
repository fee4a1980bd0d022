/*
 * Part of the native-core stand-in (see NativeCore): the core's BLE module, BleUserNative's native
 * side, which works through the app's BLE HAL (BleHalJNI's on* entry points) as the core does. The
 * search turns the advertisements of configurable appliances (BlePeer's manufacturer data) into
 * ble_search_notify packages. A configuration connects to the appliance, switches its
 * notifications on and writes it the router's SSID and password and the user's token; it reports
 * its steps as ble_config_progress_notify (1 connecting, 2 sending, 3 the appliance joins the
 * router, 4 it is online) and ends with ble_config_resp (the appliance's id, type id and bind
 * info, or the error of its last step). It keeps the link until the app tells the bind result,
 * which it writes to the appliance before it disconnects.
 */
package standin.usdk;

import com.galdarix.uhome.base.service.BaseNative;
import com.galdarix.uhome.ble.hal.jni.BleHalJNI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class BleCore {
    /** The respFunc of the core's HAL requests: the search's and the configuration's. */
    static final long SEARCH = 1, CONFIG = 2;
    private static final int SCAN_RESULT = 4;
    private static final int NOT_FOUND = -10020, IN_PROGRESS = -10031, SSID_NOT_MATCHING = -10032, INTERNAL = -10001;
    /** How long the core takes to end a configuration once the appliance is online. */
    private static final long RESULT_DELAY_MS = 200;
    private static final List<String> HAL_ANSWERS = new CopyOnWriteArrayList<>();
    /** The BLE MACs of the appliances that the app reported bound. */
    private static final Set<String> BOUND = new CopyOnWriteArraySet<>();
    private static volatile BaseNative module;
    private static volatile Config config;

    /** A running configuration. */
    private static final class Config {
        final int sn;
        final String mac, ssid, password, token;
        String service, write;
        int state;
        boolean done;

        Config(int sn, String mac, String ssid, String password, String token) {
            this.sn = sn;
            this.mac = mac;
            this.ssid = ssid;
            this.password = password;
            this.token = token;
        }
    }

    private BleCore() {
    }

    /**
     * The HAL's answers, in order ("connect 0 MAC", "write -10041 MAC CHR", ...), but for those of
     * the core's own search; the answers to requests that the core didn't make go only here.
     */
    public static List<String> halAnswers() {
        return HAL_ANSWERS;
    }

    static void init(BaseNative userModule) {
        module = userModule;
    }

    static int startSearch() {
        NativeCore.run(() -> BleHalJNI.onSearch(10000, 0, SEARCH, 0), 0);
        return 0;
    }

    static int stopSearch() {
        NativeCore.run(BleHalJNI::onStopSearch, 0);
        return 0;
    }

    /** A scan event: an appliance's advertisement becomes a search report (of the core's search). */
    static void searched(int code, String mac, String name, byte[] record, long respFunc) {
        if (respFunc != SEARCH) {
            HAL_ANSWERS.add("search " + code + " " + mac);
            return;
        }
        if (code != SCAN_RESULT) {
            return;
        }
        for (int i = 0; i + 1 < record.length && record[i] > 0; i += record[i] + 1) {
            int end = i + record[i] + 1;
            if (record[i + 1] == (byte) 0xFF && end <= record.length && record[i] >= 6
                    && record[i + 2] == BlePeer.COMPANY[0] && record[i + 3] == BlePeer.COMPANY[1]) {
                String devId = new String(record, i + 7, end - i - 7, StandardCharsets.US_ASCII);
                NativeCore.post(module, "ble_search_notify", NativeCore.obj("errNo", 0, "bleMac", mac, "bleName", name,
                        "devId", devId, "typeMain", (int) record[i + 5], "typeMinor", (int) record[i + 6], "isConfigurable", (int) record[i + 4],
                        "isApConnected", 0, "isSelfBound", BOUND.contains(mac) ? 1 : 0));
            }
        }
    }

    static int startConfig(int sn, String mac, String ssid, String password, String token) {
        if (config != null) {
            return IN_PROGRESS;
        }
        Config c = new Config(sn, mac, ssid, password, token);
        config = c;
        progress(c, 1, 0);
        NativeCore.run(() -> BleHalJNI.onConnect(mac, CONFIG, 0), 0);
        return 0;
    }

    static void stopAllConfig() {
        Config c = config;
        config = null;
        if (c != null) {
            NativeCore.run(() -> BleHalJNI.onDisconnect(c.mac, CONFIG, 0), 0);
        }
    }

    /** The app's bind result for the appliance just configured: written to it, then the link ends. */
    static void setBindResult(String mac, int result) {
        if (result == 1) {
            BOUND.add(mac);
        }
        Config c = config;
        if (c != null && c.done && c.mac.equals(mac)) {
            NativeCore.run(() -> BleHalJNI.onGattWrite(mac, c.service, c.write, bytes(NativeCore.obj("bind", result)), CONFIG, 0), 0);
        }
    }

    static void connected(int code, String mac, String services, long respFunc) {
        HAL_ANSWERS.add("connect " + code + " " + mac);
        Config c = config;
        if (respFunc != CONFIG || c == null || !c.mac.equals(mac)) {
            return;
        }
        String notify = null;
        try {
            JSONArray list = new JSONArray(services == null ? "[]" : services);
            for (int i = 0; i < list.length(); i++) {
                JSONObject service = list.getJSONObject(i);
                if (BlePeer.SERVICE.toString().equals(service.getString("uuid"))) {
                    c.service = service.getString("uuid");
                    c.write = BlePeer.WRITE.toString();
                    notify = BlePeer.NOTIFY.toString();
                }
            }
        } catch (JSONException e) {
            code = INTERNAL;
        }
        if (code != 0 || notify == null) {
            fail(c, NOT_FOUND);
            return;
        }
        progress(c, 2, 0);
        String notifyCharacter = notify;
        NativeCore.run(() -> {
            BleHalJNI.enableCharacteristicNotification(mac, c.service, notifyCharacter, CONFIG, 0);
            BleHalJNI.onGattWrite(mac, c.service, c.write, bytes(NativeCore.obj("ssid", c.ssid, "password", c.password,
                    "token", c.token)), CONFIG, 0);
        }, 0);
    }

    static void written(int code, String mac, String character, long respFunc) {
        HAL_ANSWERS.add("write " + code + " " + mac + " " + character);
        Config c = config;
        if (respFunc != CONFIG || c == null || !c.mac.equals(mac)) {
            return;
        }
        if (c.done) {
            config = null;
            NativeCore.run(() -> BleHalJNI.onDisconnect(mac, CONFIG, 0), 0);
        } else if (code != 0) {
            fail(c, code);
        }
    }

    static void read(int code, String mac, String character) {
        HAL_ANSWERS.add("read " + code + " " + mac + " " + character);
    }

    static void disconnected(int code, String mac) {
        HAL_ANSWERS.add("disconnect " + code + " " + mac);
    }

    /** A notification of the appliance: its step, its error, or its result. */
    static void notified(String mac, byte[] data, long respFunc) {
        Config c = config;
        if (respFunc != CONFIG || c == null || !c.mac.equals(mac) || c.done) {
            return;
        }
        try {
            JSONObject msg = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (msg.has("error")) {
                fail(c, msg.getInt("error") == 1 ? SSID_NOT_MATCHING : INTERNAL);
            } else if (msg.has("devId")) {
                c.done = true;
                progress(c, 4, 0);
                NativeCore.post(module, "ble_config_resp", NativeCore.obj("sn", c.sn, "errNo", 0, "devId", msg.getString("devId"),
                        "bindInfo", msg.getString("bindInfo"), "uplusId", msg.getString("typeId")), RESULT_DELAY_MS);
            } else {
                progress(c, msg.getInt("state"), 0);
            }
        } catch (JSONException e) {
            fail(c, INTERNAL);
        }
    }

    private static void progress(Config c, int state, int error) {
        c.state = state;
        NativeCore.post(module, "ble_config_progress_notify", NativeCore.obj("sn", c.sn, "state", state, "error", error));
    }

    /** The step fails: its error reported, the link ended, the request answered. */
    private static void fail(Config c, int error) {
        config = null;
        progress(c, c.state, error);
        NativeCore.run(() -> BleHalJNI.onDisconnect(c.mac, CONFIG, 0), 0);
        NativeCore.post(module, "ble_config_resp", NativeCore.obj("sn", c.sn, "errNo", error, "devId", ""), RESULT_DELAY_MS);
    }

    private static byte[] bytes(JSONObject msg) {
        return msg.toString().getBytes(StandardCharsets.UTF_8);
    }
}

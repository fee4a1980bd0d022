/*
 * Part of the native-core stand-in (see NativeCore): the appliance's Bluetooth LE side, over
 * Robolectric's Bluetooth. While the phone's Bluetooth is on it advertises to each LE scan of the
 * adapter its device id, its type and whether it waits for a configuration (it is off the home
 * network). A GATT connection to it finds its configuration service: the write characteristic takes
 * the router's SSID and password and the user's token, and later the bind result; the notify
 * characteristic (once its notifications are switched on) tells that it joins the router, then its
 * device id, type id and bind info for the token, or why it could not join.
 */
package standin.usdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.galdarix.uhome.ble.BleConstants;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public final class BlePeer {
    public static final String MAC = "C8:47:8C:3C:3D:4A";
    public static final String NAME = "U-WM-3C3D4";
    /** Its type: main 3 (a washing machine), minor 1. */
    static final int TYPE_MAIN = 3, TYPE_MINOR = 1;
    static final UUID SERVICE = UUID.fromString("0000fe70-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fe71-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fe72-0000-1000-8000-00805f9b34fb");
    /** The company id of its manufacturer data in the advertisement. */
    static final byte[] COMPANY = {0x47, 0x58};
    private static final long ADVERTISING_MS = 250;
    private static boolean started;
    private static volatile int bindResult;

    private BlePeer() {
    }

    /** The bind result that the app told it over BLE last: 1 bound, -1 not, 0 none. */
    public static int getBindResult() {
        return bindResult;
    }

    public static void clearBindResult() {
        bindResult = 0;
    }

    /** It starts advertising (once the native core's BLE part is up). */
    static synchronized void start() {
        if (!started) {
            started = true;
            NativeCore.run(BlePeer::advertise, 0);
        }
    }

    private static void advertise() {
        try {
            BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (adapter != null && adapter.isEnabled()) {
                BluetoothDevice device = adapter.getRemoteDevice(MAC);
                ShadowBluetoothDevice shadow = Shadow.extract(device);
                shadow.setName(NAME);
                shadow.setGattConnectionInterceptor(BlePeer::connected);
                ShadowBluetoothAdapter scans = Shadow.extract(adapter);
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(scans.getLeScanCallbacks())) {
                    scan.onLeScan(device, -58, advertisement());
                }
            }
        } catch (RuntimeException e) {
            // the phone's Bluetooth changed under it (a test ended): it advertises again later
        } finally {
            NativeCore.run(BlePeer::advertise, ADVERTISING_MS);
        }
    }

    /** Flags, then its manufacturer data: company, waiting (1/0), type main and minor, device id. */
    private static byte[] advertisement() {
        Appliance a = NativeCore.APPLIANCE;
        byte[] id = a.id.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + 2 + 2 + 3 + id.length];
        byte[] head = {2, 0x01, 0x06, (byte) (1 + 2 + 3 + id.length), (byte) 0xFF, COMPANY[0], COMPANY[1],
                (byte) (a.isOnNetwork() ? 0 : 1), TYPE_MAIN, TYPE_MINOR};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(id, 0, record, head.length, id.length);
        return record;
    }

    /** A phone's GATT connection: its services, and the link up a moment later. */
    private static void connected(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BleConstants.NOTIFY_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), notify));
        NativeCore.run(gatt::connect, 50);
    }

    /** The phone's side of one link, through which the appliance hears its writes. */
    private static final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;
        private final BluetoothGattCharacteristic notify;
        private volatile boolean notifying;

        Link(BluetoothGattCallback phone, BluetoothGattCharacteristic notify) {
            this.phone = phone;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            phone.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            phone.onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            phone.onCharacteristicWrite(gatt, c, status);
            NativeCore.run(() -> written(gatt, new String(value, StandardCharsets.UTF_8)), 0);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            phone.onCharacteristicChanged(gatt, c);
        }

        /** A write to its write characteristic: the bind result, or the router and the token. */
        private void written(BluetoothGatt gatt, String text) {
            try {
                JSONObject msg = new JSONObject(text);
                if (msg.has("bind")) {
                    bindResult = msg.getInt("bind");
                    return;
                }
                Appliance a = NativeCore.APPLIANCE;
                tell(gatt, NativeCore.obj("state", 3));
                if (!NativeCore.joins(a, msg.optString("ssid"), msg.optString("password"))) {
                    tell(gatt, NativeCore.obj("error", a.getSmartLinkError()));
                    return;
                }
                String token = msg.optString("token");
                NativeCore.run(() -> {
                    a.setGateway(GatewayCloud.DOMAIN, GatewayCloud.PORT);
                    tell(gatt, NativeCore.obj("devId", a.id, "typeId", a.typeId, "bindInfo", a.bindInfo(token)));
                }, NativeCore.JOIN_DELAY_MS + 50);
            } catch (JSONException e) {
                tell(gatt, NativeCore.obj("error", -1));
            }
        }

        /** A notification to the phone, while it has them switched on. */
        private void tell(BluetoothGatt gatt, JSONObject msg) {
            if (notifying) {
                notify.setValue(msg.toString().getBytes(StandardCharsets.UTF_8));
                phone.onCharacteristicChanged(gatt, notify);
            }
        }
    }
}

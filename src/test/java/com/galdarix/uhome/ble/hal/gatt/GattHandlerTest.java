package com.galdarix.uhome.ble.hal.gatt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.galdarix.uhome.ble.hal.facade.BleManager;
import com.galdarix.uhome.ble.hal.jni.BleHalJNI;
import com.galdarix.uhome.ble.hal.jni.JniRequestRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.usdk.BleCore;
import standin.usdk.BlePeer;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class GattHandlerTest {
    private static final String SERVICE = "0000fe70-0000-1000-8000-00805f9b34fb";
    private static final String WRITE = "0000fe71-0000-1000-8000-00805f9b34fb";

    /** Only the head request is handed on; each completion hands on the next, in order. */
    @Test
    public void handsOnOneRequestAtATimeInOrder() {
        // A fresh queue with no shared state; the listener records the type and characteristic of
        // each request as it is handed on.
        RequestQueue queue = new RequestQueue();
        List<String> handed = new ArrayList<>();
        queue.setListener(request -> handed.add(request.getType() + " " + request.getCharacteristic()));
        queue.enqueue(Request.createWrite("M", "s", "a", new byte[]{1}));
        queue.enqueue(Request.createRead("M", "s", "b"));
        queue.enqueue(Request.createEnableNotification("M", "s", "c"));
        // Three requests are enqueued, but only the head has been handed on; the other two wait
        // for complete.
        assertEquals(Arrays.asList("WRITE a"), handed);
        queue.complete();
        assertEquals(Arrays.asList("WRITE a", "READ b"), handed);
        queue.complete();
        // This complete ends the notification request and empties the queue; the one after it
        // shows that completing an empty queue hands on nothing and does not throw.
        queue.complete();
        assertEquals(Arrays.asList("WRITE a", "READ b", "ENABLE_NOTIFICATION c"), handed);
        queue.complete();
        assertEquals(3, handed.size());
    }

    /**
     * Through the HAL's entry points, as the native core uses them: a refused read or write is
     * answered and lets the next one run.
     */
    @Test
    public void answersARefusedOperationAndGoesOnWithTheNext() {
        Phone.bluetooth(true);
        // The registry is initialised and the answer list and bind result are cleared, so earlier
        // tests leave nothing that the exact list at the end would pick up.
        JniRequestRegistry.getInstance().init();
        BleCore.halAnswers().clear();
        BlePeer.clearBindResult();
        String mac = BlePeer.MAC;
        // The peer must be found by a search before the connect; the search answer is cleared
        // afterwards so that only the connect, GATT and disconnect answers remain.
        BleHalJNI.onSearch(10000, 0, 7, 0);
        Phone.waitFor(() -> BleCore.halAnswers().contains("search 4 " + mac));
        BleHalJNI.onStopSearch();
        BleCore.halAnswers().clear();
        BleHalJNI.onConnect(mac, 7, 0);
        Phone.waitFor(() -> BleCore.halAnswers().contains("connect 0 " + mac));

        // Three requests are queued back to back: a refused read, a write to a characteristic the
        // peer lacks, and a valid bind write. The expected answers show each refusal is answered
        // with its own negative code, in order, and the queue still reaches the bind write.
        BleHalJNI.onGattRead(mac, SERVICE, WRITE, 7, 0);
        BleHalJNI.onGattWrite(mac, SERVICE, "0000fe79-0000-1000-8000-00805f9b34fb", new byte[]{1}, 7, 0);
        BleHalJNI.onGattWrite(mac, SERVICE, WRITE, "{\"bind\":1}".getBytes(StandardCharsets.UTF_8), 7, 0);
        Phone.waitFor(() -> BlePeer.getBindResult() == 1);
        BleHalJNI.onDisconnect(mac, 7, 0);
        // Five answers make up the whole run: the connect, three GATT answers and the disconnect.
        Phone.waitFor(() -> BleCore.halAnswers().size() == 5);
        assertEquals(Arrays.asList("connect 0 " + mac, "read -10042 " + mac + " " + WRITE,
                "write -10041 " + mac + " 0000fe79-0000-1000-8000-00805f9b34fb", "write 0 " + mac + " " + WRITE,
                "disconnect 0 " + mac), BleCore.halAnswers());
    }

    /** A request to switch a notification off ends as an enabling one does, so the next one runs. */
    @Test
    public void aDisabledNotificationLetsTheNextRequestRun() {
        BleCore.halAnswers().clear();
        String mac = "C8:47:8C:00:00:02";
        // This address was never connected, so the read is answered at once with -10041; waiting
        // for it makes the list hold exactly one entry before the handler is used.
        BleHalJNI.onGattRead(mac, SERVICE, WRITE, 7, 0);
        Phone.waitFor(() -> BleCore.halAnswers().size() == 1);
        GattHandler handler = new GattHandler();
        // The disable request gives no answer of its own, yet the read queued after it is answered
        // at once, which shows the disable request released the queue.
        handler.disableNotification(mac, SERVICE, "0000fe72-0000-1000-8000-00805f9b34fb");
        handler.readCharacteristic(mac, SERVICE, WRITE);
        assertEquals(Arrays.asList("read -10041 " + mac + " " + WRITE, "read -10041 " + mac + " " + WRITE),
                BleCore.halAnswers());
    }

    /** A connect whose link comes down before it is up is answered, and its entry dropped. */
    @Test
    public void answersAConnectThatFails() {
        Phone.bluetooth(true);
        BleCore.halAnswers().clear();
        String mac = "C8:47:8C:00:00:03";
        BleHalJNI.onConnect(mac, 7, 0);
        // checkDevice returns 0 once the connect entry exists, so the simulated link drop hits a
        // connect that is still under way.
        Phone.waitFor(() -> BleManager.getInstance().checkDevice(mac) == 0);
        // Robolectric's shadow reports status 133 with STATE_DISCONNECTED before the link ever
        // came up.
        shadowOf(((BluetoothManager) Phone.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice(mac)).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        Phone.waitFor(() -> !BleCore.halAnswers().isEmpty());
        assertEquals(Arrays.asList("connect -10020 " + mac), BleCore.halAnswers());
        // After the failure, checkDevice returns the same -10020 that the connect answer carried.
        assertEquals(-10020, BleManager.getInstance().checkDevice(mac));
    }
}

package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lzy.okhttputils.OkHttpUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import java.util.function.BooleanSupplier;

import shadows.ShadowPlaceGeocoder;
import standin.StandInServer;

/**
 * What the tests and the start share: the server stand-in, and waiting for network replies while
 * the main looper runs.
 */
public final class Phone {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void startServer() {
        // The platform's hostname check, as on a phone (Robolectric's refuses the stand-in's names).
        javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(okhttp3.internal.tls.OkHostnameVerifier.INSTANCE);
        try {
            StandInServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The phone's Wi-Fi: connected to ssid (an access point on channel 6 with a good signal, whose
     * DHCP gives 127.0.1.23 with the router 127.0.1.1 as gateway and DNS: the phone's network is on
     * this machine's loopback range, so nothing that the code contacts leaves it), and a few other
     * networks in range.
     */
    public static void connectWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("a4:50:46:12:34:56");
        shadowOf(info).setRssi(-48);
        shadowOf(info).setFrequency(2437);
        shadowOf(info).setLinkSpeed(144);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        try {
            shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{127, 0, 1, 23}));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 127 | 1 << 16 | 23 << 24;
        dhcp.gateway = dhcp.dns1 = 127 | 1 << 16 | 1 << 24;
        dhcp.netmask = 0x00ffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        List<ScanResult> scan = new ArrayList<>();
        scan.add(network(ssid, "a4:50:46:12:34:56", -48, 2437));
        scan.add(network("Neighbour-2G", "3c:46:d8:00:00:01", -67, 2437));
        scan.add(network("Cafe-Free", "3c:46:d8:00:00:02", -75, 2412));
        scan.add(network("Office-5G", "3c:46:d8:00:00:03", -60, 5180));
        scan.add(network("U-WH-ABCD", "3c:46:d8:00:00:04", -55, 2462));
        shadowOf(wifi).setScanResults(scan);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendStickyBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The phone's place: a GPS fix in Jinan, whose address the phone's geocoder gives (the city
     * 济南市, for which the router stand-in lists the stations of 济南工贸).
     */
    public static void locate() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.6612);
        fix.setLongitude(117.0226);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        Address place = new Address(Locale.CHINA);
        place.setLatitude(36.6612);
        place.setLongitude(117.0226);
        place.setLocality("济南市");
        place.setAddressLine(0, "山东省济南市历下区泉城路1号");
        ShadowPlaceGeocoder.PLACES.clear();
        ShadowPlaceGeocoder.PLACES.add(place);
    }

    /** The phone's Bluetooth, which has LE, switched on or off. */
    public static void bluetooth(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
    }

    private static ScanResult network(String ssid, String bssid, int level, int frequency) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.level = level;
        r.frequency = frequency;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return r;
    }

    /**
     * Drags a finger over the middle half of root, up (dir -1) or down (1), and lets it settle. A
     * pull that starts a SwipeRefreshLayout's refresh tells its listener here: Robolectric ends view
     * animations without the view's onAnimationEnd, where the layout would tell it.
     */
    public static void swipe(View root, int dir) {
        long t = SystemClock.uptimeMillis();
        float x = root.getWidth() / 2f, y = root.getHeight() * (2 - dir) / 4f;
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, y + dir * i * root.getHeight() / 20f, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x, y + dir * root.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        refresh(root);
    }

    /** The visible TextView under v that shows text, or null. */
    public static View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps what shows text under root (its nearest clickable view), and lets the phone settle. */
    public static void tap(View root, String text) {
        View v = byText(root, text);
        while (v != null && !v.isClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            throw new AssertionError("nothing to tap: " + text);
        }
        v.performClick();
        settle();
    }

    private static void refresh(View v) {
        if (v instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) v).isRefreshing()) {
            try {
                Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
                listener.setAccessible(true);
                ((SwipeRefreshLayout.OnRefreshListener) listener.get(v)).onRefresh();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            refresh(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Runs the main looper until no request is running and nothing is due. */
    public static void settle() {
        waitFor(() -> OkHttpUtils.getOkHttpClient().dispatcher().runningCallsCount() == 0);
    }

    /** Runs the main looper until done holds, for at most ten seconds; the phone's clock moves on meanwhile. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            SystemClock.sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Tests the SDK's lifecycle singleton uSDKManager under Robolectric. Starting it with a feature
 * mask brings up the native soft-AP and search, and stopping it tears them down and makes the
 * Wi-Fi scanner refuse work; a second start then works again. It also checks that init accepts
 * only the Application itself, that a start without a context fails, and that the log level,
 * feature flags and profile URL reach Logger, SafeDns, the trace helpers and ProfileManager. The
 * static await helper, which the other SDK tests import, turns any callback call into a blocking
 * one. The tests share these singletons, so they restore the feature mask and the context they
 * change.
 */
package com.galdarix.uhome.usdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.net.wifi.WifiManager;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.net.dns.SafeDns;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ProfileManager;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.search.service.HiWifiScanner;
import com.galdarix.uhome.smart.device.SmartDeviceManagerTest;
import com.galdarix.uhome.trace.api.Trace;
import com.galdarix.uhome.usdk.diagnosis.DnsTracer;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

import standin.TraceSite;
import standin.usdk.NativeCore;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class uSDKManagerTest {

    /** Runs an SDK call and waits, running the main looper, for its result. */
    public static uSDKErrorConst await(Consumer<IuSDKCallback> call) {
        // A one-element array lets the lambda store the result. It stays null until the callback
        // fires, and that null is what the wait polls on. A callback that delivered null would
        // never end the wait.
        final uSDKErrorConst[] result = {null};
        // The callback may fire inside accept itself or later on the main looper; the wait below
        // covers both cases.
        call.accept(r -> result[0] = r);
        Phone.waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void startsTheServicesAndStopsThem() {
        Phone.connectWifi("Home-WiFi");
        uSDKManager sdk = uSDKManager.getSingleInstance();

        // Clears the SAFE_DNS bit from the default mask by ANDing with its complement, so this
        // start must leave SafeDns off, as the check below confirms.
        int features = uSDKManager.SDK_FEATURE_DEFAULT & ~uSDKManager.SDK_FEATURE_SAFE_DNS;
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> sdk.startSDK(features, cb)));
        assertEquals(uSDKState.STATE_STARTED, sdk.getSDKState());
        assertEquals(features, sdk.getFeatures());
        assertFalse(SafeDns.isEnabled());
        assertTrue(NativeCore.isSoftApInited());
        // Search is waited for, unlike the soft-AP state, which is already set by the time the
        // start callback arrives.
        Phone.waitFor(NativeCore::isSearchRunning);
        assertTrue(uSDKDeviceManager.getSingleInstance().getDeviceList().isEmpty());

        assertEquals(uSDKErrorConst.RET_USDK_OK, await(sdk::stopSDK));
        assertEquals(uSDKState.STATE_UNSTART, sdk.getSDKState());
        assertFalse(NativeCore.isSoftApInited());
        assertFalse(NativeCore.isSearchRunning());
        // After stopSDK the HiWifiScanner refuses to scan with ERR_USDK_UNSTARTED.
        // SmartDeviceManagerTest's await drives the scanner's start call.
        assertEquals(ErrorConst.ERR_USDK_UNSTARTED, SmartDeviceManagerTest.await(HiWifiScanner.getInstance()::startScan));

        // a second start takes the multicast lock that the stop released
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> sdk.startSDK(features, cb)));
        // The count comes from Robolectric's WifiManager shadow. A count of 2 would mean the first
        // run's lock was still held.
        assertEquals(1, shadowOf(Phone.app().getSystemService(WifiManager.class)).getActiveLockCount());
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(sdk::stopSDK));
        // Puts back the default mask so later tests on the shared singleton do not run with
        // SAFE_DNS off.
        sdk.enableFeatures(uSDKManager.SDK_FEATURE_DEFAULT);
    }

    @Test
    public void refusesAContextThatIsNoApplicationAndAStartBeforeInit() {
        uSDKManager sdk = uSDKManager.getSingleInstance();
        Application app = RuntimeEnvironment.getApplication();
        // A ContextWrapper around the Application is refused with INVALID_PARAM, even though it
        // wraps the right application.
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, sdk.init(new ContextWrapper(app)));

        // Clearing the shared ServiceContext's context makes the SDK count as not initialised.
        // startSDK then fails with NOT_CALL_INIT and the state stays UNSTART.
        ServiceContext.getInstance().setContext(null);
        assertEquals(uSDKErrorConst.ERR_USDK_NOT_CALL_INIT, await(sdk::startSDK));
        assertEquals(uSDKState.STATE_UNSTART, sdk.getSDKState());
        // Re-initialising with the Application puts back the context that the other tests rely on.
        assertEquals(uSDKErrorConst.RET_USDK_OK, sdk.init(app));
    }

    @Test
    public void setsTheLogLevelTheFeaturesAndTheProfileServer() {
        Phone.connectWifi("Home-WiFi");
        uSDKManager sdk = uSDKManager.getSingleInstance();

        // initLog maps the SDK's WARNING onto Logger's static level. A null level is refused, and
        // the last call leaves the logger at DEBUG.
        assertEquals(uSDKErrorConst.RET_USDK_OK, await(cb -> sdk.initLog(uSDKLogLevelConst.USDK_LOG_WARNING, false, cb)));
        assertEquals(Logger.LEVEL_WARNING, Logger.logLevel);
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, await(cb -> sdk.initLog(null, false, cb)));
        await(cb -> sdk.initLog(uSDKLogLevelConst.USDK_LOG_DEBUG, false, cb));

        // EVENTS holds what the trace server received. Clearing it makes index 0 below the event
        // of this traceDns call.
        TraceSite.EVENTS.clear();
        sdk.enableFeatures(uSDKManager.SDK_FEATURE_TRACE_DNS | uSDKManager.SDK_FEATURE_SAFE_DNS);
        assertEquals(uSDKManager.SDK_FEATURE_TRACE_DNS | uSDKManager.SDK_FEATURE_SAFE_DNS, sdk.getFeatures());
        // With a mask of just these two bits createDITrace returns null. With the default mask it
        // returns a trace.
        assertNull(Trace.createDITrace());
        assertTrue(SafeDns.isEnabled());
        DnsTracer.getInstance().traceDns();
        Phone.waitFor(() -> !TraceSite.EVENTS.isEmpty());
        assertEquals("dns", TraceSite.EVENTS.get(0).get("bId").getAsString());
        assertEquals("127.0.0.1", TraceSite.EVENTS.get(0).get("trace.example").getAsString());

        sdk.enableFeatures(uSDKManager.SDK_FEATURE_DEFAULT);
        assertNotNull(Trace.createDITrace());
        // With no features SafeDns is off and traceDns sends nothing. settle lets pending work run
        // first, so an empty EVENTS means no event was sent, not that it was late.
        sdk.enableFeatures(uSDKManager.SDK_FEATURE_NONE);
        assertFalse(SafeDns.isEnabled());
        TraceSite.EVENTS.clear();
        DnsTracer.getInstance().traceDns();
        Phone.settle();
        assertTrue(TraceSite.EVENTS.isEmpty());
        sdk.enableFeatures(uSDKManager.SDK_FEATURE_DEFAULT);

        // An empty URL is refused; a valid one is handed to ProfileManager and read back
        // unchanged.
        assertEquals(uSDKErrorConst.ERR_USDK_INVALID_PARAM, sdk.setProfileServiceUrl(""));
        assertEquals(uSDKErrorConst.RET_USDK_OK, sdk.setProfileServiceUrl("https://profile.example/device/profiles"));
        assertEquals("https://profile.example/device/profiles", ProfileManager.getInstance().getProfileUrl());
    }
}

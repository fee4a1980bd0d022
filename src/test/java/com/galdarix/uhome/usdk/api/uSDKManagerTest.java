package com.galdarix.uhome.usdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdarix.uhome.search.service.HiWifiScanner;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

import standin.usdk.NativeCore;
import testutil.Phone;

@RunWith(RobolectricTestRunner.class)
public class uSDKManagerTest {

    /** Runs an SDK call and waits, running the main looper, for its result. */
    static uSDKErrorConst await(Consumer<IuSDKCallback> call) {
        final uSDKErrorConst[] result = {null};
        call.accept(r -> result[0] = r);
        Phone.waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void startsTheServicesAndStopsThem() {
        Phone.connectWifi("Home-WiFi");
        uSDKManager sdk = uSDKManager.getSingleInstance();

        assertEquals(uSDKErrorConst.RET_USDK_OK, await(sdk::startSDK));
        assertEquals(uSDKState.STATE_STARTED, sdk.getSDKState());
        assertTrue(ModuleManager.getInstance().getModules().get(0) instanceof DeviceModule);
        assertTrue(NativeCore.isSoftApInited());
        Phone.waitFor(NativeCore::isSearchRunning);
        assertTrue(uSDKDeviceManager.getSingleInstance().getDeviceList().isEmpty());

        assertEquals(uSDKErrorConst.RET_USDK_OK, await(sdk::stopSDK));
        assertEquals(uSDKState.STATE_UNSTART, sdk.getSDKState());
        assertTrue(ModuleManager.getInstance().getModules().isEmpty());
        assertFalse(NativeCore.isSoftApInited());
        assertFalse(NativeCore.isSearchRunning());
        final com.galdarix.uhome.base.api.ErrorConst[] scan = {null};
        HiWifiScanner.getInstance().startScan(e -> scan[0] = e);
        Phone.waitFor(() -> scan[0] != null);
        assertEquals(com.galdarix.uhome.base.api.ErrorConst.ERR_USDK_UNSTARTED, scan[0]);
    }
}

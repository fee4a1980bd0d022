/*
 * Stand-in for the device SDK's native core (the library that BaseNative loads) and the appliance
 * behind it, which can't be had: Robolectric shadows of the JNI classes answer each native call
 * from the state kept here, and hand packages up through BaseNative.callback as the core would.
 * Only the calls that the SDK's start and stop make are simulated; any other native call is
 * refused.
 */
package standin.usdk;

import com.galdarix.uhome.base.service.BaseNative;

public final class NativeCore {
    /** The one simulated appliance. */
    public static final Appliance APPLIANCE = new Appliance("0007A8B2C3D4", "0301a2b3c4d5e6f708090a0b0c0d0e0f");

    private static volatile boolean searchRunning;
    private static volatile boolean softApInited;

    private NativeCore() {
    }

    /** Whether the LAN search is running (SearchNative.searchStart .. searchStop). */
    public static boolean isSearchRunning() {
        return searchRunning;
    }

    static void setSearchRunning(boolean running) {
        searchRunning = running;
    }

    /** Whether the SoftAP module is up (ConfigNative.softAPInit .. softAPUninit). */
    public static boolean isSoftApInited() {
        return softApInited;
    }

    static void setSoftApInited(boolean inited) {
        softApInited = inited;
    }

    /** Hands one JSON package up to the module, as the core does from its own thread. */
    static void send(BaseNative module, String json) {
        module.callback(json);
    }

    static UnsupportedOperationException notSimulated(String call) {
        return new UnsupportedOperationException("the native stand-in does not simulate " + call + " yet");
    }
}

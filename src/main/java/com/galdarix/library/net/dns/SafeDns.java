package com.galdarix.library.net.dns;

/**
 * The safe-DNS switch (uSDKFeature SAFE_DNS): while it is on, HttpDns answers a failed lookup with
 * the host's last good addresses.
 */
public class SafeDns {
    private static volatile boolean enabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}

package com.galdarix.uhome.base.api;

/**
 * Told when the app comes to or leaves the foreground, and when the network goes on or off.
 */
public interface SystemListener {
    void onForegroundChanged(boolean isForeground);

    void onSwitchChanged(boolean isOn);
}

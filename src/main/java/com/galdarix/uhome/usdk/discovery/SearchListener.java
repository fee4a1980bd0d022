/*
 * Receives the devices that DeviceSearcher reports as found or lost.
 */
package com.galdarix.uhome.usdk.discovery;

public interface SearchListener {

	void onDeviceFound(SearchedDevice device);

	void onDeviceLost(SearchedDevice device);
}

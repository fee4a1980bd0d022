/*
 * Discovery transports used as bit flags, with describe turning a mask into text.
 */
package com.galdarix.uhome.usdk.discovery;

public enum TransportType {
	BLE,
	HiRouter;

	TransportType() {
		// Each bit is 1 shifted by the ordinal: BLE gets 1 and HiRouter gets 2. Mask 3 describes
		// as both, and mask 4 as "Unknown".
		this.bit = 1 << ordinal();
	}

	private final int bit;

	public static String describe(int transportMask) {
		if ((transportMask & BLE.bit) != 0 && (transportMask & HiRouter.bit) != 0) {
			return "BLE & HiRouter";
		} else if ((transportMask & BLE.bit) != 0) {
			return "BLE";
		} else if ((transportMask & HiRouter.bit) != 0) {
			return "HiRouter";
		} else {
			return "Unknown";
		}
	}
}

/*
 * Holds BLE setup parameters: the shared Wi-Fi, token and trace fields of ConfigInfo plus an
 * optional BLE MAC. It is built through a Builder whose inherited setters return this subclass
 * builder.
 */
package com.galdarix.uhome.usdk.ble;

public final class BleConfigInfo extends ConfigInfo {
    private String bleMac;

    private BleConfigInfo(Builder builder) {
        super(builder);
        this.bleMac = builder.bleMac;
    }

    public String getBleMac() {
        return bleMac;
    }

    /**
     * Uses the address of the inherited searched device, not bleMac, and gives null when no device
     * was set.
     */
    public String getDeviceId() {
        return device != null ? device.getAddress() : null;
    }

    public static final class Builder extends ConfigInfo.Builder<Builder> {
        private String bleMac = null;

        public Builder setBleMac(String mac) {
            this.bleMac = mac;
            return this;
        }

        public BleConfigInfo build() {
            return new BleConfigInfo(this);
        }
    }
}

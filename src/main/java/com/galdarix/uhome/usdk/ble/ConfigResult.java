/*
 * Exposes a base setup result through this package's type. Every getter returns null when the
 * wrapped result is null. Only code in this package can create one.
 */
package com.galdarix.uhome.usdk.ble;

public class ConfigResult {
    private com.galdarix.uhome.base.api.ConfigResult target;

    ConfigResult(com.galdarix.uhome.base.api.ConfigResult target) {
        this.target = target;
    }

    public String getId() {
        return target == null ? null : target.getDevId();
    }

    public String getName() {
        return target == null ? null : target.getName();
    }

    /**
     * Returns the wrapped result's getUplusId value.
     */
    public String getType() {
        return target == null ? null : target.getUplusId();
    }
}

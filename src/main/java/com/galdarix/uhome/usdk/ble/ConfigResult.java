package com.galdarix.uhome.usdk.ble;

import com.galdarix.uhome.base.api.ConfigResultInfo;

/**
 * Read-only view of ConfigResultInfo. Every getter returns null when no info was given.
 */
public class ConfigResult {
    private ConfigResultInfo target;

    ConfigResult(ConfigResultInfo target) {
        this.target = target;
    }

    public String getId() {
        return target == null ? null : target.getId();
    }

    public String getName() {
        return target == null ? null : target.getName();
    }

    public String getType() {
        return target == null ? null : target.getType();
    }
}

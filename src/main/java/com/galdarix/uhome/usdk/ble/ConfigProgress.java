package com.galdarix.uhome.usdk.ble;

import com.galdarix.uhome.base.api.ConfigProcess;

/**
 * Wraps ConfigProcess. A null process reads as progress 0 with a null stage name.
 */
public class ConfigProgress {
    private ConfigProcess configProcess;

    public ConfigProgress(ConfigProcess configProcess) {
        this.configProcess = configProcess;
    }

    public int getProgress() {
        return configProcess == null ? 0 : configProcess.getProgress();
    }

    public String getStageName() {
        return configProcess == null ? null : configProcess.getStageName();
    }

    @Override
    public String toString() {
        return "ProgressInfo{" +
                "target=" + configProcess +
                '}';
    }
}

/*
 * Wraps the base progress object for callers of this package. When the wrapped object is null, it
 * reports 0 progress and a null stage name.
 */
package com.galdarix.uhome.usdk.ble;


public class ConfigProgress {
    private com.galdarix.uhome.base.api.ConfigProgress configProcess;

    public ConfigProgress(com.galdarix.uhome.base.api.ConfigProgress configProcess) {
        this.configProcess = configProcess;
    }

    public int getProgress() {
        return configProcess == null ? 0 : configProcess.getProgress();
    }

    public String getStageName() {
        return configProcess == null ? null : configProcess.getStageName();
    }

    /**
     * Shows the wrapped object through its own toString.
     */
    @Override
    public String toString() {
        return "ProgressInfo{" +
                "target=" + configProcess +
                '}';
    }
}
